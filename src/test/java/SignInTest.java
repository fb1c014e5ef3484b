/*
 * Covers signing in and logging off with the sample account, two failures that the sign-in log
 * must report, and a hand-made server that offers only PLAIN over an unencrypted socket.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.*;
import org.junit.Test;

/** Jobs 4 and 16: signing in, its errors, logging off and closing the sign-in log. */
public class SignInTest extends Harness {
    @Test
    public void digestSignInReachesContactListAndLogsOff() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass");
        // After sign-in, the newsdesk contact is expected at index 0 of the contact store, and the
        // bound JID is expected to carry the resource Mobile.
        assertEquals(0, index("newsdesk@messenger.example"));
        assertEquals("alice@gmail.com/Mobile", main.username);
        press("Log off");
        waitFor("the Profile List", () -> title().equals("Profile List"));
    }

    /** Signs in with a profile that can't, until its error stands in the log, then closes the log. */
    static void failsUntilClose(String jid, String password, String error) throws Exception {
        createProfile("alice", jid, password, () -> {});
        select("alice");
        // The log is read only once the current screen is a Form, because log() casts it and reads
        // every item as a StringItem.
        waitFor("the error in the log", () -> current() instanceof javax.microedition.lcdui.Form && log().contains(error));
        press("[Close]");
        waitFor("the Profile List", () -> title().equals("Profile List"));
    }

    @Test
    public void wrongPasswordIsLoggedAndRetriedUntilClose() throws Exception {
        failsUntilClose("alice@gmail.com", "wrong", "MD5 auth. error");
    }

    @Test
    public void userNameWithoutAtIsInvalid() throws Exception {
        // A name without @ must be rejected with this message.
        failsUntilClose("alice", "alicepass", "Invalid username alice");
    }

    @Test
    public void plainIsNotSentOverAnUnencryptedSocket() throws Exception {
        server.destroy();
        server.waitFor();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (ServerSocket plainOnly = new ServerSocket(5222, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket s = plainOnly.accept()) {
                    s.setSoTimeout(5000);
                    s.getOutputStream().write(("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
                            + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms></stream:features>").getBytes());
                    // Every byte the MIDlet writes is collected until it closes the socket or 5
                    // seconds pass without data; the timeout exception is swallowed by the empty
                    // catch.
                    for (int b; (b = s.getInputStream().read()) != -1;) got.write(b);
                } catch (Exception e) {
                }
            });
            t.start();
            failsUntilClose("alice@gmail.com", "alicepass", "needs an encrypted connection");
            // Joining the thread ensures that all collected bytes are in before the check.
            t.join();
        }
        // The word PLAIN must not appear anywhere in what the MIDlet sent, so no PLAIN auth was
        // tried.
        assertFalse(got.toString().contains("PLAIN"));
    }
}
