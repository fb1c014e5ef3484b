/*
 * Runs an XMPP chat session on its own thread, from sign-in to disconnect, and hands incoming
 * stanzas to the owning form's screens. run first splits the JID and fetches a token over HTTPS
 * with fetchAuthToken. It then calls login, which opens the socket, authenticates over SASL,
 * restarts the stream, binds a resource and opens a session. After some setup queries, run polls
 * the input stream and dispatches each stanza by name, type and child namespace; when idle it
 * resends presence and refreshes the list title. The finished flag is shared by every method: any
 * I/O failure sets it, and the loop then ends in disconnect, which runs only once and may restart
 * the login through markStopped.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class XmppSession extends Thread {

    /**
     * Shared stop flag: set by failures in reading, writing or login, and by disconnect; every
     * loop and send checks it.
     */
    public boolean finished = false;
    /**
     * True while a parse is under way, so the main loop does not start a second read on the same
     * stream.
     */
    private boolean reading = false;
    public boolean tokenAuth = true;
    /**
     * Makes disconnect run its body once; later calls, including the nested one from markStopped,
     * return at once.
     */
    private boolean disconnected = false;
    /**
     * False until the first shared-status reply arrives; that first reply triggers a one-time
     * setup in the main loop.
     */
    private boolean sharedStatusSeen = false;
    private String authToken = "";
    /**
     * Scratch value: it first holds the status mapped from a presence stanza and is then reused to
     * hold that sender's bare JID.
     */
    private String presenceStatus = "offline";
    /**
     * Reference point for the elapsed-minute counters that drive presence resends, title changes
     * and the mail sound delay.
     */
    public long startTime = (new Date()).getTime();
    public Random random = new Random();
    /**
     * Starts true, so the first timed presence resend happens at minute 3 rather than minute 0.
     */
    private boolean presenceResent = true;
    private int showState = 0;
    /**
     * Lower-cased JIDs of roster entries whose subscription is "both" or "to"; static, so shared
     * by all sessions and cleared at each login.
     */
    public static Vector onlineContacts = new Vector();
    /**
     * Lower-cased bare JIDs last seen as available; its size and the roster size are shown in the
     * contact list title.
     */
    public static Vector availableContacts = new Vector();
    private LogForm owner;
    private SocketConnection socket;
    private InputStream input = null;
    private OutputStream output = null;
    public void run() {
        String jid = owner.profile.jid;
        if (jid.indexOf("@") == -1) {
            owner.appendLog("Invalid username " + jid);
            markStopped();
            return;
        }
        String domain = jid.substring(jid.indexOf("@") + 1,
                jid.length());
        String username = jid.substring(0, jid.indexOf("@"));
        // The token is fetched before connecting and is only sent if the server offers
        // X-GOOGLE-TOKEN; on any failure it is "".
        authToken = fetchAuthToken(owner.profile.jid, owner.profile.password);
        if (this.finished) {
            markStopped();
            return;
        }
        try {
            // login throws with a message on any step that fails; the message is logged and
            // markStopped may schedule a reconnect.
            login("socket://talk.google.com:5222", domain, username, owner.profile.password, "Mobile");
        } catch (Exception e) {
            owner.appendLog(e.getMessage());
            markStopped();
            return;
        }
        if (this.finished) {
            markStopped();
            return;
        }
        owner.appendLog("      ");
        owner.appendLog("      ");
        owner.appendLog("      ");
        owner.appendLog("      ");
        owner.appendLog("      ");
        owner.appendLog("      ");
        owner.appendLog("        NJOY d xperience!");
        owner.appendLog("      ");
        owner.appendLog("      ");
        owner.appendLog("Successfully connected with " + owner.profile.jid);
        if (!this.finished) {
            // Each of these two queries waits for exactly one stanza with pollStanza; a reply of
            // type "error" ends the session without showing the login screen.
            sendXml(
                    "<iq type=\"get\" id=\"6\"><query xmlns=\"google:relay\"/></iq>");
            XmlStanza incoming = pollStanza();
            if (incoming.getAttribute("type").equals("error")) {
                this.finished = true;
                disconnect(false);
                return;
            }
            sendXml(
                    "<iq type=\"set\" to=\"" + owner.profile.jid + "\" id=\"15\"><usersetting xmlns=\"google:setting\"><autoacceptrequests value=\"false\"/>"
                    + "<mailnotifications value=\"true\"/></usersetting></iq>");
            incoming = pollStanza();
            if (incoming.getAttribute("type").equals("error")) {
                this.finished = true;
                disconnect(false);
                return;
            }
        }
        if (!this.finished) {
            // The static lists are emptied here, so counts left by an earlier session do not carry
            // over into this one.
            onlineContacts.removeAllElements();
            availableContacts.removeAllElements();
            sendXml(
                    "<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
            sendXml(
                    "<presence><show></show><status></status></presence>");
            // Two queries go out in one write: the unread-mail query and the shared-status query;
            // their replies are handled in the loop below.
            sendXml(
                    "<iq type=\"get\" id=\"23\"><query xmlns=\"google:mail:notify\" q=\"(!label:^s) (!label:^k) ((label:^u) (label:^i) (!label:^vm))\"/></iq><iq type=\"get\" to=\"" + owner.profile.jid + "\" id=\"21\"><query xmlns=\"google:shared-status\"/></iq>");
        }
        owner.openMainScreen();
        // The elapsed-minutes test holds unless the clock moves back by a full minute or more, so
        // in practice the loop runs until finished is set.
        while ((((new Date()).getTime() - this.startTime) / 60000L > -1) && this.finished == false) {
            try {
                socket.setSocketOption(SocketConnection.LINGER, 0);
                // Reads only when bytes are waiting and no other parse is in progress; otherwise
                // the else branch does the timed housekeeping and sleeps.
                if ((this.input.available() > 0) && (this.reading == false)) {
                    Object tempObj = readStanza();
                    socket.setSocketOption(SocketConnection.LINGER, 0);

                    // An empty name means nothing usable was parsed, so the stanza is skipped and
                    // the loop polls again.
                    if (((XmlStanza) tempObj).getName().equals("")) {
                        continue;
                    } else if ((((XmlStanza) tempObj).getName().equals("iq")) && (((XmlStanza) tempObj).getChild("query").getAttribute("xmlns").equals("jabber:iq:roster"))) {
                        // Roster result: each item is sorted by its subscription value; "remove"
                        // items are left untouched by every branch.
                        Vector newContacts = ((XmlStanza) tempObj).getChild("query").children;

                        // The "to" attribute of the roster result carries this client's full JID,
                        // which becomes the screen's user name.
                        owner.mainScreen.username = ((XmlStanza) tempObj).getAttribute("to");
                        for (int i = 0; i < newContacts.size(); i++) {
                            XmlStanza thisItem = (XmlStanza) newContacts.elementAt(i);

                            if ((thisItem.getAttribute("subscription").toLowerCase().equals("both")) || (thisItem.getAttribute("subscription").toLowerCase().equals("to"))) {
                                // regular contact with an accepted subscription
                                owner.mainScreen.contacts.updatePresence(thisItem.getAttribute("jid").toLowerCase(), thisItem.getAttribute("name"), null, null);

                                // onlineContacts keeps each JID once; the information contact is
                                // never counted.
                                if ((!onlineContacts.contains(thisItem.getAttribute("jid").toLowerCase())) && (!thisItem.getAttribute("jid").toLowerCase().equals("newsdesk@messenger.example"))) {
                                    onlineContacts.addElement(thisItem.getAttribute("jid").toLowerCase());
                                }
                            } else if (!thisItem.getAttribute("subscription").toLowerCase().equals("remove")) {
                                // pending or rejected subscription
                                if (onlineContacts.contains(thisItem.getAttribute("jid").toLowerCase())) {
                                    // A pending or rejected entry leaves both counting lists;
                                    // trimToSize only shrinks the backing storage.
                                    onlineContacts.removeElement(thisItem.getAttribute("jid").toLowerCase());
                                    onlineContacts.trimToSize();
                                }

                                if (availableContacts.contains(thisItem.getAttribute("jid").toLowerCase())) {
                                    availableContacts.removeElement(thisItem.getAttribute("jid").toLowerCase());
                                    availableContacts.trimToSize();
                                }

                                // When the name attribute is empty, the label is the part before
                                // the first '@' plus a marker: "bob@host" gives "bob [I]" and a
                                // JID without '@' gives the whole JID; a non-empty name is used
                                // without the marker.
                                if (thisItem.getAttribute("ask").toLowerCase().equals("subscribe")) {
                                    // invite still pending: send the request again
                                    owner.mainScreen.contacts.updatePresence(thisItem.getAttribute("jid").toLowerCase(), thisItem.getAttribute("name").length() > 0 ? thisItem.getAttribute("name") : (thisItem.getAttribute("jid") + "@").substring(0, (thisItem.getAttribute("jid") + "@").indexOf("@")) + " [I]", "invited", "This person is invited and is pending approval/denial of your invite request. Patience!");
                                    // The subscription request is sent again every time the roster
                                    // shows this entry still asking.
                                    sendXml("<presence to=\"" + thisItem.getAttribute("jid").toLowerCase() + "\" type=\"subscribe\"/>");
                                } else {
                                    // invite was rejected
                                    owner.mainScreen.contacts.updatePresence(thisItem.getAttribute("jid").toLowerCase(), thisItem.getAttribute("name").length() > 0 ? thisItem.getAttribute("name") : (thisItem.getAttribute("jid") + "@").substring(0, (thisItem.getAttribute("jid") + "@").indexOf("@")) + " [D]", "uninvited", "This person has rejected your invite request. You may try reinviting this person again.");
                                }
                            }
                        }
                    }

                    // Presence from this account's own JID or resources is ignored; the test is a
                    // substring match against the lower-cased own JID.
                    if ((((XmlStanza) tempObj).getAttribute("from").indexOf(owner.profile.jid.toLowerCase()) < 0) && ((XmlStanza) tempObj).getName().equals("presence")) {
                        if (((XmlStanza) tempObj).getAttribute("type").equals("subscribe")) {
                            owner.display.vibrate(1000);
                            owner.mainScreen.playInviteSound();
                            // With acceptInvites set to 1 the request is approved and a reverse
                            // subscription is sent in the same write; otherwise a form asks the
                            // user.
                            if (owner.profile.acceptInvites == 1) {
                                sendXml("<presence to=\"" + ((XmlStanza) tempObj).getAttribute("from") + "\" type=\"subscribed\"/>" +
                                        "<presence from=\"" + owner.profile.jid + "\" to=\"" + ((XmlStanza) tempObj).getAttribute("from") + "\" type=\"subscribe\"/>");
                            } else {
                                new SubscribeRequestForm(owner.display, this, owner.display.getCurrent(), ((XmlStanza) tempObj).getAttribute("from"), owner.profile.jid);
                            }
                        }
                        // Only presence without a type attribute is mapped from show; any other
                        // type, such as "unavailable", counts as offline.
                        if (((XmlStanza) tempObj).getAttribute("type").equals("")) {
                            // A '%' anywhere in the status text overrides show and yields "xa";
                            // otherwise an empty or "available" show means online, "idle" maps to
                            // away and "busy" to dnd.
                            if (((XmlStanza) tempObj).getChildText("status").indexOf("%") > -1) {
                                this.presenceStatus = "xa";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("")) {
                                this.presenceStatus = "online";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("available")) {
                                this.presenceStatus = "online";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("unavailable")) {
                                this.presenceStatus = "offline";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("offline")) {
                                this.presenceStatus = "offline";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("away")) {
                                this.presenceStatus = "away";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("idle")) {
                                this.presenceStatus = "away";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("xa")) {
                                this.presenceStatus = "xa";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("busy")) {
                                this.presenceStatus = "dnd";
                            } else if (((XmlStanza) tempObj).getChildText("show").toLowerCase().equals("dnd")) {
                                this.presenceStatus = "dnd";
                            } else {
                                this.presenceStatus = "offline";
                            }
                        } else {
                            this.presenceStatus = "offline";
                        }
                        // The contact list gets the mapped status before presenceStatus is
                        // overwritten with the JID below.
                        owner.mainScreen.contacts.updatePresence(((XmlStanza) tempObj).getAttribute("from").toLowerCase(), null, this.presenceStatus, ((XmlStanza) tempObj).getChildText("status"));
                        // Stanzas carrying ask="subscribe" change neither list; the bare JID is
                        // the "from" value up to the first '/', lower-cased, so "ann@host/Phone"
                        // becomes "ann@host".
                        if ((this.presenceStatus.equals("offline") && (!((XmlStanza) tempObj).getAttribute("ask").toLowerCase().equals("subscribe")))) {
                            this.presenceStatus = (((XmlStanza) tempObj).getAttribute("from").indexOf("/") != -1 ? ((XmlStanza) tempObj).getAttribute("from").substring(0, ((XmlStanza) tempObj).getAttribute("from").indexOf("/")) : ((XmlStanza) tempObj).getAttribute("from")).toLowerCase();

                            if (this.availableContacts.contains(this.presenceStatus)) {
                                this.availableContacts.removeElement(this.presenceStatus);
                                this.availableContacts.trimToSize();
                            }
                        } else if (!((XmlStanza) tempObj).getAttribute("ask").toLowerCase().equals("subscribe")) {
                            this.presenceStatus = (((XmlStanza) tempObj).getAttribute("from").indexOf("/") != -1 ? ((XmlStanza) tempObj).getAttribute("from").substring(0, ((XmlStanza) tempObj).getAttribute("from").indexOf("/")) : ((XmlStanza) tempObj).getAttribute("from")).toLowerCase();

                            // Duplicates are not added, and the information contact is kept out of
                            // the available count.
                            if ((!this.availableContacts.contains(this.presenceStatus)) && (!this.presenceStatus.equals("newsdesk@messenger.example"))) {
                                this.availableContacts.addElement(this.presenceStatus);
                                this.availableContacts.trimToSize();
                            }
                        }
                    }
                    // A non-error message is delivered by its body; for every other stanza, error
                    // codes 503 and 404 become explanatory messages, presence and result or set
                    // stanzas are ignored, and anything else is shown as an undeliverable notice
                    // containing the raw stanza.
                    if ((((((XmlStanza) tempObj).getName().equals("message")) && (!((XmlStanza) tempObj).getAttribute("type").equals("error"))))) {
                        owner.mainScreen.contacts.receiveMessage(((XmlStanza) tempObj).getAttribute("from").toLowerCase(), ((XmlStanza) tempObj).getChildText("body"), ((XmlStanza) tempObj).getAttribute("id"));
                    } else if (((XmlStanza) tempObj).getChild("error").getAttribute("code").equals("503")) {
                        // The 503 notice names the contact by the part of "from" before the first
                        // '@'.
                        owner.mainScreen.contacts.receiveMessage(((XmlStanza) tempObj).getAttribute("from").toLowerCase(), ((((XmlStanza) tempObj).getAttribute("from") + "@").substring(0, (((XmlStanza) tempObj).getAttribute("from") + "@").indexOf("@"))) + " is currently unsubscribed to you, or has disabled the receive offline messages feature, depending on the jabber used by this contact, this message may/may-not reach the recepient. The recepient however can send you messages when online unless they have denied your request, you will be notified if that occurs (U)", ((XmlStanza) tempObj).getAttribute("id"));
                    } else if (((XmlStanza) tempObj).getChild("error").getAttribute("code").equals("404")) {
                        // The 404 notice names the part of "from" after the first '@', which is
                        // the contact's server.
                        owner.mainScreen.contacts.receiveMessage(((XmlStanza) tempObj).getAttribute("from").toLowerCase(), (((XmlStanza) tempObj).getAttribute("from").substring(((XmlStanza) tempObj).getAttribute("from").indexOf("@") + 1)) + "'s gateway is currently completely shutdown/offline and out of service (~), your message will not be received by this contact.\nInform them to switch over to Skittle (U)", ((XmlStanza) tempObj).getAttribute("id"));
                    } else if (((((((XmlStanza) tempObj).getName().equals("presence")) || (((XmlStanza) tempObj).getAttribute("type").equals("result"))) || (((XmlStanza) tempObj).getAttribute("type").equals("set"))))) {
                        //do nothing
                    } else {
                        // This branch also catches iq stanzas of other types, such as "get" or
                        // "error", that reach this point.
                        owner.mainScreen.contacts.receiveMessage(((XmlStanza) tempObj).getAttribute("from").toLowerCase(), "Message could not be relayed because " + ((XmlStanza) tempObj).toString(), ((XmlStanza) tempObj).getAttribute("id"));
                    }
                    // Version queries are refused with a 501 feature-not-implemented error
                    // addressed to the sender.
                    if (((((XmlStanza) tempObj).getName().equals("iq"))) && (((((XmlStanza) tempObj).getChild("query").getAttribute("xmlns").equals("jabber:iq:version"))))) {
                        sendXml("<iq type=\"error\" to=\"" + ((XmlStanza) tempObj).getAttribute("from") + "\"><query xmlns=\"jabber:iq:version\"/><error code=\"501\" type=\"cancel\"><feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                    }
                    // An iq with a mailbox carrying a result-time is a mail query reply; its
                    // threads are added in reverse order, last to first.
                    if (((((XmlStanza) tempObj).getName().equals("iq"))) && (!((((XmlStanza) tempObj).getChild("mailbox").getAttribute("result-time").equals("")))))
                    {
                        Vector mailBox = ((XmlStanza) tempObj).getChild("mailbox").children;
 
                        for (int i = mailBox.size()-1 ; i >= 0 ; i--) {
                            XmlStanza mailItem = (XmlStanza) mailBox.elementAt(i);

                            // Element 0 is the last one processed; its date and thread id are kept
                            // as the point after which the next query asks for newer mail.
                            if (i == 0) {
                                owner.mainScreen.lastMailTime = mailItem.getAttribute("date");
                                owner.mainScreen.lastMailTid = mailItem.getAttribute("tid");
                            }
                            owner.mainScreen.emailComposer.addMail(mailItem.getChild("senders").getChild("sender").getAttribute("name"),mailItem.getChildText("subject"), mailItem.getChildText("snippet"));
                        }
                        if (mailBox.size() > 0) {
                            // The sound and mail view only start after more than one elapsed
                            // minute, so the reply to the query sent at login stays silent.
                            if ((((new Date()).getTime() - this.startTime) / 60000L) > 1) {
                                owner.mainScreen.playNewMessageSound();
                                owner.mainScreen.emailComposer.showMails();
                            }
                        }
                    }
                    // A new-mail push makes the client ask again, with newer-than-time and
                    // newer-than-tid added only when those values are non-empty.
                    if (((((XmlStanza) tempObj).getName().equals("iq"))) && ((((XmlStanza) tempObj).getChild("new-mail").getAttribute("xmlns").equals("google:mail:notify")))) {
                        sendXml("<iq type=\"get\"><query xmlns=\"google:mail:notify\""
                                + ((owner.mainScreen.lastMailTime.equals("")) ? "" : (" newer-than-time=\"" + owner.mainScreen.lastMailTime + "\"")) + ((owner.mainScreen.lastMailTid.equals("")) ? "" : (" newer-than-tid=\"" + owner.mainScreen.lastMailTid + "\"")) + " q=\"(!label:^s) (!label:^k) ((label:^u) (label:^i) (!label:^vm))\"/></iq>");
                    }
                    if (((((XmlStanza) tempObj).getName().equals("iq"))) && (((((XmlStanza) tempObj).getChild("query").getAttribute("xmlns").equals("google:shared-status")))))
                    {
                        // The first shared-status reply does not replace the locally stored status
                        // message; later replies do.
                        if (sharedStatusSeen) {
                            owner.profile.statusMessage = ((XmlStanza) tempObj).getChild("query").getChildText("status");
                        }
                        // Maps the shared show value to onlineStatus codes: empty gives 1, "away"
                        // gives 2, a '#' after the first character gives 3, "dnd" gives 4 and
                        // anything else gives 1; for example "dnd" gives 4.
                        this.showState = ((!((XmlStanza) tempObj).getChild("query").getChildText("show").equals("")) ? ((((XmlStanza) tempObj).getChild("query").getChildText("show").equals("away")) ? 2 : ((((XmlStanza) tempObj).getChild("query").getChildText("show").indexOf("#")>0)?3 : (((XmlStanza) tempObj).getChild("query").getChildText("show").equals("dnd")) ? 4 : 1)) : 1);
                        // Presence is only resent when the mapped code differs from the profile,
                        // which stops a reply to our own update from triggering another update.
                        if (this.showState != owner.profile.onlineStatus) {
                            owner.profile.onlineStatus = this.showState;
                            sendPresence();
                        }
                        // One-time setup on the first reply: subscribe to the information contact,
                        // add two pseudo-entries to the contact list and announce presence.
                        if (!sharedStatusSeen) {
                            sharedStatusSeen = true;
                            sendXml("<presence to=\"newsdesk@messenger.example\" type=\"subscribe\"/>");
                            owner.mainScreen.contacts.updatePresence("newsdesk@messenger.example", "Information", "informationeverybody", "http://news.messenger.example");
                            owner.mainScreen.contacts.updatePresence("user@gmail.com", "Msg Everyone", "informationeverybody", "Message entered here is sent to all contacts");
                            sendPresence();
                        }
                    }
                    
                    socket.setSocketOption(SocketConnection.LINGER, 0);

                } else {
                    // Minutes since start, modulo 3: at remainder 0 presence is resent once,
                    // remainder 1 re-arms the flag, and at remainder 2 nothing happens; for
                    // example minute 3 sends, minute 4 re-arms and minute 6 sends again.
                    if ((((((new Date()).getTime() - this.startTime) / 60000L) % 3) == 0) && (this.presenceResent == false)) {
                        sendPresence();
                        this.presenceResent = true;
                    } else if (((((new Date()).getTime() - this.startTime) / 60000L) % 3) == 1) {
                        this.presenceResent = false;
                    }

                    socket.setSocketOption(SocketConnection.KEEPALIVE, 1);


                    // Odd minutes show "available/roster:M:minutes", for example "5/12:M:7"; even
                    // minutes show the clock with a zero-padded minute, for example "9:05 5/12".
                    if (((((new Date()).getTime() - this.startTime) / 60000L) % 2) == 1) {
                        owner.mainScreen.contactList.setTitle(availableContacts.size() + "/" + onlineContacts.size() + ":M:" + ((new Date()).getTime() - this.startTime) / 60000L);
                    } else {
                        Calendar c = Calendar.getInstance();

                        owner.mainScreen.contactList.setTitle(c.get(Calendar.HOUR_OF_DAY) + ":" + ((c.get(Calendar.MINUTE) < 10) ? "0" : "") + c.get(Calendar.MINUTE) + " " + availableContacts.size() + "/" + onlineContacts.size());
                    }
                    // The half-second sleep limits how often the idle branch polls the stream and
                    // rewrites the title.
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                // Any exception in a pass, including a failed cast or socket option, ends the loop
                // and leads to disconnectNow.
                this.finished = true;
            }

        }
        // disconnectNow passes true, so after the socket closes markStopped runs and may start a
        // new login.
        disconnectNow();
    }

    /**
     * Blocks until a stanza with a non-empty name is parsed or finished is set; login and the
     * setup queries use this to wait for a reply.
     */
    private XmlStanza pollStanza() {
        this.reading = true;
        XmlStanza tempData = new XmlStanza();

        // Once finished, no read is attempted: the session is torn down and an empty stanza is
        // returned, whose empty name callers treat as nothing received.
        if (this.finished) {
            disconnectNow();
            return tempData;
        }

        do {
            if (!this.finished) {
                try {
                    // A parse failure sets finished, which ends the do-while loop on the next
                    // check.
                    tempData.parse("", this.input);
                } catch (Exception e) {
                    this.finished = true;
                }
                this.reading = false;
            }
        } while ((tempData.getName().equals("")) && (!this.finished));

        return tempData;
    }

    /**
     * Single parse attempt; the main loop calls this only after available() reports waiting bytes
     * and skips the result when its name is empty.
     */
    private XmlStanza readStanza() {
        this.reading = true;
        XmlStanza tempData = new XmlStanza();

        if (this.finished) {
            disconnectNow();
            return tempData;
        }

        if (!this.finished) {
            try {
                tempData.parse("", this.input);
            } catch (Exception e) {
                this.finished = true;
            }
            this.reading = false;
        }
        return tempData;
    }

    /**
     * Writes are dropped once finished is set, and that call also tears the session down; a write
     * or flush failure sets finished.
     */
    public final void sendXml(String data) {
        if (this.finished) {
            disconnectNow();
            return;
        }
        try {
            if (output != null) {
                output.write(toUtf8(data).getBytes());
                output.flush();
            }
        } catch (Exception e) {
            this.finished = true;
        }
    }

    /**
     * Builds a string whose chars each hold one byte of the UTF-8 form, in one to three bytes per
     * char; for example 'é' (0xE9) becomes 0xC3 0xA9, and U+0000 becomes the two bytes 0xC0 0x80
     * rather than a zero byte.
     */
    private static String toUtf8(String string)
    {
        StringBuffer utf8 = new StringBuffer();
        int len = string.length();

        for (int i = 0; i < len; i++) {
            int ch = string.charAt(i);
            if (ch >= 0x01 && ch <= 0x007f) {
                utf8.append((char) ch);
            }

            if (ch >= 0x0080 && ch <= 0x07FF || ch == 0x0000) {
                utf8.append((char) (0xC0 | (0x1f & (ch >> 6))));
                utf8.append((char) (0x80 | (0x3f & ch)));
            }

            // Each UTF-16 char is encoded on its own, so the two halves of a surrogate pair become
            // two three-byte sequences.
            if (ch >= 0x0800 && ch <= 0xffff) {
                utf8.append((char) (0xE0 | (0x0f & (ch >> 12))));
                utf8.append((char) (0x80 | (0x3f & (ch >> 6))));
                utf8.append((char) (0x80 | (0x3f & ch)));
            }
        }

        return utf8.toString();
    }

    /**
     * Stops the session without showing the login screen; if autoReconnect is above zero, the
     * owner is reinitialised to start a new login.
     */
    private void markStopped() {
        this.finished = true;
        disconnect(false);
        if (owner.profile.autoReconnect > 0) {
            owner.init(this.owner.display, owner.profile);
        }

    }

    private synchronized void disconnectNow() {
        disconnect(true);
    }

    /**
     * Tear-down that runs once: it logs, sets both flags, closes the socket and streams, shows the
     * owner form and wakes any thread waiting on this object.
     */
    public final synchronized void disconnect(boolean showLoginScreen) {
        if (this.disconnected) {
            return;
        }
        try {
            owner.appendLog(owner.profile.jid.substring(0, owner.profile.jid.indexOf("@")) + " manually disconnected the session");
        } catch (Exception ee) {
        }
        this.finished = true;
        this.disconnected = true;
        try {
            this.socket.close();
            this.input.close();
            this.output.close();
        } catch (Exception ee) {
        }
        try {
            this.owner.show();
        } catch (Exception ee) {
        }
        this.notify();
        try {
            // After the pause, showLoginScreen true leads to markStopped, whose nested disconnect
            // returns at once because disconnected is already set.
            Thread.sleep(510);
            if (showLoginScreen == true) {
                markStopped();
            }
        } catch (Exception ew) {
        }
    }

    /**
     * The thread starts inside the constructor, after owner is set, because run reads the owner's
     * profile immediately.
     */
    public XmppSession(LogForm startingForm) {
        this.owner = startingForm;
        this.start();
    }

    /**
     * Opens the socket and both streams; any failure is rethrown as a plain Exception carrying the
     * same message.
     */
    private void openConnection(String mURL)
            throws Exception {
        try {
            socket = (SocketConnection) javax.microedition.io.Connector.open(mURL);
            socket.setSocketOption(javax.microedition.io.SocketConnection.KEEPALIVE, 1);
            input = ((InputConnection) socket).openInputStream();
            output = ((OutputConnection) socket).openOutputStream();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Builds the SASL DIGEST-MD5 reply: A1 is the raw 16-byte MD5 of "user:realm:password"
     * followed by ":nonce:cnonce", and the response is the hex MD5 of HA1, the nonce, count
     * 00000001, cnonce, "auth" and HA2, joined by colons.
     */
    private String buildDigestResponse(String userName, String password, String realm, String digesturi, String nonce, String cnonce) {
        String credentials = userName + ":" + realm + ":" + password;
        byte credentialsHash[] = null;
        byte a1Hash[] = null;
        // The length is 16 raw hash bytes plus the character count of ":nonce:cnonce"; the copy
        // loop below relies on that count matching the byte array from getBytes.
        int length = new String(":" + nonce + ":" + cnonce).length() + 16;
        byte a1Tail[] = new String(":" + nonce + ":" + cnonce).getBytes();

        byte a1[] = new byte[length];
        credentialsHash = this.md5Bytes(credentials);

        for (int j = 0; j < 16; j++) {
            a1[j] = credentialsHash[j];
        }
        for (int k = 16; k < length; k++) {
            a1[k] = a1Tail[k - 16];
        }
        // A1 is hashed over its first length bytes, all of it here; HA1 is the hex form of that
        // hash.
        a1Hash = this.hashPrefix(a1, length);
        String ha1 = new String(Crypto.toHex(a1Hash));

        // HA2 hashes the method name and digest URI; run passes "xmpp/" plus the domain as the
        // URI.
        String a2 = "AUTHENTICATE:" + digesturi;
        String ha2 = Crypto.toHex(this.md5Bytes(a2));

        // The nonce count is fixed at 00000001 because only one digest response is sent per login.
        String kd = ha1 + ":" + nonce + ":" + "00000001" + ":" + cnonce + ":" + "auth" + ":" + ha2;
        String finalDigest = Crypto.toHex(this.md5Bytes(kd));
        String directives = "charset=utf-8,username=\"" + userName + "\",realm=\"" + realm + "\"," + "nonce=\"" + nonce + "\",cnonce=\"" + cnonce + "\"," + "nc=00000001,qop=auth,digest-uri=\"" + digesturi + "\"," + "response=" + finalDigest;

        // The directive list is sent base64-encoded as the body of the SASL response element.
        return Crypto.toBase64(directives.getBytes());
    }

    /**
     * MD5 of the string's default-encoding bytes; on failure the trace is printed and the freshly
     * allocated 16-byte array is returned.
     */
    private static byte[] md5Bytes(String s) {
        byte hash[] = new byte[16];
        byte bytes[] = null;
        Crypto md5 = null;
        try {
            bytes = s.getBytes();
            md5 = new Crypto(bytes);
            hash = md5.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Copies the first length bytes of data and hashes them; data must hold at least length bytes
     * or the copy fails into the catch.
     */
    private static byte[] hashPrefix(byte data[], int length) {

        byte hash[] = new byte[16];
        byte bytes[] = new byte[length];

        int k = 0;
        Crypto md5;
        try {
            for (k = 0; k < length; k++) {
                bytes[k] = data[k];
            }

            md5 = new Crypto(bytes);
            hash = md5.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Reads bytes up to a '\n', which is dropped; a '\r' before it is kept, and each byte becomes
     * one char; at end of stream readByte throws, and the text read so far is returned.
     */
    private static String readLine(DataInputStream input) {
        String res = "";

        byte readByte = 0;

        try {
            while ((readByte = input.readByte()) != -1) {
                if (readByte == '\n') {
                    return res;
                }
                res += (char) readByte;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    // form encoding of a value: the UTF-8 bytes, all but letters, digits and -_.* as %XX
    private static String urlEncode(String value) {
        // Works on the byte-per-char form from toUtf8, so multibyte characters become several
        // escapes; for example "a b@c" gives "a%20b%40c", since 0x100|0x20 in hex is "120" and its
        // last two digits are kept.
        StringBuffer encoded = new StringBuffer();
        String utf8 = toUtf8(value);

        for (int i = 0; i < utf8.length(); i++) {
            char ch = utf8.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.*".indexOf(ch) != -1) {
                encoded.append(ch);
            } else {
                encoded.append('%').append(Integer.toHexString(0x100 | ch).substring(1).toUpperCase());
            }
        }
        return encoded.toString();
    }

    /**
     * Two HTTPS requests: ClientAuth turns the credentials into SID and LSID lines, then
     * IssueAuthToken turns those into a token, returned base64-encoded with the JID; any failure
     * returns "".
     */
    private String fetchAuthToken(String jid, String password) {
        // JIDs containing any of these words skip the fetch and get an empty token; the login
        // failure message names these account kinds.
        if (jid.toLowerCase().indexOf("group") != -1 || jid.toLowerCase().indexOf("team") != -1 || jid.toLowerCase().indexOf("club") != -1 || jid.toLowerCase().indexOf("service") != -1 || jid.toLowerCase().indexOf("room") != -1) return "";
        owner.appendLog("\nn especially *Nightowl* for d motivation!");
        owner.appendLog("Shout 2 Pixel [censors], R.Moss [6230], Quasarix [test'n] , Tide [ngage]");
        String data = "Email=" + urlEncode(jid) + "&Passwd=" + urlEncode(password) + "&PersistentCookie=false&source=googletalk";
        try {
            // the credentials go in the body of a POST, not in the URL
            HttpsConnection conn =
                    (HttpsConnection) Connector.open("https://www.google.com:443/accounts/ClientAuth");
            conn.setRequestMethod(HttpsConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream body = conn.openOutputStream();
            body.write(data.getBytes());
            body.close();
            DataInputStream inputStream = conn.openDataInputStream();

            // The first response line must start with "SID="; anything else is treated as a failed
            // sign-in.
            String sid = readLine(inputStream);
            String lsid = null;
            String token = null;

            if (!sid.startsWith("SID=")) {
                inputStream.close();
                conn.close();
                throw new Exception("Invalid response");
            }

            // The four-character "SID=" prefix is cut off, and the next line loses its
            // five-character "LSID=" prefix.
            sid = sid.substring(4, sid.length());
            lsid = readLine(inputStream);
            lsid = lsid.substring(5, lsid.length());

            // Both session ids go in the query string of the second request, asking for a token
            // for the mail service.
            data = "SID=" + sid + "&LSID=" + lsid + "&service=mail&Session=true";
            inputStream.close();
            conn.close();

            conn = (HttpsConnection) Connector.open("https://www.google.com:443/accounts/IssueAuthToken?" + data);
            inputStream = conn.openDataInputStream();
            token = readLine(inputStream);

            // '\0' jid '\0' token
            token = Crypto.toBase64(new String("\0" + jid + "\0" + token).getBytes());
            inputStream.close();
            conn.close();

            return token;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // Login logic
    private void login(String url, String domain, String username, String password, String resource)
            throws Exception {
        // Every failure inside is rethrown as a plain Exception with the same message, which run
        // writes to the log.
        try {
            String streamsNamespace = "http://etherx.jabber.org/streams";
            String clientNamespace = "jabber:client";

            openConnection(url);

            // Opens the first stream; the reply read next is expected to carry the stream features
            // with the SASL mechanisms list.
            sendXml("<?xml version=\"1.0\"?><stream:stream to=\"" + domain + "\" " + "xmlns=\"" + clientNamespace + "\" " + "xmlns:stream=\"" + streamsNamespace + "\" version=\"1.0\">");

            XmlStanza tempObj = pollStanza();

            if (tempObj.getName().equals("stream:error")) {
                throw new Exception("Error opening stream");
            }

            XmlStanza mechanisms = tempObj.getChild("mechanisms");

            // Mechanisms are tried in a fixed order of preference: DIGEST-MD5, then
            // X-GOOGLE-TOKEN, then PLAIN.
            if (mechanisms.containsValue("DIGEST-MD5"))
            {
                sendXml("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"DIGEST-MD5\"/>");

                tempObj = pollStanza();

                if (tempObj.getName().equals("failure")) {
                    throw new Exception("MD5 auth. error");
                }

                // The challenge is base64 text; the nonce is the value after nonce=" up to the
                // next quote, so for realm="x",nonce="abc",qop="auth" it is "abc".
                String decoded = new String(Base64.decode(tempObj.getText().getBytes()));
                int nonceStart = decoded.indexOf("nonce=\"") + 7;
                String nonce = decoded.substring(nonceStart, decoded.indexOf("\"", nonceStart + 1));

                // The realm is the JID's domain, and the cnonce is a fixed string.
                sendXml("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">" + buildDigestResponse(username, password, domain, "xmpp/" + domain, nonce, "00deadbeef00") + "</response>");

                tempObj = pollStanza();

                if (tempObj.getName().equals("failure")) {
                    throw new Exception("MD5 auth. error");
                }

                // The second challenge is answered with an empty response, after which a success
                // element is expected.
                sendXml("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");

                tempObj = pollStanza();

                if (tempObj.getName().equals("failure")) {
                    throw new Exception("MD5 authorization error");
                }
            // end auth md5
            } else if (mechanisms.containsValue("X-GOOGLE-TOKEN")) {
                // use the token fetched over HTTPS
                this.tokenAuth = true;
                // The token from fetchAuthToken is sent as is; when it is empty the server's
                // failure reply raises the exception below.
                String sendString = this.authToken;

                sendXml("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"X-GOOGLE-TOKEN\">" + sendString + "</auth>");

                tempObj = pollStanza();

                if (tempObj.getName().equals("failure")) {
                    throw new Exception("GOOGLE authorization error, either confirm your logon details or wait... auto-logon after 5 seconds. NOTE: Group/Service/Club/Room accounts do not work.");
                }
            // end auth webtoken
            } else {


                // fall back to PLAIN auth, which sends the password itself: only over an encrypted connection
                if (!url.startsWith("ssl://")) {
                    throw new Exception("PLAIN authorization needs an encrypted connection");
                }
                String auth = "\0" + username + "\0" + password; // '\0' user '\0' password
                String encodedAuth = Crypto.toBase64(auth.getBytes());

                sendXml("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">" + encodedAuth + "</auth>");

                tempObj = pollStanza();

                if (tempObj.getName().equals("failure")) {
                    throw new Exception("PLAIN authorization error");
                }
            // end auth plain
            }
            // After SASL succeeds the stream must be opened again; the reply carries the features
            // for binding.
            sendXml("<?xml version=\"1.0\"?><stream:stream " + "xmlns:stream=\"" + streamsNamespace + "\" " + "xmlns=\"" + clientNamespace + "\" " + "to=\"" + domain + "\" " + "version=\"1.0\">");

            tempObj = pollStanza();

            if (tempObj.getName().equals("stream:error")) {
                throw new Exception("Error opening second stream");
            }

            // Binds the resource name passed in by run; the log line shown next does not affect
            // the exchange.
            sendXml("<iq type=\"set\" id=\"bind\">" + "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">" + "<resource>" + resource + "</resource>" + "</bind>" + "</iq>");

            owner.appendLog(MainScreen.tips[Math.abs(random.nextInt()) % MainScreen.tips.length] + "\n\n\n");

            tempObj = pollStanza();

            if (tempObj.getAttribute("type").equals("error")) {
                throw new Exception("Error binding resource");
            }

            // Requests an IM session, the last step before run sends its setup queries.
            sendXml("<iq to=\"" + domain + "\" type=\"set\" id=\"sess_1\">" + "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>" + "</iq>");

            tempObj = pollStanza();

            if (tempObj.getAttribute("type").equals("error")) {
                throw new Exception("Error opening session");
            }
        } catch (Exception ee) {
            throw new Exception(ee.getMessage());
        }
    }

    /**
     * Announces availability through both plain presence and the shared-status query, chosen by
     * onlineStatus: below 2 is online, 2 and 3 are away and above 3 is do-not-disturb.
     */
    public final void sendPresence() {
        if (owner.profile.onlineStatus < 2) {
            sendXml("<presence>" +
                    "<show></show>" +
                    "</presence>");
            sendXml("<iq type=\"set\" to=\"" + owner.profile.jid + "\">" + "<query xmlns=\"google:shared-status\">" +
                    "<status>" + owner.profile.getStatusMessage() + "</status>" +
                    "<show></show>" +
                    "</query>" +
                    "</iq>");
        } else if (owner.profile.onlineStatus == 2) {
            // For away, the shared status is set first, and away presence follows 2.7 seconds
            // later; the sleep also pauses the reading loop when called from it.
            sendXml("<iq type=\"set\" to=\"" + owner.profile.jid + "\">" + "<query xmlns=\"google:shared-status\">" +
                    "<status>" + owner.profile.getStatusMessage() + "</status>" +
                    "<show></show>" +
                    "</query>" +
                    "</iq>");
            try {
                Thread.sleep(2700);
            } catch (Exception e) {
            }
            sendXml("<presence>" +
                    "<show>away</show>" +
                    "</presence>");
        } else if (owner.profile.onlineStatus == 3) {

            // Code 3 sends exactly the same sequence as code 2.
            sendXml("<iq type=\"set\" to=\"" + owner.profile.jid + "\">" + "<query xmlns=\"google:shared-status\">" +
                    "<status>" + owner.profile.getStatusMessage() + "</status>" +
                    "<show></show>" +
                    "</query>" +
                    "</iq>");
            try {
                Thread.sleep(2700);
            } catch (Exception e) {
            }
            sendXml("<presence>" +
                    "<show>away</show>" +
                    "</presence>");
        } else if (owner.profile.onlineStatus > 3) {
            // Do-not-disturb is set only through the shared status; the presence stanza itself
            // carries an empty show.
            sendXml("<presence>" +
                    "<show></show>" +
                    "</presence>");
            sendXml("<iq type=\"set\" to=\"" + owner.profile.jid + "\">" + "<query xmlns=\"google:shared-status\">" +
                    "<status>" + owner.profile.getStatusMessage() + "</status>" +
                    "<show>dnd</show>" +
                    "</query>" +
                    "</iq>");
        }
    }
}
