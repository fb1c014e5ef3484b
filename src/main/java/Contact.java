/*
 * One row of the contact list: the contact's bare JID, name, presence code and status text, and
 * its conversation. The conversation is a Form of MessageItems with a text field; Send delivers
 * the text through the MainScreen's connection, to the contact or, from the "Msg Everyone" row,
 * to every contact in XmppSession.onlineContacts. Presence codes: 0 offline, 1 online, 2 away,
 * 3 ext. away, 4 busy, 5 invited, 6 information / everybody, 7 refused.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Holds one contact's state and turns it into what the list shows. setPresence records the code,
 * status and full JID; getName and getLabel build the row text, getPresenceIcon picks its image,
 * and isSortedBefore orders two rows. Incoming and outgoing text both pass through addMessage,
 * which adds a locked MessageItem above the text field and sets hasUnread for incoming text;
 * markRead clears that flag and shows the form. The constructor builds the form, field and
 * commands once, and this object is the form's only command listener.
 */
public final class Contact implements CommandListener 
    {
    public static Image offlineIcon = loadImage("/Icons/Offline.png");
    public static Image onlineIcon = loadImage("/Icons/Online.png");
    public static Image awayIcon = loadImage("/Icons/Away.png");
    public static Image extAwayIcon = loadImage("/Icons/ExtAway.png");
    public static Image dndIcon = loadImage("/Icons/Busy.png");
    private static Image invitedIcon = loadImage("/Icons/Invited.png");
    private static Image informationIcon = loadImage("/Icons/Information.png");
    private static Image refusedIcon = loadImage("/Icons/Refused.png");
    
    /**
     * Sort rank of each presence code: information, online, away, ext. away, busy, invited,
     * refused, offline.
     */
    private static final int[] RANKS = { 7, 1, 2, 3, 4, 5, 0, 6 };
    
    /**
     * The bare address; the row is found by it, and commandAction compares it with the broadcast
     * row's fixed jid to choose between one recipient and all.
     */
    public String jid = "";
    public boolean hasUnread = false;
    public String lastMessageId = "";
    
    private String name = "";
    private int presence = 0;
    private String status = "";
    /**
     * Null until a presence supplies one; sending then falls back to the bare jid.
     */
    private String fullJid = null;
    private MainScreen mainScreen;
    private Display display;
    private Form form = new Form("");
    /**
     * Holds at most 1000 characters of any kind.
     */
    private TextField messageField = new TextField("", "", 1000, TextField.ANY);
    private Command sendCommand = new Command("Send", Command.OK, 0);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    
    public Contact(MainScreen screen, Display display)
        {
        this.mainScreen = screen;
        this.display = display;
        form.append(messageField);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        }
    
    /**
     * Returns null instead of throwing, so a missing icon leaves its static field null rather than
     * stopping class loading.
     */
    public static Image loadImage(String path)
        {
        try
            {
            return Image.createImage(path);
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }
        
        return null;
        }
    
    /**
     * Only codes 0 to 4 have an entry; any other code falls outside the array, which is why
     * getPresenceIcon handles 5, 6 and 7 before calling this.
     */
    public static Image iconForPresence(int code)
        {
        Image[] icons = { offlineIcon, onlineIcon, awayIcon, extAwayIcon, dndIcon };
        
        return icons[code];
        }
    
    public final Image getPresenceIcon()
        {
        if(presence == 5) return invitedIcon;
        if(presence == 6) return informationIcon;
        if(presence == 7) return refusedIcon;
        
        return iconForPresence(presence);
        }
    
    public final void setNickname(String nickname)
        {
        name = nickname;
        }
    
    /**
     * The name shown: the nickname, or the local part of the jid while there is none.
     */
    public final String getName()
        {
        // Example: no nickname and jid "name@host" give "name"; a jid without '@' and no nickname
        // gives the empty name.
        return !name.equals("") || jid.indexOf("@") == -1 ? name : jid.substring(0, jid.indexOf("@"));
        }
    
    public final void setPresence(int code, String status, String fullJid)
        {
        // The sound plays only on a change from a non-zero code to 0; because presence starts at
        // 0, a contact first reported offline stays silent.
        if(code == 0 && presence != 0)
            {
            mainScreen.playOfflineSound();
            }
        
        this.presence = code;
        // A null status is stored as "", so getLabel can test it with equals.
        this.status = status == null ? "" : status;
        this.fullJid = fullJid;
        }
    
    public final String getLabel()
        {
        return status.equals("") ? getName() : getName() + " - " + status;
        }
    
    /**
     * True when other belongs above this contact: unread first, then by presence rank when the
     * profile sorts by status (contactsSort 0), then by name without case.
     */
    public final boolean isSortedBefore(Contact other, ProfileSettings profile)
        {
        if(other.hasUnread != hasUnread)
            {
            return other.hasUnread;
            }
        
        // Example with status sort: online (rank 1) against away (rank 2) puts the online contact
        // above; equal ranks fall through to the name test.
        if(profile.contactsSort == 0 && RANKS[other.presence] != RANKS[presence])
            {
            return RANKS[other.presence] < RANKS[presence];
            }
        
        // Both names are lowercased, so "Bob" goes above "information" although 'B' and 'I' differ
        // in case.
        return other.getName().toLowerCase().compareTo(getName().toLowerCase()) < 0;
        }
    
    public final void addMessage(String message, boolean incoming)
        {
        MessageItem item = new MessageItem(display);
        // The item wraps its text to the contact list's width.
        item.contentWidth = mainScreen.contactList.getWidth();
        item.appendColored(incoming ? getName() + ": " : "Me: ", incoming ? mainScreen.profile.linkColor : mainScreen.profile.inputColor);
        item.appendText(message);
        item.lock();
        // Inserting at size() - 1 keeps the text field last, below every message.
        form.insert(form.size() - 1, item);
        
        if(incoming)
            {
            hasUnread = true;
            mainScreen.playNewMessageSound();
            
            // Vibrates for one second only when the profile's vibrate setting is 1.
            if(mainScreen.profile.vibrate == 1)
                {
                display.vibrate(1000);
                }
            }
        }
    
    public final void markRead()
        {
        hasUnread = false;
        // The title is taken from getName each time the form opens, so a rename shows on the next
        // opening.
        form.setTitle(getName());
        display.setCurrent(form);
        }
    
    public final void commandAction(Command c, Displayable d)
        {
        // With an empty field, Send does nothing.
        if(c.equals(sendCommand) && !messageField.getString().equals(""))
            {
            String text = messageField.getString();
            
            // The broadcast row sends one message per entry in onlineContacts, but the echo below
            // is still added only once.
            if(jid.equals("user@gmail.com"))
                {
                for(int i = 0; i < XmppSession.onlineContacts.size(); i++)
                    {
                    sendMessage((String) XmppSession.onlineContacts.elementAt(i), text);
                    }
                }
            else
                {
                // Prefers the full JID from the last presence, so the reply reaches that resource;
                // before any presence it goes to the bare jid.
                sendMessage(fullJid == null ? jid : fullJid, text);
                }
            
            addMessage(text, false);
            messageField.setString("");
            }
        else if(c.equals(backCommand))
            {
            display.setCurrent(mainScreen.contactList);
            }
        }
    
    private void sendMessage(String to, String text)
        {
        // Recipient and body are both escaped, so text such as "<thanks>" arrives exactly as
        // typed.
        mainScreen.connection.sendXml("<message to=\"" + MainScreen.escapeXml(to) + "\" type=\"chat\"><body>" + MainScreen.escapeXml(text) + "</body></message>");
        }
    }
