/*
 * Signs alice in on TalkServer and checks three things: that a status change reaches a subscribed
 * peer, that volume and vibrate are kept in the profile, and that unread mail is listed and new
 * mail brought up without a key press.
 */
import static org.junit.Assert.*;

import java.nio.file.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/** Jobs 13, 14 and 15: status and message, Gmail notices, volume and vibrate. */
public class SettingsTest extends Harness {
    @Test
    public void extAwayStatusReachesContacts() throws Exception {
        // Accept Invites? is ticked so that friend() can finish the two-way subscription with bob.
        MainScreen main = signIn("alice@gmail.com", "alicepass", () -> check("Accept Invites?", true));
        try (Peer bob = friend("bob@gmail.com", "bobpass")) {
            press("Status");
            type("Message 4 d day", "In a meeting");
            ((ChoiceGroup) item("Select Status")).setSelectedIndex(3, true);
            press("[Apply]");
            // Bob's next presence must carry both the typed message and away, and it must come
            // from alice's Mobile resource; index 3 of Select Status is what maps to that show
            // value.
            XmlStanza presence = bob.next("presence", "In a meeting%", "away");
            assertEquals("alice@gmail.com/Mobile", presence.getAttribute("from"));
            assertEquals(3, main.profile.onlineStatus);
        }
    }

    @Test
    public void volumeAndVibrateKeptInProfile() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass");
        press("Volume");
        check("Vibrate?", false);
        ((Gauge) item("Set volume")).setValue(3);
        press("Set");
        waitFor("the contact list", () -> current() == main.contactList);
        // Gauge value 3 is expected to be stored as profile volume 30, and the unticked box as
        // vibrate 0.
        assertEquals(30, main.profile.volume);
        assertEquals(0, main.profile.vibrate);
    }

    @Test
    public void mailListedAndNewMailBroughtUp() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass");
        press("email");
        waitFor("the mail list", () -> title().equals("Unread mail") && ((List) current()).size() == 2);
        assertTrue(((List) current()).getString(0).startsWith("Newsletter: Weekly digest"));
        press("Back");
        waitFor("the contact list", () -> current() == main.contactList);
        // The connection's start time is moved back 180000 ms (three minutes) before the new line
        // is appended. TalkServer picks the line up as the newest thread, so it is expected at row
        // 0 as sender: subject - snippet.
        main.connection.startTime -= 180000;
        Files.write(mailDir.resolve("alice@gmail.com"), "Erin\tTickets\tGot them\n".getBytes(), StandardOpenOption.APPEND);
        waitFor("the new mail", () -> title().equals("Unread mail") && ((List) current()).size() == 3);
        assertEquals("Erin: Tickets - Got them", ((List) current()).getString(0));
        assertNotNull(main.newMessagePlayer);
    }
}
