/*
 * Form for renaming a contact. Save sends a roster set with the new name, relabels the row and
 * returns to the contact list; Cancel returns without sending.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The constructor does all the setup and puts the form on screen, so creating the object is enough
 * to open it. commandAction relies on the contact given at construction: Save writes through the
 * XmppSession passed in and relabels through mainScreen.contacts, and every command ends on the
 * contact list.
 */
public final class RenameScreen implements CommandListener 
    {
    private Display display;
    private MainScreen mainScreen;
    private XmppSession connection;
    private Contact contact;
    private Form form = new Form("Rename");
    private TextField nameField;
    private Command saveCommand = new Command("Save", Command.OK, 0);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 0);
    
    public RenameScreen(Display display, MainScreen mainScreen, XmppSession connection, Contact contact) 
        {
        this.display = display;
        this.mainScreen = mainScreen;
        this.connection = connection;
        this.contact = contact;
        
        // Prefilled with getName, so a contact without a nickname starts from the local part of
        // its jid; at most 50 characters.
        nameField = new TextField("Name", contact.getName(), 50, TextField.ANY);
        form.append(nameField);
        form.addCommand(saveCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        
        display.setCurrent(form);
        }
    
    public final void commandAction(Command c, Displayable d) 
        {
        if(c.equals(saveCommand)) 
            {
            // The jid and the new name are both escaped, so "Bobby & Co" goes out as "Bobby &amp;
            // Co".
            connection.sendXml("<iq type=\"set\"><query xmlns=\"jabber:iq:roster\"><item jid=\"" + MainScreen.escapeXml(contact.jid) + "\" name=\"" + MainScreen.escapeXml(nameField.getString()) + "\"/></query></iq>");
            
            // The row is found by jid, and null is passed for the other two arguments.
            mainScreen.contacts.updatePresence(contact.jid, nameField.getString(), null, null);
            }
        
        display.setCurrent(mainScreen.contactList);
        }
    }
