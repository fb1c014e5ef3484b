/*
 * Stand-in for the Google Talk service at talk.google.com:5222, which the messenger signs in to
 * and which can't be had here. A small XMPP server: SASL DIGEST-MD5 and PLAIN against the accounts
 * file ("jid password" a line; "approves" and a name after them for a service account that approves every request), resource binding, rosters and subscriptions kept while it runs,
 * presence, messages and iqs between its accounts (offline chat kept for the next sign-in, other
 * addresses bounced), google:shared-status, google:relay, google:setting and google:mail:notify,
 * whose unread mail is the lines "sender<TAB>subject<TAB>snippet" of <mail folder>/<jid>.
 * Run: java stubs/TalkServer.java [accounts file] [mail folder]; it listens on 127.0.0.1:5222.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Runs a loopback XMPP server whose state lives only in static maps guarded by the single LOCK.
 * Each connection gets a Session thread that reads one top-level element, parses it with the JDK
 * DOM parser and handles it under LOCK. A daemon thread rescans the mail folder and a timer sends
 * the delayed roster pushes. Unlike the Google Talk service, it never offers STARTTLS in its
 * stream features, so SASL runs over the plain socket.
 */
public class TalkServer {
    static final Object LOCK = new Object();
    static final Map<String, String> accounts = new HashMap<>();
    static final Set<String> domains = new HashSet<>();
    /** Service accounts ("approves" and the name they get on rosters, after the password) that approve every request at once. */
    static final Map<String, String> approving = new HashMap<>();
    static final Map<String, Map<String, Item>> rosters = new HashMap<>();
    /** For each account, the JIDs whose subscription request it has not answered yet. */
    static final Map<String, Set<String>> pending = new HashMap<>();
    static final Map<String, List<String>> offline = new HashMap<>();
    static final Map<String, Session> online = new HashMap<>();
    static final Map<String, String[]> shared = new HashMap<>();
    /** For each account, its unread mail lines, each with its thread id and when it was first seen. */
    static final Map<String, Map<String, long[]>> mail = new HashMap<>();
    static final Set<String> scheduledPushes = new HashSet<>();
    static final Timer timer = new Timer(true);
    static File mailDir;
    static long nextTid = 1000, nextId = 1;

