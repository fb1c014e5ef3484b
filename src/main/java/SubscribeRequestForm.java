/*
 * Asks whether to accept a subscription request. Accept sends subscribed and subscribes back from
 * the user's own JID, as XmppSession does when invites are accepted at once; Deny sends
 * unsubscribed. Both return to the screen that was showing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SubscribeRequestForm implements CommandListener 
    {
    private Display display;
    private XmppSession connection;
    private Displayable previous;
    private String from;
    private String ownJid;
    private Form form = new Form("Invite");
    private Command acceptCommand = new Command("Accept", Command.OK, 0);
    private Command denyCommand = new Command("Deny", Command.BACK, 0);
    
    public SubscribeRequestForm(Display display, XmppSession connection, Displayable previous, String from, String ownJid) 
        {
        this.display = display;
        this.connection = connection;
        this.previous = previous;
        this.from = from;
        this.ownJid = ownJid;
        
        form.append(from + " wants to add you to their contacts.");
        form.addCommand(acceptCommand);
        form.addCommand(denyCommand);
        form.setCommandListener(this);
        
        display.setCurrent(form);
        }
    
    public final void commandAction(Command c, Displayable d) 
        {
        if(c.equals(acceptCommand)) 
            {
            connection.sendXml("<presence to=\"" + from + "\" type=\"subscribed\"/>" +
                    "<presence from=\"" + ownJid + "\" to=\"" + from + "\" type=\"subscribe\"/>");
            }
        else
            {
            connection.sendXml("<presence to=\"" + from + "\" type=\"unsubscribed\"/>");
            }
        
        display.setCurrent(previous);
        }
    }
