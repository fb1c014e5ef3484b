/*
 * Shows the saved profiles as a list and lets the user create, edit or log in with one, or quit.
 * The constructor opens the "jabberRecords" record store, creating it if absent, and reads each
 * record into a ProfileSettings kept in profiles. The list's fixed first entry is "Create
 * Profile...", so list index n maps to profiles element n - 1. Edit passes the store to
 * ProfileForm; select passes the chosen profile to LogForm.InitiallyWithAutoLogin
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LoginScreen implements CommandListener {

    private List profileList;
    private RecordStore recordStore;

    public Command closeCommand;
    public Command editCommand;
    public Display display;
    public Vector profiles;

    public LoginScreen(Display display) {
	this(display, false);
    }

    /**
     * With autoLogin true, the first record whose autoLogin flag is positive ends the scan and
     * goes straight to LogForm. The list then never gets a listener and never becomes current.
     */
    public LoginScreen(Display display, boolean autoLogin) {

	try {
	    this.recordStore = RecordStore.openRecordStore("jabberRecords",
		    true);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	this.display = display;

	this.editCommand = new Command("[Edit]", Command.BACK, 0);
	this.closeCommand = new Command("[Close]", Command.BACK, 0);

	this.profileList = new List("Profile List", List.IMPLICIT);
	this.profileList.addCommand(this.editCommand);
	this.profileList.addCommand(this.closeCommand);

	this.profileList.append("Create Profile...", Contact.offlineIcon);

	/** Read records to list screen */

	try {
	    this.profiles = new Vector();

	    ProfileSettings autoLoginProfile = null;
	    boolean autoLoginFound = false;

	    RecordEnumeration re = this.recordStore.enumerateRecords(null,
		    null, false);

	    while (re.hasNextElement()) {

		try {
		    ProfileSettings ps = new ProfileSettings();
		    int i = re.nextRecordId();
		    ps.recordId = i;
		    // Parsing runs before either append, so a record that fails to parse is skipped
		    // without adding to the list or to profiles, and their indices stay aligned.
		    ps.fromBytes(this.recordStore.getRecord(i));
		    this.profileList.append(ps.profileName, Contact.onlineIcon);

		    this.profiles.addElement(ps);

		    if (ps.autoLogin > 0 && autoLogin) {
			autoLoginFound = true;
			autoLoginProfile = ps;
			break;
		    }

		}
		catch (Exception e) {
		    e.printStackTrace();
		}

	    }

	    if (autoLoginFound) {
		// auto-login
		LogForm lf;
		lf = LogForm.getInstance();
		lf.init(display, autoLoginProfile);
		return;
	    }

	}
	catch (Exception e) {
	    e.printStackTrace();
	}

	// The listener is set only on the path without auto-login.
	this.profileList.setCommandListener(this);
	display.setCurrent(this.profileList);

    }

    public final void commandAction(Command cmd, Displayable d) {
	/**
	 * Handle edit command by initializing the profile form
	 */
	if (cmd.equals(this.editCommand)) {

	    ProfileSettings ps = new ProfileSettings();

	    // Index 0 is the create entry, so a new ProfileSettings is edited. Otherwise, for example,
	    // list index 2 maps to profiles element 1.
	    if (this.profileList.getSelectedIndex() != 0) {
		try {
		    ps = (ProfileSettings) this.profiles
			    .elementAt(this.profileList.getSelectedIndex() - 1);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	    }

	    new ProfileForm(this.display, ps, this.recordStore);
	} else if (cmd.equals(this.closeCommand)) {
	    try {
		// destroyApp is called before notifyDestroyed, which only tells the platform the MIDlet
		// has ended.
		Skittle.instance.destroyApp(true);
		Skittle.instance.notifyDestroyed();
	    }
	    catch (MIDletStateChangeException e) {
		e.printStackTrace();
	    }

	} else {

	    // we know the select command was pressed, we want to log in.

	    if (this.profileList.getSelectedIndex() != 0) {
		// Any other command, such as the implicit list's select, logs in with the chosen profile.
		// Choosing index 0 re-dispatches as the edit command, and login failures are dropped,
		// leaving the list shown.
		try {
		    LogForm lf;
		    lf = LogForm.getInstance();
		    if (lf != null) {
			lf
				.init(
					this.display,
					(ProfileSettings) this.profiles
						.elementAt(this.profileList
							.getSelectedIndex() - 1));
		    }
		}
		catch (Exception e) {

		}
	    } else {
		// if they selected the first index, they're creating a new
		// record.
		this.commandAction(this.editCommand, d);
	    }

	}
    }
}
