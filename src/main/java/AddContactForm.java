/*
 * Form for subscribing to new contacts. It holds an address field and a number field, each with an
 * alias field. On Add it sends a subscribe presence for each value that passes its length check
 * through the given XmppSession and then returns to the previous screen; Cancel returns without
 * sending.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AddContactForm implements CommandListener 
    {
    private TextField addressField, aliasField, mxitNumberField, mxitAliasField;
    private Display display;
    private Form form;
    private Command addCommand;
    private Command cancelCommand;
    private Displayable previous;
    private MainScreen mainScreen;
    private XmppSession connection;
    
    public AddContactForm(Display display, Displayable previous, XmppSession connection) 
        {
        this.display = display;
        this.previous = previous;
        this.mainScreen = mainScreen;
        this.connection = connection;
        
        addCommand = new Command("[Add]", Command.OK, 0);
        cancelCommand = new Command("[Cancel]", Command.CANCEL, 0);
        form = new Form("Add New");
        form.addCommand(cancelCommand);
        form.addCommand(addCommand);
        form.setCommandListener(this);
                        
        aliasField = new TextField("Alias", "", 50, TextField.NON_PREDICTIVE);
        form.append(aliasField);
        
        // Prefilled with "@.co", four characters, so the length check in commandAction rejects the
        // untouched default.
        addressField = new TextField("Enter Contact's Email/Jabber Below: [eg. user@gmail.com]", "@.co", 50, TextField.ANY);
        form.append(addressField);
        
        mxitAliasField = new TextField("Alias", "", 50, TextField.NON_PREDICTIVE);
        form.append(mxitAliasField);
        
        // Prefilled with "27" and limited to 11 digits. Only more than 8 digits are sent; e.g. 27
        // plus nine digits is 11 and passes.
        mxitNumberField = new TextField("EM eX itea number where prefix 0 is replaced with 27", "27", 11, TextField.NUMERIC);
        form.append(mxitNumberField);
        
        display.setCurrent(form);
        }

    public final void commandAction(Command c, Displayable d) 
        {
        if(c.equals(cancelCommand)) 
            {
            display.setCurrent(previous);
            return;
            }
        else if(c.equals(addCommand)) 
            {
            // The two checks are independent, so one Add can send two subscriptions, one or none.
            if(addressField.getString().length() > 4)
                {
                connection.sendXml("<presence to=\"" + escapeXml(addressField.getString()) + "\" type=\"subscribe\"/>");
                }
            
            if(mxitNumberField.getString().length() > 8)
                {
                // The number becomes the local part of a JID by appending a fixed domain after
                // escaping.
                connection.sendXml("<presence to=\"" + escapeXml(mxitNumberField.getString()) + "@mxit.co.za" + "\" type=\"subscribe\"/>");
                }
            }
        
        // Reached after Add whether or not anything was sent.
        display.setCurrent(previous);        
        }

    /**
     * Same escaping as MainScreen.escapeXml: the five XML special characters become entities and
     * everything else is copied.
     */
    private static String escapeXml(String s)
        {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
            {
            char ch = s.charAt(i);
            if(ch == '&') sb.append("&amp;");
            else if(ch == '<') sb.append("&lt;");
            else if(ch == '>') sb.append("&gt;");
            else if(ch == '"') sb.append("&quot;");
            else if(ch == '\'') sb.append("&apos;");
            else sb.append(ch);
            }
        return sb.toString();
        }
    }
