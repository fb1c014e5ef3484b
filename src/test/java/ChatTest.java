/*
 * Signs in through the Harness helpers, usually with ACCEPT, then plays the other side of each
 * chat with Peer connections and polls with waitFor until the screen or contact state changes.
 * Each test covers one chat behaviour: receiving and replying, broadcasting, answering an iq, a
 * contact going offline, and bounces appearing in the conversation. One test checks MessageItem
 * wrapping directly, without signing in.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.Test;

/** Jobs 6, 7, 8 and 18: receiving and sending messages, Msg Everyone, replies, bounces and going offline. */
public class ChatTest extends Harness {
    /**
     * Answers the sign-in "Accept Invites?" check with true, so friends' invites are accepted
     * without a prompt.
     */
    static final Runnable ACCEPT = () -> check("Accept Invites?", true);

    @Test
    public void receiveThenReply() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass", ACCEPT);
        try (Peer bob = friend("bob@gmail.com", "bobpass")) {
            assertSame(Contact.onlineIcon, ((List) current()).getImage(row("bob")));
            // The body carries an &amp; entity, which the MIDlet's parser must turn back into '&'.
            bob.send("<message to='alice@gmail.com' type='chat' id='m1'><body>Hi &amp; hello</body></message>");
            // Unread contacts sort above all others, so bob moves to row 0.
            waitFor("bob on top, unread", () -> row("bob") == 0 && contact("bob").hasUnread);
            // While bob is unread, his row's icon is no longer the online icon.
            assertNotSame(Contact.onlineIcon, ((List) current()).getImage(0));
            assertNotNull(main.newMessagePlayer);
            Contact contact = contact("bob");
            select("bob");
            // markRead titles the form with getName, which here is the local part "bob".
            waitFor("the conversation", () -> current() instanceof Form && ((Form) current()).getTitle().equals("bob"));
            assertFalse(contact.hasUnread);
            type("", "Fine <thanks>");
            press("Send");
            // The peer gets the text back unescaped, which shows that the MIDlet escaped it when
            // sending.
            assertEquals("Fine <thanks>", bob.next("message").getChildText("body"));
            assertEquals("", ((TextField) item("")).getString());
            press("Back");
            waitFor("the contact list", () -> current() == main.contactList);
        }
    }

    @Test(timeout = 20000)
    public void characterWiderThanTheItemTakesALineOfItsOwn() throws Exception {
        MessageItem item = new MessageItem(display());
        item.contentWidth = 1;
        item.appendText("Hi");
        assertEquals("Hi", text(item));
    }

    @Test
    public void msgEveryoneGoesToEveryContact() throws Exception {
        signIn("alice@gmail.com", "alicepass", ACCEPT);
        try (Peer bob = friend("bob@gmail.com", "bobpass"); Peer carol = friend("carol@gmail.com", "carolpass")) {
            select("Msg Everyone");
            type("", "Party at eight");
            press("Send");
            assertEquals("Party at eight", bob.next("message").getChildText("body"));
            assertEquals("Party at eight", carol.next("message").getChildText("body"));
        }
    }

    @Test
    public void versionQueryGetsNotImplementedAndOfflinePlaysSound() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass", ACCEPT);
        Peer bob = friend("bob@gmail.com", "bobpass");
        bob.send("<iq type='get' to='alice@gmail.com/Mobile' id='v1'><query xmlns='jabber:iq:version'/></iq>");
        XmlStanza reply = bob.next("iq", "jabber:iq:version");
        assertEquals("error", reply.getAttribute("type"));
        assertEquals("501", reply.getChild("error").getAttribute("code"));
        assertNull(main.offlinePlayer);
        bob.close();
        waitFor("bob offline", () -> contact("bob").getPresenceIcon() == Contact.offlineIcon);
        assertNotNull(main.offlinePlayer);
    }

    @Test
    public void bouncesShowInTheConversation() throws Exception {
        signIn("alice@gmail.com", "alicepass");
        // Each case pairs a recipient with the text its bounce must contain.
        String[][] cases = { { "ghost@gmail.com", "is currently unsubscribed to you" }, { "x@nowhere.example", "nowhere.example's gateway" } };
        for (String[] c : cases) {
            String name = c[0].substring(0, c[0].indexOf('@'));
            press("Add New");
            type("Enter Contact", c[0]);
            press("[Add]");
            select(name);
            type("", "anyone there?");
            press("Send");
            press("Back");
            waitFor("the bounce", () -> contact(name).hasUnread);
            select(name);
            // Three items: the sent message at 0, the bounce at 1, and the text field kept last at
            // 2.
            waitFor("the bounce shown", () -> current() instanceof Form && ((Form) current()).size() == 3);
            assertTrue(text(((Form) current()).get(1)).contains(c[1]));
            press("Back");
        }
    }
}