    static class Item {
        String name = "", sub = "none";
        boolean ask;
    }

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(new File(args.length > 0 ? args[0] : "stubs/accounts").toPath())) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length >= 2) {
                accounts.put(p[0].toLowerCase(), p[1]);
                if (p.length > 2 && p[2].equals("approves")) approving.put(p[0].toLowerCase(), p.length > 3 ? p[3] : "");
                domains.add(domainOf(p[0].toLowerCase()));
            }
        }
        mailDir = new File(args.length > 1 ? args[1] : "stubs/mail");
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5222));
        Thread watcher = new Thread(TalkServer::watchMail);
        watcher.setDaemon(true);
        watcher.start();
        System.out.println("TalkServer listening on 127.0.0.1:5222");
        while (true) {
            new Thread(new Session(server.accept())).start();
        }
    }

    static String bare(String jid) {
        return (jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'))).toLowerCase();
    }

    static String domainOf(String jid) {
        return bare(jid).substring(bare(jid).indexOf('@') + 1);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static Map<String, Item> roster(String user) {
        return rosters.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    static Set<String> pending(String user) {
        return pending.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    static boolean has(Item i, String way) {
        return i != null && (i.sub.equals(way) || i.sub.equals("both"));
    }

    /** Adds ("to" or "from") to a subscription state, or takes it away. */
    static void change(Item i, String way, boolean add) {
        boolean to = has(i, "to"), from = has(i, "from");
        if (way.equals("to")) to = add; else from = add;
        i.sub = to && from ? "both" : to ? "to" : from ? "from" : "none";
    }

    static String itemXml(String jid, Item i) {
        return "<item jid=\"" + esc(jid) + "\"" + (i == null ? " subscription=\"remove\"/>"
                : (i.name.isEmpty() ? "" : " name=\"" + esc(i.name) + "\"") + " subscription=\"" + i.sub + "\"" + (i.ask ? " ask=\"subscribe\"" : "") + "/>");
    }

    static void deliver(String user, String xml) {
        Session s = online.get(user);
        if (s != null) s.send(xml);
    }

    /** Pushes the roster item of contact to user's online resource, shortly, so that changes that follow at once are sent as one. */
    static void push(String user, String contact) {
        if (!scheduledPushes.add(user + " " + contact)) return;
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (LOCK) {
                    scheduledPushes.remove(user + " " + contact);
                    Session s = online.get(user);
                    if (s != null) s.send("<iq type=\"set\" id=\"push" + nextId++ + "\" to=\"" + esc(s.full) + "\"><query xmlns=\"jabber:iq:roster\">" + itemXml(contact, roster(user).get(contact)) + "</query></iq>");
                }
            }
        }, 300);
    }

    /** Rescans the mail folder: new lines are unread mail (announced to an online account), removed lines were read. */
    static void watchMail() {
        while (true) {
            synchronized (LOCK) {
                for (String user : accounts.keySet()) {
                    File f = new File(mailDir, user);
                    List<String> lines = new ArrayList<>();
                    try {
                        if (f.exists()) lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        continue;
                    }
                    lines.removeIf(l -> l.trim().isEmpty());
                    Map<String, long[]> box = mail.computeIfAbsent(user, k -> new LinkedHashMap<>());
                    box.keySet().retainAll(lines);
                    boolean added = false;
                    for (String l : lines) {
                        if (!box.containsKey(l)) {
                            box.put(l, new long[] { nextTid++, System.currentTimeMillis() });
                            added = true;
                        }
                    }
                    Session s = online.get(user);
                    if (added && s != null) s.send("<iq type=\"set\" id=\"mail" + nextId++ + "\" to=\"" + esc(s.full) + "\"><new-mail xmlns=\"google:mail:notify\"/></iq>");
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static class Session implements Runnable {
        final Socket socket;
        InputStream in;
        OutputStream out;
        String streamTo = "", user, full, nonce, saslStep = "", show = "", status = "";
        boolean available;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                String stanza;
                while ((stanza = readStanza()) != null) {
                    Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(stanza.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                    synchronized (LOCK) {
                        handle(e);
                    }
                }
            } catch (Exception e) {
                System.out.println("connection closed: " + e);
            } finally {
                synchronized (LOCK) {
                    signOff();
                }
                close();
            }
        }

        /** Reads tags up to the end of the next top-level element; stream headers are answered on the way. */
        String readStanza() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int depth = 0, c;
            while ((c = in.read()) >= 0) {
                if (c != '<') {
                    if (depth > 0) buf.write(c);
                    continue;
                }
                ByteArrayOutputStream tag = new ByteArrayOutputStream();
                int quote = 0;
                tag.write(c);
                while (c != '>' || quote != 0) {
                    if ((c = in.read()) < 0) return null;
                    if (quote == 0 && (c == '"' || c == '\'')) quote = c;
                    else if (c == quote) quote = 0;
                    tag.write(c);
                }
                String t = tag.toString(StandardCharsets.UTF_8);
                if (t.startsWith("<?")) continue;
                if (t.startsWith("</stream:stream")) return null;
                if (t.startsWith("<stream:stream")) {
                    openStream(t);
                    continue;
                }
                buf.write(tag.toByteArray());
                depth += t.startsWith("</") ? -1 : t.endsWith("/>") ? 0 : 1;
                if (depth == 0) return buf.toString(StandardCharsets.UTF_8);
            }
            return null;
        }

        void openStream(String header) {
            Matcher m = Pattern.compile("\\sto=['\"]([^'\"]*)").matcher(header);
            if (m.find()) streamTo = m.group(1).toLowerCase();
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s" + nextId++
                    + "' from='" + esc(streamTo) + "' version='1.0'><stream:features>"
                    + (user == null ? "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism></mechanisms>"
                            : "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>")
                    + "</stream:features>");
        }

        void handle(Element e) throws Exception {
            String name = e.getTagName();
            if (name.equals("auth") || name.equals("response")) {
                authenticate(e);
            } else if (user == null) {
                send("<stream:error><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
                close();
            } else if (name.equals("iq")) {
                handleIq(e);
            } else if (name.equals("presence")) {
                handlePresence(e);
            } else if (name.equals("message")) {
                route(e);
            }
        }

        void authenticate(Element e) throws Exception {
            String sasl = "xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"";
            String text = e.getTextContent().trim();
            String data = new String(Base64.getDecoder().decode(text), StandardCharsets.ISO_8859_1);
            if (e.getTagName().equals("auth") && e.getAttribute("mechanism").equals("PLAIN")) {
                String[] p = data.split("\0", -1);
                // The authorization identity p[0] is ignored, whereas RFC 4616 has the server
                // check it when it is not empty. A name without @ is taken in the domain from the
                // stream header's to attribute.
                String jid = p.length == 3 ? (p[1].contains("@") ? p[1] : p[1] + "@" + streamTo).toLowerCase() : "";
                if (p.length == 3 && p[2].equals(accounts.get(jid))) {
                    succeed(jid);
                    return;
                }
            } else if (e.getTagName().equals("auth") && e.getAttribute("mechanism").equals("DIGEST-MD5")) {
                nonce = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
                saslStep = "challenged";
                send("<challenge " + sasl + ">" + Base64.getEncoder().encodeToString(("realm=\"" + streamTo + "\",nonce=\"" + nonce
                        + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess").getBytes(StandardCharsets.ISO_8859_1)) + "</challenge>");
                return;
            } else if (e.getTagName().equals("response") && saslStep.equals("challenged")) {
                Map<String, String> f = new HashMap<>();
                Matcher m = Pattern.compile("([\\w-]+)=(\"([^\"]*)\"|[^,]*)").matcher(data);
                while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
                String jid = (f.get("username") + "@" + f.get("realm")).toLowerCase();
                String password = accounts.get(jid);
                if (password != null && nonce.equals(f.get("nonce"))) {
                    byte[] h = MessageDigest.getInstance("MD5").digest((f.get("username") + ":" + f.get("realm") + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
                    ByteArrayOutputStream a1 = new ByteArrayOutputStream();
                    a1.write(h);
                    a1.write((":" + nonce + ":" + f.get("cnonce")).getBytes(StandardCharsets.ISO_8859_1));
                    String ha1 = md5Hex(a1.toByteArray());
                    String tail = ":" + nonce + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":";
                    // The client's digest-uri goes into the hash as sent but is never compared
                    // with this server's own name, whereas RFC 2831 has servers check that it is
                    // correct.
                    String expected = md5Hex((ha1 + tail + md5Hex(("AUTHENTICATE:" + f.get("digest-uri")).getBytes(StandardCharsets.ISO_8859_1))).getBytes(StandardCharsets.ISO_8859_1));
                    if (expected.equals(f.get("response"))) {
                        String rspauth = md5Hex((ha1 + tail + md5Hex((":" + f.get("digest-uri")).getBytes(StandardCharsets.ISO_8859_1))).getBytes(StandardCharsets.ISO_8859_1));
                        saslStep = "verified " + jid;
                        send("<challenge " + sasl + ">" + Base64.getEncoder().encodeToString(("rspauth=" + rspauth).getBytes(StandardCharsets.ISO_8859_1)) + "</challenge>");
                        return;
                    }
                }
            } else if (e.getTagName().equals("response") && saslStep.startsWith("verified ")) {
                succeed(saslStep.substring(9));
                return;
            }
            send("<failure " + sasl + "><not-authorized/></failure></stream:stream>");
            close();
        }

        void succeed(String jid) {
            user = jid;
            full = jid;
            send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
        }

        void result(String id, String body) {
            send("<iq type=\"result\"" + (id.isEmpty() ? "" : " id=\"" + esc(id) + "\"") + " to=\"" + esc(full) + "\">" + body + "</iq>");
        }

        void handleIq(Element e) throws Exception {
            String to = e.getAttribute("to"), type = e.getAttribute("type"), id = e.getAttribute("id");
            if (to.contains("@") && !bare(to).equals(user)) {
                route(e);
                return;
            }
            Element q = firstChild(e, null);
            String ns = q == null ? "" : q.getAttribute("xmlns");
            if (type.equals("result") || type.equals("error")) {
                return;
            } else if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
                String resource = text(q, "resource");
                // A bind without a resource always gets the fixed resource Mobile, whereas RFC
                // 6120 has the server generate a unique one.
                full = user + "/" + (resource.isEmpty() ? "Mobile" : resource);
                result(id, "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + esc(full) + "</jid></bind>");
            } else if (ns.equals("jabber:iq:roster") && type.equals("get")) {
                StringBuilder items = new StringBuilder();
                for (Map.Entry<String, Item> i : roster(user).entrySet()) items.append(itemXml(i.getKey(), i.getValue()));
                result(id, "<query xmlns=\"jabber:iq:roster\">" + items + "</query>");
            } else if (ns.equals("jabber:iq:roster")) {
                Element item = firstChild(q, "item");
                String jid = bare(item.getAttribute("jid"));
                if (item.getAttribute("subscription").equals("remove")) removeItem(jid);
                else {
                    Item i = roster(user).computeIfAbsent(jid, k -> new Item());
                    if (!i.name.equals(item.getAttribute("name"))) {
                        i.name = item.getAttribute("name");
                        push(user, jid);
                    }
                }
                result(id, "");
            } else if (ns.equals("google:shared-status") && type.equals("get")) {
                String[] s = shared.getOrDefault(user, new String[] { "", "" });
                result(id, "<query xmlns=\"google:shared-status\" version=\"2\"><status>" + esc(s[0]) + "</status><show>" + esc(s[1]) + "</show></query>");
            } else if (ns.equals("google:shared-status")) {
                shared.put(user, new String[] { text(q, "status"), text(q, "show") });
                if (available) broadcast(presence());
                result(id, "");
            } else if (ns.equals("google:mail:notify")) {
                result(id, mailbox(q));
            } else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("google:relay") || ns.equals("google:setting")) {
                result(id, "");
            } else {
                send("<iq type=\"error\"" + (id.isEmpty() ? "" : " id=\"" + esc(id) + "\"") + " to=\"" + esc(full) + "\"><error code=\"501\" type=\"cancel\"><feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
            }
        }

        String mailbox(Element q) {
            long newerTime = q.getAttribute("newer-than-time").isEmpty() ? 0 : Long.parseLong(q.getAttribute("newer-than-time"));
            long newerTid = q.getAttribute("newer-than-tid").isEmpty() ? 0 : Long.parseLong(q.getAttribute("newer-than-tid"));
            List<Map.Entry<String, long[]>> threads = new ArrayList<>(mail.getOrDefault(user, Collections.emptyMap()).entrySet());
            Collections.reverse(threads);
            StringBuilder sb = new StringBuilder();
            int matched = 0;
            for (Map.Entry<String, long[]> t : threads) {
                long[] v = t.getValue();
                if (v[0] <= newerTid || v[1] < newerTime) continue;
                String[] p = (t.getKey() + "\t\t").split("\t", -1);
                matched++;
                // The sender's name also fills the address attribute, and every thread reports one
                // message. The Gmail notify service gives the sender's mail address and the
                // thread's real message count there.
                sb.append("<mail-thread-info tid=\"" + v[0] + "\" date=\"" + v[1] + "\" messages=\"1\"><senders><sender name=\"" + esc(p[0]) + "\" address=\"" + esc(p[0])
                        + "\" originator=\"1\" unread=\"1\"/></senders><subject>" + esc(p[1]) + "</subject><snippet>" + esc(p[2]) + "</snippet></mail-thread-info>");
            }
            return "<mailbox xmlns=\"google:mail:notify\" result-time=\"" + System.currentTimeMillis() + "\" total-matched=\"" + matched + "\">" + sb + "</mailbox>";
        }

        /** A message or iq for another JID: delivered from this resource, kept while its account is offline (chat), else bounced. */
        void route(Element e) throws Exception {
            String to = e.getAttribute("to"), type = e.getAttribute("type");
            if (to.isEmpty()) return;
            Session s = online.get(bare(to));
            e.setAttribute("from", full);
            if (s != null) {
                s.send(serialize(e));
            } else if (accounts.containsKey(bare(to)) && e.getTagName().equals("message")) {
                offline.computeIfAbsent(bare(to), k -> new ArrayList<>()).add(serialize(e));
            } else if (!type.equals("error")) {
                boolean served = domains.contains(domainOf(to));
                e.setAttribute("from", to);
                e.setAttribute("to", full);
                e.setAttribute("type", "error");
                Element error = e.getOwnerDocument().createElement("error");
                error.setAttribute("code", served ? "503" : "404");
                error.setAttribute("type", "cancel");
                Element cause = e.getOwnerDocument().createElement(served ? "service-unavailable" : "remote-server-not-found");
                cause.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
                error.appendChild(cause);
                e.appendChild(error);
                send(serialize(e));
            }
        }

        String presence() {
            String[] s = shared.getOrDefault(user, new String[] { "", "" });
            String st = status.isEmpty() ? s[0] : status, sh = show.isEmpty() ? s[1] : show;
            return "<presence from=\"" + esc(full) + "\">" + (sh.isEmpty() ? "" : "<show>" + esc(sh) + "</show>") + (st.isEmpty() ? "" : "<status>" + esc(st) + "</status>") + "</presence>";
        }

        /** Sends to each online contact that may see this user's presence. */
        void broadcast(String xml) {
            for (Map.Entry<String, Item> i : roster(user).entrySet()) {
                if (has(i.getValue(), "from")) deliver(i.getKey(), xml);
            }
        }

        void handlePresence(Element e) throws Exception {
            String type = e.getAttribute("type"), to = bare(e.getAttribute("to"));
            if (type.startsWith("subscribe") || type.startsWith("unsubscribe")) {
                subscription(type, to);
            } else if (!to.isEmpty()) {
                route(e);
            } else if (type.equals("unavailable")) {
                signOff();
            } else if (type.isEmpty()) {
                show = text(e, "show");
                status = text(e, "status");
                boolean first = !available;
                available = true;
                online.put(user, this);
                broadcast(presence());
                if (!first) return;
                for (Map.Entry<String, Item> i : roster(user).entrySet()) {
                    Session s = online.get(i.getKey());
                    if (has(i.getValue(), "to") && s != null) send(s.presence());
                }
                for (String from : pending(user)) send("<presence from=\"" + esc(from) + "\" to=\"" + esc(user) + "\" type=\"subscribe\"/>");
                for (String m : offline.getOrDefault(user, Collections.emptyList())) send(m);
                offline.remove(user);
            }
        }

        /** RFC 6121 subscription states: this user asks, approves, cancels or refuses contact. */
        void subscription(String type, String contact) {
            Map<String, Item> mine = roster(user);
            Item theirs = roster(contact).get(user);
            String forward = "<presence from=\"" + esc(user) + "\" to=\"" + esc(contact) + "\" type=\"" + type + "\"/>";
            if (type.equals("subscribe")) {
                Item i = mine.computeIfAbsent(contact, k -> new Item());
                if (has(i, "to")) return;
                if (approving.containsKey(contact)) {
                    i.ask = false;
                    if (i.name.isEmpty()) i.name = approving.get(contact);
                    change(i, "to", true);
                    change(roster(contact).computeIfAbsent(user, k -> new Item()), "from", true);
                    push(user, contact);
                    return;
                }
                if (!i.ask) {
                    i.ask = true;
                    push(user, contact);
                }
                if (accounts.containsKey(contact) && pending(contact).add(user)) deliver(contact, forward);
            } else if (type.equals("subscribed")) {
                if (!pending(user).remove(contact)) return;
                change(mine.computeIfAbsent(contact, k -> new Item()), "from", true);
                push(user, contact);
                if (theirs != null) {
                    theirs.ask = false;
                    change(theirs, "to", true);
                    push(contact, user);
                }
                deliver(contact, forward);
                if (available) deliver(contact, presence());
            } else if (type.equals("unsubscribed")) {
                boolean changed = pending(user).remove(contact);
                if (has(mine.get(contact), "from")) {
                    change(mine.get(contact), "from", false);
                    push(user, contact);
                    changed = true;
                }
                if (theirs != null && (theirs.ask || has(theirs, "to"))) {
                    theirs.ask = false;
                    change(theirs, "to", false);
                    push(contact, user);
                    changed = true;
                }
                if (changed) deliver(contact, forward);
            } else if (type.equals("unsubscribe")) {
                Item i = mine.get(contact);
                if (i == null) return;
                if (i.ask || has(i, "to")) {
                    i.ask = false;
                    change(i, "to", false);
                    push(user, contact);
                }
                if (has(theirs, "from")) {
                    change(theirs, "from", false);
                    push(contact, user);
                }
                pending(contact).remove(user);
                deliver(contact, forward);
            }
        }

        /** Removes contact from this user's roster and cancels the subscriptions both ways. */
        void removeItem(String contact) {
            Item i = roster(user).remove(contact);
            if (i == null) return;
            push(user, contact);
            pending(user).remove(contact);
            pending(contact).remove(user);
            Item theirs = roster(contact).get(user);
            if (theirs != null && (theirs.ask || !theirs.sub.equals("none"))) {
                theirs.ask = false;
                theirs.sub = "none";
                push(contact, user);
            }
            if (has(i, "from") && available) deliver(contact, "<presence from=\"" + esc(full) + "\" type=\"unavailable\"/>");
        }

        void signOff() {
            if (!available) return;
            available = false;
            if (online.get(user) == this) online.remove(user);
            broadcast("<presence from=\"" + esc(full) + "\" type=\"unavailable\"/>");
        }

        static Element firstChild(Element e, String name) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (name == null || n.getNodeName().equals(name))) return (Element) n;
            }
            return null;
        }

        static String text(Element e, String name) {
            Element c = firstChild(e, name);
            return c == null ? "" : c.getTextContent();
        }

        static String serialize(Element e) throws Exception {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(w));
            return w.toString();
        }
    }
}
