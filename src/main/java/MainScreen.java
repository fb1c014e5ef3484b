/*
 * Main contact-list screen. It owns the List widget, the commands on it and the ContactList model
 * that fills it, and it turns menu commands into XMPP stanzas sent over connection or into other
 * screens. The constructor only stores the display and profile and builds an empty list.
 * showMainMenu must be called next: it shows the list, adds the commands, registers the listener
 * and creates contacts and emailComposer, which commandAction and ContactList both need.
 * connection is assigned by the caller before any command can fire, and three lazily created MIDI
 * players give sound cues at the profile's volume.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MainScreen implements CommandListener 
	{
	private Command logOffCommand;
    private Command deleteCommand;
    private Command addCommand;
    private Command statusCommand;
    private Command emailCommand;
    private Command renameCommand;
    private Command volumeCommand;
    /**
     * Assigned from outside (LogForm.openMainScreen sets it right after construction). Every send
     * and disconnect goes through it.
     */
    public XmppSession connection;
    public ContactList contacts;
    public Display display;
    /**
     * Replaced by profile.jid in the constructor, then used as the from attribute of the roster
     * removal iq.
     */
    public String username = "";
    public String lastMailTime = "";
    public String lastMailTid = "";
    /**
     * Row i shows contacts.getContact(i); ContactList keeps the two aligned.
     */
    public List contactList;
    public EmailComposer emailComposer;
    public ProfileSettings profile;
    
    /**
     * Each player is created on first use and reused for later cues of the same kind.
     */
    public Player newMessagePlayer = null;
    public Player offlinePlayer = null;
    public Player invitePlayer = null; 
    
    /**
     * Creates the player from a bundled MIDI resource on the first call. Unless the player is
     * already playing, it realizes it, sets every VolumeControl to profile.volume and starts it,
     * so a cue that arrives while the previous one is still playing is skipped. Any failure is
     * printed and swallowed, so a sound problem never reaches the caller.
     */
    public final void playInviteSound()
        {
        try
            {
            if(invitePlayer == null)
                {
                invitePlayer = Manager.createPlayer(getClass().getResourceAsStream("/Menus/NewInvite.mid"), "audio/midi");
                }

            if(invitePlayer.getState() != Player.STARTED)
                {
                // realize comes first because Controllable.getControls throws
                // IllegalStateException on an unrealized player.
                invitePlayer.realize();

                Control[] c = ((Controllable)invitePlayer).getControls();

                for(int i=0;i<c.length;i++)
                    {
                    if(c[i] instanceof VolumeControl)
                        {
                        // Each control gets its own try, so a control that rejects setLevel does
                        // not stop playback from starting.
                        try
                            {
                            if(((VolumeControl)c[i]).getLevel()!=profile.volume)
                                {
                                ((VolumeControl)c[i]).setLevel(profile.volume);
                                }
                            }
                            catch(Exception e) 
                                {
                                e.printStackTrace();
                                }
                        }
                    }
                invitePlayer.start();
                }
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * Same sequence as playInviteSound, using the new-message resource and its own player.
     */
    public final void playNewMessageSound()
        {
        try
            {
            if(newMessagePlayer == null)
                {
                newMessagePlayer = Manager.createPlayer(getClass().getResourceAsStream("/Menus/NewMessage.mid"), "audio/midi");
                }

            if(newMessagePlayer.getState() != Player.STARTED)
                {
                newMessagePlayer.realize();

                Control[] c = ((Controllable)newMessagePlayer).getControls();

                for(int i=0;i<c.length;i++)
                    {
                    if(c[i] instanceof VolumeControl)
                        {
                        try
                            {
                            if(((VolumeControl)c[i]).getLevel()!=profile.volume)
                                {
                                ((VolumeControl)c[i]).setLevel(profile.volume);
                                }
                            }
                            catch(Exception e) 
                                {
                                e.printStackTrace();
                                }
                        }
                    }
                newMessagePlayer.start();
                }
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * Same sequence as playInviteSound, using the offline resource and its own player.
     */
    public final void playOfflineSound()
        {
        try
            {
            if(offlinePlayer == null)
                {
                offlinePlayer = Manager.createPlayer(getClass().getResourceAsStream("/Menus/Offline.mid"), "audio/midi");
                }

            if(offlinePlayer.getState() != Player.STARTED)
                {
                offlinePlayer.realize();

                Control[] c = ((Controllable)offlinePlayer).getControls();

                for(int i=0;i<c.length;i++)
                    {
                    if(c[i] instanceof VolumeControl)
                        {
                        try
                            {
                            if(((VolumeControl)c[i]).getLevel()!=profile.volume)
                                {
                                ((VolumeControl)c[i]).setLevel(profile.volume);
                                }
                            }
                            catch(Exception e) 
                                {
                                e.printStackTrace();
                                }
                        }
                    }
                offlinePlayer.start();
                }
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }
        }    
        
    
    /**
     * Only sets up state: the list is not shown and contacts stays null until showMainMenu runs.
     */
    public MainScreen(final Display display, ProfileSettings profile)
        {
        this.display = display;
        this.profile = profile;
        username = profile.jid;
        contactList = new List("", List.IMPLICIT);
        }
    
    public final void showMainMenu()
        {
        display.setCurrent(contactList);
        // All commands share type BACK, so the device orders them by priority number, from Status
        // at 0 through Volume at 6.
        logOffCommand = new Command("Log off", Command.BACK, 1);
        contactList.addCommand(logOffCommand);
        
        deleteCommand = new Command("Delete", Command.BACK, 5);
        contactList.addCommand(deleteCommand);
        
        addCommand = new Command("Add New", Command.BACK, 3);
        contactList.addCommand(addCommand);
                
        statusCommand = new Command("Status", Command.BACK, 0);
        contactList.addCommand(statusCommand);
        
        emailCommand = new Command("email", Command.BACK, 2);
        contactList.addCommand(emailCommand);
        
        renameCommand = new Command("Rename", Command.BACK, 4);
        contactList.addCommand(renameCommand);
        
        volumeCommand = new Command("Volume", Command.BACK, 6);
        contactList.addCommand(volumeCommand);
        
        emailComposer = new EmailComposer(display, this);
        
        contactList.setCommandListener(this);
        
        contacts = new ContactList(this);
        }
    
    /**
     * Commands are compared with the fields set in showMainMenu. Anything else, including the
     * List's SELECT_COMMAND fired by pressing select on a row of this IMPLICIT list, falls to the
     * last branch.
     */
    public final void commandAction(Command command, Displayable d) 
        {
        if(command.equals(logOffCommand)) 
            {
            // Disconnects first, then replaces this screen with a fresh LoginScreen.
            connection.disconnect(false);
            
            new LoginScreen(display);
            }
        else if(command.equals(deleteCommand) && contactList.size() > 0 &&
                !contacts.getContact(contactList.getSelectedIndex()).jid.toLowerCase().equals("newsdesk@messenger.example") &&
                !contacts.getContact(contactList.getSelectedIndex()).jid.toLowerCase().equals("user@gmail.com"))
            {
            // Deletion needs a non-empty list and refuses two fixed JIDs, compared
            // case-insensitively. It sends an unsubscribe presence, then a roster set with
            // subscription remove, then drops the local row. The selected index is read again at
            // each step.
            connection.sendXml("<presence to=\"" + escapeXml(contacts.getContact(contactList.getSelectedIndex()).jid) + "\" type=\"unsubscribe\"/>");
                      
            connection.sendXml("<iq from=\"" + escapeXml(username) + "\" type=\"set\">" +
                                    "<query xmlns=\"jabber:iq:roster\">" + 
                                         "<item jid=\"" + escapeXml(contacts.getContact(contactList.getSelectedIndex()).jid) + "\" " +
                                                                  "subscription=\"remove\">" + 
                                         "</item>" + 
                                     "</query>" + 
                                "</iq>");
            
            // Local removal comes last because each earlier line still reads the contact at the
            // selected index.
            contacts.removeContact(contacts.getContact(contactList.getSelectedIndex()).jid);
            }
        else if(command.equals(renameCommand) && contactList.size() > 0)
            {
            new RenameScreen(display, this, connection, contacts.getContact(contactList.getSelectedIndex()));            
            }
        else if(command.equals(addCommand))
            {
            // Passes the current displayable so the form can return to this list when it closes.
            new AddContactForm(display, display.getCurrent(), connection);
            }
        else if(command.equals(statusCommand))
            {
            new StatusScreen(this, display);
            }
        else if(command.equals(emailCommand))
            {
            emailComposer.show();
            }        
        else if(command.equals(volumeCommand))
            {
            new VolumeScreen(display, this);
            }            
        else
            {
            // Select on a row marks that contact read and re-sorts it, so refreshContact may move
            // it to a different row.
            if(contactList.size() > 0)
                {
                contacts.getContact(contactList.getSelectedIndex()).markRead();
                
                contacts.refreshContact(contacts.getContact(contactList.getSelectedIndex()).jid);
                }
            }
        }

    /**
     * Replaces the five XML special characters with entities so a value stays inside its quoted
     * attribute; e.g. a"b becomes a&quot;b. Every other character is copied unchanged.
     */
    static String escapeXml(String s)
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

    /**
     * Fixed display strings shared through a public static array; most entries begin with a '#'
     * character.
     */
    public static String[] tips = 
        {
        "#Reveal NO personal information about family n friends to strangers, including info which could identify you offline.",                        
        "#Meeting contacts in person means: Always tell family & friends where you are going and who you're meeting.",
        "#Phone numbers, residential addresses and real names are secrets.",
        "#Meet contacts in public places and take a friend with you.",
        "#Do not invite contacts home or go to their home.",
        "DO NOT meet offline with contacts",
        "#Beware: Paedophiles are everywhere trying to gain your trust.",
        "#Contacts may not be who they say they are!",
        "#Logon to gmail.com and view all your conversations with all your contacts.",                        
        "#Unlike other services, Skittle will never be offline for maintenance or upgrades, EVER!.",                        
        "#Unlike other services, Skittle allows logs for all previous chats.",
        "#Brilliant idea of yours not implemented in Skittle? send info a message.",                        
        "#Unlike other services, Skittle allows you enter a password, not an insecure pin number.",                        
        "#Unlike other services, Skittle allows for multiple profiles all saved onto your phone.",
        "#Unlike other services, Skittle is both an Instant Messenger and email client.",
        "#Email notifications on Skittle disappear when they are read at gmail.com.",                        
        "#To allow for swear/cuss words, disable smileys in your profile.",
        "#Unlike other services, Skittle allows you to send Arabic, Urdu, Russain and many other lanuages.",
		"#With Skittle you can add contacts from gmail and any jabber including em ex i tea.",
        "#Unlike other services, Skittle allows for FREE group messages.",                        
		"#Unlike other services, Skittle is never offline.",                        
		"#Need an invite, send a request to help@chatapp.example, its FREE!.",                        
        "#To invite someone logon to gmail.com using your account, then under invite enter their email address.",                        
        "#Another shout to Alex, Sam, Robin, J.D, Kit Kit, Lenny Lo, Max Mo, and Sunny.",                        
        "#Another shout to my pets Pinky, Buzz, Marwa, Baxsel, Hawk, Fridge, Whoito, Peacock, and Weeble.",
        "#Another shout to my pets Blanket, Noddy, Elmo, Hedgewic, Tracker, Dusty, and Tiny.",
        "#Messages containing ~ as the last character will not send. Simply remove the ~ and try again.",
        "#Another shout to my pets Grapejuice, E.R, Shrimp, Shadow, Jazmine, Kayla, Montoya, and Twinkle.",
		"#Another shout to Priya [ideas], Tomas [ideas], Lee [jargon], Jo Jo [ideas], TestBuddy [beta testing]"		                                        
        };
    }
