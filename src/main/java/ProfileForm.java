/*
 * Builds a settings form from one ProfileSettings and writes the result back to the record store
 * it was given. On save, the form values are copied into the profile, which is stored with
 * setRecord or addRecord depending on whether recordId is nonzero. A positive autoLogin then
 * clears the flag on the other records. Delete removes the stored record, and cancel changes
 * nothing. Each path except a failed save closes the store if it changed it, then builds a new
 * LoginScreen, which reopens the store and rereads the list.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ProfileForm implements CommandListener {
    private Form form;
    /**
     * Edited in place, so the caller's object sees the changes even if saving fails.
     */
    private ProfileSettings profile;

    private Command saveCommand;
    private Command deleteCommand;
    private Command cancelCommand;

    /**
     * Shared with the LoginScreen that opened this form; it is closed after a delete or a
     * successful save.
     */
    private RecordStore recordStore;
    private Display display;

    private TextField profileNameField;
    private TextField emailField;
    private TextField passwordField;
    private TextField messageField;
    private ChoiceGroup acceptInvitesGroup;
    private ChoiceGroup contactsSortGroup;
    private ChoiceGroup statusGroup;
    private ChoiceGroup vibrateGroup;
    private ChoiceGroup censorGroup;
    private Gauge volumeGauge;

    public ProfileForm(Display display, ProfileSettings profile,
	    RecordStore recordStore) {
	this.profile = profile;
	this.recordStore = recordStore;
	this.display = display;

	this.form = new Form("Configure");

	this.saveCommand = new Command("Save", Command.CANCEL, 1);
	this.deleteCommand = new Command("Delete", Command.OK, 0);
	this.cancelCommand = new Command("Cancel", Command.OK, 1);

	this.form.addCommand(this.deleteCommand);
	this.form.addCommand(this.cancelCommand);
	this.form.addCommand(this.saveCommand);
	this.form.setCommandListener(this);

	String[] yesChoiceArray = { "Yes" };
	// Empty start for exclusive groups whose entries are appended one by one.
	String[] noChoiceArray = {};

	this.profileNameField = new TextField("Profile name: ",
		this.profile.profileName, 20, TextField.ANY);

	this.emailField = new TextField("Gmail Address:",
		this.profile.jid, 40, TextField.ANY);

	this.passwordField = new TextField("Password:", this.profile.password,
		40, TextField.ANY);
	// setConstraints replaces the ANY constraint given at construction, so the field masks its
	// input.
	this.passwordField.setConstraints(TextField.PASSWORD);

	this.messageField = new TextField("Message 4 d day:",
		this.profile.getStatusMessage(), 255, TextField.ANY);

	this.acceptInvitesGroup = new ChoiceGroup("Accept Invites?",
		ChoiceGroup.MULTIPLE, yesChoiceArray, null);
	// Stored flags are ints, so nonzero marks the single "Yes" box.
	this.acceptInvitesGroup.setSelectedIndex(0,
		(this.profile.acceptInvites != 0));

	this.contactsSortGroup = new ChoiceGroup("Contacts Sort:",
		ChoiceGroup.EXCLUSIVE, noChoiceArray, null);
	this.contactsSortGroup.append("Status,name", null);
	this.contactsSortGroup.append("Name", null);
	// contactsSort 0 selects "Status,name", and any other value selects "Name".
	this.contactsSortGroup.setSelectedIndex(0,
		(this.profile.contactsSort == 0));
	this.contactsSortGroup.setSelectedIndex(1,
		(this.profile.contactsSort != 0));

	this.statusGroup = new ChoiceGroup("My Status:",
		ChoiceGroup.EXCLUSIVE, noChoiceArray, null);
	this.statusGroup.append(" Offline", Contact.offlineIcon);
	this.statusGroup.append(" Online", Contact.onlineIcon);
	this.statusGroup.append(" Away", Contact.awayIcon);
	this.statusGroup.append(" Ext. Away", Contact.extAwayIcon);
	this.statusGroup.append(" Busy", Contact.dndIcon);
	this.statusGroup.setSelectedIndex(0, (this.profile.onlineStatus == 1));
	this.statusGroup.setSelectedIndex(1, (this.profile.onlineStatus == 1));
	this.statusGroup.setSelectedIndex(2, (this.profile.onlineStatus == 2));
	this.statusGroup.setSelectedIndex(3, (this.profile.onlineStatus == 3));
	this.statusGroup.setSelectedIndex(4, (this.profile.onlineStatus == 4));

	this.censorGroup = new ChoiceGroup("Censors/Smileys?",
		ChoiceGroup.MULTIPLE, yesChoiceArray, null);
	this.censorGroup.setSelectedIndex(0, (this.profile.censorSmileys == 1));

	this.vibrateGroup = new ChoiceGroup("Vibrate?", ChoiceGroup.MULTIPLE,
		yesChoiceArray, null);
	this.vibrateGroup.setSelectedIndex(0, (this.profile.vibrate == 1));

	// The gauge runs 0 to 10 and shows volume divided by 10, so a stored 55 shows as 5.
	this.volumeGauge = new Gauge("Volume:", true, 10,
		(this.profile.volume / 10));

	this.form.append(this.profileNameField);
	this.form.append(this.emailField);
	this.form.append(this.passwordField);
	this.form.append(this.acceptInvitesGroup);
	this.form.append(this.statusGroup);
	this.form.append(this.messageField);
	this.form.append(this.contactsSortGroup);
	this.form.append(this.vibrateGroup);
	this.form.append(this.volumeGauge);

	display.setCurrent(this.form);
    }

    /**
     * Handles delete, save and cancel, then returns to the profile list.
     */
    public final void commandAction(Command cmd, Displayable d) {

	if (cmd.equals(this.deleteCommand)) {

	    // recordId 0 marks a profile never stored, so there is nothing to delete.
	    if (this.profile.recordId != 0) {
		try {
		    this.recordStore.deleteRecord(this.profile.recordId);
		    this.recordStore.closeRecordStore();
		}
		catch (RecordStoreNotOpenException e) {
		    e.printStackTrace();
		}
		catch (InvalidRecordIDException e) {
		    e.printStackTrace();
		}
		catch (RecordStoreException e) {
		    e.printStackTrace();
		}
	    }
	}

	/**
	 * save - Updates the ProfileSettings object with the latest from the
	 * form and serializes it. If its autoLogin flag is set, the flag is
	 * cleared on all other stored profiles.
	 * 
	 */
	if (cmd.equals(this.saveCommand)) {
	    // The form values overwrite the profile before it is serialized, so toBytes sees the new
	    // values.
	    this.profile.profileName = this.profileNameField.getString();
	    this.profile.jid = this.emailField.getString();
	    this.profile.password = this.passwordField.getString();
	    this.profile.statusMessage = this.messageField.getString();
	    this.profile.acceptInvites = (this.acceptInvitesGroup.isSelected(0)) ? 1
		    : 0;
	    this.profile.autoLogin = this.profile.autoLogin;
	    // sorting by status direction
	    this.profile.contactsSort = this.contactsSortGroup.getSelectedIndex();
	    this.profile.onlineStatus = this.statusGroup.getSelectedIndex();
	    this.profile.vibrate = (this.vibrateGroup.isSelected(0)) ? 1
		    : 0;
	    this.profile.autoReconnect = this.profile.autoReconnect;
	    this.profile.censorSmileys = 0;

	    // Gauge 0 is saved as volume 1 and any other value n as n * 10, for example 7 becomes 70.
	    // A saved 1 shows as 0 the next time, since 1 / 10 is 0.
	    this.profile
		    .setVolume((this.volumeGauge.getValue() == 0) ? 1
			    : (this.volumeGauge.getValue() * 10));

	    try {
		// If the current profile was already once created, we need to
		// update
		// the record.
		if (this.profile.recordId != 0) {
		    // A known recordId is overwritten in place; otherwise a new record is added.
		    this.recordStore.setRecord(this.profile.recordId, this.profile
			    .toBytes(), 0, this.profile.toBytes().length);
		} else {
		    this.recordStore
			    .addRecord(this.profile.toBytes(), 0, this.profile
				    .toBytes().length);
		}

		// If the current profile has the flag set, go through all
		// the others and clear it.
		if (this.profile.autoLogin > 0) {
		    // Every record is read back so that the autoLogin flag stays on only this profile,
		    // matching the first-match scan in LoginScreen.
		    RecordEnumeration re = this.recordStore.enumerateRecords(
			    null, null, false);
		    while (re.hasNextElement()) {
			int index = re.nextRecordId();
			ProfileSettings ps = new ProfileSettings();
			ps.fromBytes(this.recordStore.getRecord(index));

			// A profile other than the current one that has the
			// flag set gets it turned off.
			if ((index != this.profile.recordId)
				&& (ps.autoLogin > 0)) {
			    // Only records that had the flag are rewritten.
			    ps.autoLogin = 0;
			    this.recordStore.setRecord(index, ps.toBytes(), 0,
				    ps.toBytes().length);
			}
		    }
		}

		// The store is closed so that the new LoginScreen reopens it and rereads all records,
		// showing the saved or deleted profile. The cancel path falls straight through to that
		// rebuild.
		this.recordStore.closeRecordStore();
	    }
	    catch (Exception e) {
		// On failure the method returns before the list is rebuilt, so the form stays shown with
		// its title changed.
		e.printStackTrace();
		// stay on the form, so that the failure shows
		this.form.setTitle("Not saved");
		return;
	    }

	}
	/**
	 * Bring up the list screen, this will, if a record is added OR if a
	 * record is deleted, refresh anyway.
	 */

	new LoginScreen(this.display);

    }
}
