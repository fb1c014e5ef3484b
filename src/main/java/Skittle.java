/*
 * MIDlet entry point: the constructor gets this MIDlet's Display, opens a LoginScreen on it and
 * then stores itself in the static instance field. The lifecycle and command callbacks do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Skittle extends MIDlet implements CommandListener
    {
    public static Skittle instance;
    
    public Skittle() 
        {
        Display d = Display.getDisplay(this);
        new LoginScreen(d, true);
        // instance is set only after the LoginScreen constructor returns, so code run inside that
        // constructor still sees the previous value.
        instance = this;
        }
    
    public void startApp() throws MIDletStateChangeException 
        {
        }
    

    public void pauseApp() 
        {
        }
    

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
        {
        }
    

	public void commandAction(Command command, Displayable displayable) 
        {
        }
    }
