/*
 * Checks presence handling and contact management against a live server through the Harness
 * helpers and Peer connections. Presence, invites and renames are driven from peers and checked
 * with waitFor on row text, icons and titles. sortRules builds Contacts by hand and checks
 * isSortedBefore under both sort settings. The other tests press the MIDlet's own commands and
 * then read the stanzas that peers receive, in the order the MIDlet sends them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.Test;

/** Jobs 5, 9, 10, 11 and 12: presence and sorting, adding, answering, deleting and renaming contacts. */
public class ContactsTest extends Harness {
    /**
     * Answers "Accept Invites?" with true, so friend invites need no prompt.
     */
    static final Runnable ACCEPT = () -> check("Accept Invites?", true);

    @Test
    public void presenceSetsIconsOrderAndTitle() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass", ACCEPT);
        try (Peer bob = friend("bob@gmail.com", "bobpass"); Peer carol = friend("carol@gmail.com", "carolpass")) {
            // A presence with no "to" goes to alice as a broadcast, carrying a show value and a
            // status text.
            bob.send("<presence><show>away</show><status>at lunch</status></presence>");
            waitFor("bob away", () -> contact("bob").getPresenceIcon() == Contact.awayIcon);
            // getLabel joins name and status with " - ".
            assertEquals("bob - at lunch", ((List) current()).getString(row("bob")));
            // Under status sort, carol (online, rank 1) sits above bob (away, rank 2).
            assertTrue(row("carol") < row("bob"));
            waitFor("the counts in the title", () -> main.contactList.getTitle() != null && main.contactList.getTitle().contains("2/2"));
        }
    }

    @Test
    public void sortRules() {
        // No sign-in; the asserts below expect the default profile to sort by status.
        MainScreen main = new MainScreen(display(), new ProfileSettings());
        Contact ann = new Contact(main, display()), bob = new Contact(main, display()), info = new Contact(main, display());
        ann.jid = "ann@gmail.com";
        bob.jid = "Bob@gmail.com";
        info.jid = "newsdesk@messenger.example";
        info.setNickname("Information");
        ann.setPresence(0, "", null);
        bob.setPresence(2, "", null);
        info.setPresence(6, "", null);
        // ann is offline (rank 6) and bob away (rank 2), so bob belongs above ann.
        assertTrue(ann.isSortedBefore(bob, main.profile));
        // info has code 6, rank 0, so it goes above away bob.
        assertTrue(bob.isSortedBefore(info, main.profile));
        main.profile.contactsSort = 1;
        // Under name sort, "bob".compareTo("ann") is positive, so bob does not go above ann.
        assertFalse(ann.isSortedBefore(bob, main.profile));
        // bob's name comes from "Bob@..." as "Bob"; lowercased, "bob" sorts before "information".
        assertTrue(info.isSortedBefore(bob, main.profile));
        ann.hasUnread = true;
        // The unread test wins over names: unread ann goes above info.
        assertTrue(info.isSortedBefore(ann, main.profile));
        // ann.isSortedBefore(info) is false because info is not unread.
        assertFalse(ann.isSortedBefore(info, main.profile));
    }

    @Test
    public void addedContactIsInvitedThenRefused() throws Exception {
        signIn("alice@gmail.com", "alicepass");
        press("Add New");
        type("Enter Contact", "bob@gmail.com");
        type("EM eX", "278212345");
        press("[Add]");
        // The list marks invited rows with " [I]".
        waitFor("both invited", () -> row("bob [I]") >= 0 && row("278212345 [I]") >= 0);
        press("Add New");
        type("Enter Contact", "icq.gateway.example");
        press("[Add]");
        waitFor("the gateway invited", () -> row("icq.gateway.example [I]") >= 0);
        Thread.sleep(1000); // the MIDlet sends the request again for each invited row; let it land first
        try (Peer bob = new Peer("bob@gmail.com", "bobpass")) {
            bob.send("<presence/>");
            // Waits for alice's resent subscribe request to reach bob.
            bob.next("presence", "type=\"subscribe\"", "alice@gmail.com");
            // Refusing turns bob's row into "[D]".
            bob.send("<presence to='alice@gmail.com' type='unsubscribed'/>");
            waitFor("bob refused", () -> row("bob [D]") >= 0);
        }
    }

    @Test
    public void invitesAcceptedOrDenied() throws Exception {
        signIn("alice@gmail.com", "alicepass");
        try (Peer bob = new Peer("bob@gmail.com", "bobpass"); Peer carol = new Peer("carol@gmail.com", "carolpass")) {
            // Without ACCEPT, a subscribe request opens the Invite form.
            bob.send("<presence/><presence to='alice@gmail.com' type='subscribe'/>");
            waitFor("bob's invite", () -> title().equals("Invite") && ((StringItem) ((Form) current()).get(0)).getText().startsWith("bob@"));
            // The first invite creates the invite sound player.
            assertNotNull(LogForm.getInstance().mainScreen.invitePlayer);
            press("Accept");
            // Accept sends subscribed first, then the subscribe back.
            bob.next("presence", "type=\"subscribed\"");
            bob.next("presence", "type=\"subscribe\"");
            carol.send("<presence/><presence to='alice@gmail.com' type='subscribe'/>");
            waitFor("carol's invite", () -> title().equals("Invite") && ((StringItem) ((Form) current()).get(0)).getText().startsWith("carol@"));
            press("Deny");
            carol.next("presence", "type=\"unsubscribed\"");
        }
    }

    @Test
    public void deleteContactButNotTheFixedRows() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass", ACCEPT);
        try (Peer bob = friend("bob@gmail.com", "bobpass")) {
            main.contactList.setSelectedIndex(row("bob"), true);
            press("Delete");
            // Deleting sends unsubscribe to the contact.
            bob.next("presence", "type=\"unsubscribe\"");
            waitFor("bob gone", () -> row("Msg") >= 0 && row("bob") == -1);
            // The fixed rows are tried as well; Back leaves whatever screen Delete opened.
            for (String fixed : new String[] { "newsdesk@messenger.example", "user@gmail.com" }) {
                main.contactList.setSelectedIndex(index(fixed), true);
                press("Delete");
                press("Back");
            }
            // Waits for any late removal before counting rows.
            Thread.sleep(1000);
            assertEquals(-1, index("bob@gmail.com"));
            // Only the two fixed rows remain.
            assertEquals(2, main.contactList.size());
        }
    }

    @Test
    public void renameContact() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass", ACCEPT);
        try (Peer bob = friend("bob@gmail.com", "bobpass"); Peer alice = new Peer("alice@gmail.com", "alicepass")) {
            main.contactList.setSelectedIndex(row("bob"), true);
            press("Rename");
            // The '&' checks that the name is escaped in the roster set.
            type("Name", "Bobby & Co");
            press("Save");
            waitFor("the new name", () -> row("Bobby & Co") >= 0);
            // the roster set may reach the server after the row changed: ask until it has
            String roster = "";
            // Up to 50 roster queries, 100 ms apart.
            for (int i = 0; i < 50 && !roster.contains("name=\"Bobby &amp; Co\""); i++) {
                alice.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
                roster = alice.next("iq", "id=\"r\"").toString();
                Thread.sleep(100);
            }
            // toString escapes '&' again, so the stored name shows as "Bobby &amp; Co".
            assertTrue(roster, roster.contains("name=\"Bobby &amp; Co\""));
        }
    }
}
