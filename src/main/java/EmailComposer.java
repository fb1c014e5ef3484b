/*
 * List of the unread mail threads that XmppSession reads from the mailbox, the newest at the top.
 * The "email" command shows it, and it comes up by itself when new mail arrives; Back returns to
 * the contact list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class EmailComposer implements CommandListener 
    {
    private Display display;
    private MainScreen mainScreen;
    private List mailList = new List("Unread mail", List.IMPLICIT);
    private Command backCommand = new Command("Back", Command.BACK, 0);
    
    public EmailComposer(Display display, MainScreen mainScreen) 
        {
        this.display = display;
        this.mainScreen = mainScreen;
        mailList.addCommand(backCommand);
        mailList.setCommandListener(this);
        }
    
    /**
     * XmppSession adds the threads oldest first, so each new one goes to the top.
     */
    public final void addMail(String sender, String subject, String snippet)
        {
        mailList.insert(0, sender + ": " + subject + " - " + snippet, null);
        }
    
    public final void show()
        {
        display.setCurrent(mailList);
        }
    
    public final void showMails()
        {
        show();
        }
    
    public final void commandAction(Command c, Displayable d) 
        {
        if(c.equals(backCommand)) 
            {
            display.setCurrent(mainScreen.contactList);
            }
        }
    }
