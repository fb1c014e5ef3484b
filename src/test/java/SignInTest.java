import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 16: signing in, its errors, logging off and closing the sign-in log. */
public class SignInTest extends Harness {
    @Test
    public void digestSignInReachesContactListAndLogsOff() throws Exception {
        MainScreen main = signIn("alice@gmail.com", "alicepass");
        assertEquals(0, index("newsdesk@messenger.example"));
        assertEquals("alice@gmail.com/Mobile", main.username);
        press("Log off");
        waitFor("the Profile List", () -> title().equals("Profile List"));
    }

    @Test
    public void wrongPasswordIsLoggedAndRetriedUntilClose() throws Exception {
        createProfile("alice", "alice@gmail.com", "wrong", () -> {});
        select("alice");
        waitFor("the error in the log", () -> current() instanceof javax.microedition.lcdui.Form && log().contains("MD5 auth. error"));
        press("[Close]");
        waitFor("the Profile List", () -> title().equals("Profile List"));
    }

    @Test
    public void userNameWithoutAtIsInvalid() throws Exception {
        createProfile("alice", "alice", "alicepass", () -> {});
        select("alice");
        waitFor("the error in the log", () -> current() instanceof javax.microedition.lcdui.Form && log().contains("Invalid username alice"));
        press("[Close]");
        waitFor("the Profile List", () -> title().equals("Profile List"));
    }
}
