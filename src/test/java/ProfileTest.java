/*
 * Drives the Profile List through Harness: it checks the start screen, creates a profile, renames
 * it through [Edit], deletes it, and closes the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.Test;

/** Jobs 1, 2, 3 and 17: the Profile List, creating, editing and deleting profiles, closing. */
public class ProfileTest extends Harness {
    @Test
    public void startShowsProfileList() {
        assertEquals("Profile List", title());
        assertEquals("Create Profile...", ((List) current()).getString(0));
    }

    @Test
    public void createEditAndDeleteProfile() throws Exception {
        createProfile("Home", "alice@gmail.com", "alicepass", () -> {});
        // Row 0 holds Create Profile..., so the one new profile is expected at index 1.
        assertEquals(1, row("Home"));
        ((List) current()).setSelectedIndex(1, true);
        press("[Edit]");
        // The edit form must show the saved address, which proves [Edit] opened the stored profile
        // rather than a blank one.
        assertEquals("alice@gmail.com", ((javax.microedition.lcdui.TextField) item("Gmail Address")).getString());
        type("Profile name", "Work");
        press("Save");
        waitFor("the renamed profile", () -> row("Work") == 1);
        assertEquals(-1, row("Home"));
        ((List) current()).setSelectedIndex(1, true);
        press("[Edit]");
        press("Delete");
        // After Delete, only the Create row may be left on the list.
        waitFor("the profile gone", () -> row("Create") == 0 && ((List) current()).size() == 1);
    }

    @Test
    public void closeEndsTheMidlet() throws Exception {
        assertSame(Skittle.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
        press("[Close]");
        // Close counts as done once the emulator's current MIDlet is no longer Skittle.instance.
        waitFor("the MIDlet gone", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Skittle.instance);
    }
}
