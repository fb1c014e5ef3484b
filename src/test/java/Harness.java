import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.*;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;
import org.junit.After;
import org.junit.Before;

/**
 * Shared setup of the job tests: the stand-in server of stubs/ as a child process (with a copy of
 * the sample mail folder), the MIDlet in a headless MicroEmulator, and helpers that press its
 * commands, fill its forms and wait for what it shows.
 */
public abstract class Harness {
    Process server;
    Path mailDir;

    @Before
    public void start() throws Exception {
        mailDir = Files.createTempDirectory("mail");
        for (File f : new File("stubs/mail").listFiles()) Files.copy(f.toPath(), mailDir.resolve(f.getName()));
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TalkServer.java", "stubs/accounts", mailDir.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/talkserver.log")).start();
        waitFor("the stand-in server", () -> {
            try {
                return new String(Files.readAllBytes(Paths.get("target/talkserver.log"))).contains("listening");
            } catch (IOException e) {
                return false;
            }
        });
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Skittle" });
        waitFor("the Profile List", () -> title().equals("Profile List"));
    }

    @After
    public void stop() throws Exception {
        LogForm log = LogForm.getInstance();
        if (log.profile != null) log.profile.autoReconnect = 0;
        if (log.mainScreen != null) log.mainScreen.connection.disconnect(false);
        server.destroy();
        server.waitFor();
    }

    static Display display() {
        return Display.getDisplay(Skittle.instance);
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static String title() {
        Displayable d = current();
        return d == null || d.getTitle() == null ? "" : d.getTitle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " on " + current() + " " + title());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Object call(Object target, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Fires the command with this label on the current screen, as its soft key does. */
    static void press(String label) throws Exception {
        Command[] found = new Command[1];
        Displayable[] on = new Displayable[1];
        waitFor("a command " + label, () -> {
            on[0] = current();
            try {
                for (Object c : (Vector<?>) call(on[0], "getCommands")) if (((Command) c).getLabel().equals(label)) found[0] = (Command) c;
            } catch (Exception e) {
                return false;
            }
            return found[0] != null;
        });
        ((CommandListener) call(on[0], "getCommandListener")).commandAction(found[0], on[0]);
    }

    /** Index of the first row of the current list that starts with text, or -1. */
    static int row(String text) {
        if (!(current() instanceof List)) return -1;
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) if (l.getString(i).startsWith(text)) return i;
        return -1;
    }

    /** Index of the row of the contact with this bare JID, or -1. */
    static int index(String jid) {
        java.util.Vector<?> contacts = LogForm.getInstance().mainScreen.contacts.contacts;
        for (int i = 0; i < contacts.size(); i++) if (((Contact) contacts.elementAt(i)).jid.equals(jid)) return i;
        return -1;
    }

    /** Selects the row that starts with text on the current list. */
    static void select(String text) throws Exception {
        waitFor("a row " + text, () -> current() instanceof List && row(text) >= 0);
        List l = (List) current();
        l.setSelectedIndex(row(text), true);
        ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
    }

    /** The item of the current form whose label starts with label. */
    static Item item(String label) {
        Item[] found = new Item[1];
        waitFor("an item " + label, () -> {
            Displayable d = current();
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
                Item it = ((Form) d).get(i);
                if (it.getLabel() != null && it.getLabel().startsWith(label)) found[0] = it;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    /** Creates a profile from the Profile List; more is a hook to set other fields before Save. */
    static void createProfile(String name, String jid, String password, Runnable more) throws Exception {
        select("Create Profile...");
        type("Profile name", name);
        type("Gmail Address", jid);
        type("Password", password);
        more.run();
        press("Save");
        waitFor("the Profile List", () -> title().equals("Profile List"));
    }

    /** Creates a profile and signs in with it, up to the contact list with its two fixed rows. */
    static MainScreen signIn(String jid, String password, Runnable more) throws Exception {
        createProfile(jid, jid, password, more);
        select(jid);
        waitFor("the contact list", () -> LogForm.getInstance().mainScreen != null && LogForm.getInstance().mainScreen.contacts != null
                && current() == LogForm.getInstance().mainScreen.contactList && row("Msg Everyone") >= 0);
        return LogForm.getInstance().mainScreen;
    }

    static MainScreen signIn(String jid, String password) throws Exception {
        return signIn(jid, password, () -> {});
    }

    /** The log lines that the sign-in form shows. */
    static String log() {
        StringBuilder sb = new StringBuilder();
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) sb.append(((StringItem) f.get(i)).getText()).append('\n');
        return sb.toString();
    }

    static void check(String label, boolean on) {
        ((ChoiceGroup) item(label)).setSelectedIndex(0, on);
    }

    /** The contact shown in the row that starts with text. */
    static Contact contact(String text) {
        waitFor("a row " + text, () -> row(text) >= 0);
        return LogForm.getInstance().mainScreen.contacts.getContact(row(text));
    }

    /** Signs in a peer that asks the signed-in alice (who accepts invites) to be a contact, and answers her request back. */
    static Peer friend(String jid, String password) throws Exception {
        Peer p = new Peer(jid, password);
        p.send("<presence/><presence to='alice@gmail.com' type='subscribe'/>");
        p.next("presence", "type=\"subscribe\"");
        p.send("<presence to='alice@gmail.com' type='subscribed'/>");
        String name = jid.substring(0, jid.indexOf('@'));
        waitFor(name + " online", () -> row(name) >= 0 && contact(name).getPresenceIcon() == Contact.onlineIcon
                && XmppSession.onlineContacts.contains(jid));
        return p;
    }

    /** The text of a message in a conversation. */
    static String text(Item message) throws Exception {
        StringBuilder sb = new StringBuilder();
        java.lang.reflect.Field segments = MessageItem.class.getDeclaredField("segments"), text = TextSegment.class.getDeclaredField("text");
        segments.setAccessible(true);
        text.setAccessible(true);
        for (Object segment : (Vector<?>) segments.get(message)) sb.append(text.get(segment));
        return sb.toString();
    }

    /** The other side of a chat: an account signed in to the stand-in over a plain socket. */
    static class Peer implements Closeable {
        final Socket socket = new Socket("127.0.0.1", 5222);

        Peer(String jid, String password) throws Exception {
            socket.setSoTimeout(20000);
            String header = "<?xml version='1.0'?><stream:stream to='" + jid.substring(jid.indexOf('@') + 1)
                    + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            send(header);
            next("stream:features");
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Crypto.toBase64(("\0" + jid + "\0" + password).getBytes()) + "</auth>");
            next("success");
            send(header);
            next("stream:features");
            send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>Test</resource></bind></iq>");
            next("iq");
        }

        void send(String xml) throws IOException {
            socket.getOutputStream().write(xml.getBytes("UTF-8"));
        }

        /** Reads stanzas up to the first with this name whose text holds every part. */
        XmlStanza next(String name, String... parts) throws Exception {
            while (true) {
                XmlStanza s = new XmlStanza();
                s.parse("", socket.getInputStream());
                boolean all = s.getName().equals(name);
                for (String part : parts) all &= s.toString().contains(part);
                if (all) return s;
            }
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
