/*
 * Single status form shown during sign-in. init stores the display and profile, shows the form and
 * creates the XmppSession bound to this form; openMainScreen then hands that session to a new
 * MainScreen. appendLog puts each new line at the top and removes the bottom item first whenever
 * the form already holds more than six. Close turns autoReconnect off, disconnects and returns to
 * a LoginScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class LogForm implements CommandListener 
    {
    private Command closeCommand = new Command("[Close]", Command.OK, 0);
    private XmppSession connection;
    private static LogForm instance = null;
    private Form logForm = new Form("[Jordan Blake]");
    
    public MainScreen mainScreen;
    public ProfileSettings profile;
    public Display display;
    
    /**
     * Creates the form on the first call. init must run before show, appendLog or Close, because
     * display, profile and connection start as null.
     */
    public static LogForm getInstance()
        {
        if(instance == null)
            {
            instance = new LogForm();
            }

        return instance;
        }
    
    private LogForm() 
        {
        logForm.setCommandListener(this);
        logForm.addCommand(closeCommand);
        }
    
    public final void show()
        {
        display.setCurrent(logForm);
        }
    
    public final void init(final Display display, ProfileSettings profile)
        {
        this.display = display;
        this.profile = profile;
                
        display.setCurrent(logForm);
        
        connection = new XmppSession(this);
        }
    
    public final void openMainScreen() 
        {
        mainScreen = new MainScreen(display, profile);
        mainScreen.connection = connection;
        mainScreen.showMainMenu();
        }
        
    public final void appendLog(String message)
        {
        try
            {
            // Once the session reports finished, further log lines are ignored.
            if(connection.finished)
                {
                return;
                }
            
            if(logForm.size() > 6)
                {
                logForm.delete(logForm.size() - 1);
                }

            StringItem item = new StringItem(null, message);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            logForm.insert(0, item);
            }
        catch(Exception e)
            {
            //couldnt add strings
            }
        }
    
    public final void commandAction(Command c, Displayable s) 
        {
        if(c.equals(closeCommand)) 
            {            
            profile.autoReconnect = 0;
            
            connection.disconnect(false);
            
            new LoginScreen(display);
            }
        }
    }
