/*
 * Lets the user change volume and vibrate for the profile held by the main screen, then returns to
 * its contact list. The gauge shows volume divided by 10. Set writes the values into the in-memory
 * profile, and cancel discards them.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class VolumeScreen implements CommandListener {

	private Display display;
	private MainScreen mainScreen;
	private Form volumeForm;
	private Gauge volumeGauge;
	private Command setCommand;
	private Command cancelCommand;
	private ChoiceGroup vibrateGroup;

	public VolumeScreen(Display display, MainScreen mainScreen) {
		this.display = display;
		this.mainScreen = mainScreen;

		this.volumeForm = new Form("Volume Level");
		// Runs 0 to 10; a volume of 70 shows as 7.
		this.volumeGauge = new Gauge("Set volume", true, 10,
				(this.mainScreen.profile.volume / 10));

		String[] yesChoiceArray = { "Yes" };

		this.vibrateGroup = new ChoiceGroup("Vibrate?",
				ChoiceGroup.MULTIPLE, yesChoiceArray, null);
		this.vibrateGroup.setSelectedIndex(0,
				(this.mainScreen.profile.vibrate == 1));

		this.volumeForm.append(this.vibrateGroup);
		this.volumeForm.append(this.volumeGauge);
		this.setCommand = new Command("Set", Command.BACK, 0);
		this.cancelCommand = new Command("Cancel", Command.BACK, 0);
		this.volumeForm.addCommand(this.setCommand);
		this.volumeForm.addCommand(this.cancelCommand);
		this.volumeForm.setCommandListener(this);

		display.setCurrent(this.volumeForm);
	}

	public final void commandAction(Command cmd, Displayable d) {

		/**
		 * Handle set command
		 */
		if (cmd.equals(this.setCommand)) {

			this.mainScreen.profile.vibrate = (this.vibrateGroup
					.isSelected(0)) ? 1 : 0;

			// Gauge 0 becomes volume 1 and any other value n becomes n * 10, for example 4 becomes
			// 40.
			this.mainScreen.profile
					.setVolume((this.volumeGauge.getValue() == 0) ? 1
							: (this.volumeGauge.getValue() * 10));

			this.display.setCurrent(this.mainScreen.contactList);
		} else if (cmd.equals(this.cancelCommand)) {
			// Cancel leaves the profile unchanged and shows the contact list.
			this.display.setCurrent(this.mainScreen.contactList);
		}

	}
}
