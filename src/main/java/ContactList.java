/*
 * Keeps a Vector of Contact objects in step with the List widget of a MainScreen, row for row.
 * Every change finds a contact by bare JID (the text before the first '/'), deletes it from both
 * the vector and the widget at the same index, and puts it back through insertContact.
 * insertContact places it before the first existing contact for which isSortedBefore returns true,
 * or at the end. updatePresence also creates contacts the first time a JID appears and restores
 * the widget's selection afterwards. The object is built by MainScreen.showMainMenu, after the
 * List exists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContactList 
    {
    private MainScreen mainScreen;
    /**
     * Kept in the same order as mainScreen.contactList: element i here is the contact shown in
     * row i, which getContact relies on.
     */
    public Vector contacts;

    public ContactList(MainScreen screen)
        {
        mainScreen = screen;
        contacts = new Vector();
        }
    
    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1,
     * including the -1 the widget returns when nothing is selected.
     */
    public final Contact getContact(int index)
        {
        return (Contact) contacts.elementAt(index);
        }

    public final void updatePresence(String contactJid, String alias, String show, String status) 
        {
        String fullJid = contactJid;
        
        if(contactJid.indexOf("/") != -1)
            {
            contactJid = contactJid.substring(0, contactJid.indexOf("/"));
            }        
        
        Contact c = null;
        // The selection is read before the delete and insert below shift rows, and it is restored
        // afterwards only if that row still exists.
        int index = mainScreen.contactList.getSelectedIndex();
        
        for(int i = 0; i < contacts.size(); i++)
            {
            if(((Contact)contacts.elementAt(i)).jid.equals(contactJid))
                {
                c = ((Contact)contacts.elementAt(i));
                
                // Removed from the vector and the widget at the same index so the two stay
                // aligned; insertContact puts it back at its sorted place.
                contacts.removeElement(c);
                mainScreen.contactList.delete(i);
                
                break;
                }
            }
        
        if(c == null)
            {
            // An unknown JID becomes a new contact, so a presence from anyone not yet listed adds
            // a row.
            c = new Contact(mainScreen, mainScreen.display);
            c.jid = contactJid;
            }
        
        if(alias != null)
            {
            c.setNickname(alias);
            }
        
        // Map the show value to the contact's presence code
        if(show != null)
            {
            // Matching is case-insensitive. A show value matching none of these leaves the
            // presence as it was, but the contact is still re-inserted below.
            if(show.toLowerCase().equals("invited"))
                {
                c.setPresence(5, status, fullJid);
                }
            
            if(show.toLowerCase().equals("informationeverybody"))
                {
                c.setPresence(6, status, fullJid);
                }
                        
            if(show.toLowerCase().equals("uninvited"))
                {
                c.setPresence(7, status, fullJid);
                }
            
            if(show.toLowerCase().equals("offline"))
                {
                c.setPresence(0, status, fullJid);
                }
                        
            if(show.toLowerCase().equals("online"))
                {
                c.setPresence(1, status, fullJid);
                }
            
            if(show.toLowerCase().equals("away"))
                {
                c.setPresence(2, status, fullJid);
                }
            
            if(show.toLowerCase().equals("xa"))
                {
                c.setPresence(3, status, fullJid);
                }
            
            if(show.toLowerCase().equals("dnd"))
                {
                c.setPresence(4, status, fullJid);
                }
            }
        
        insertContact(c);
        
        if(index > -1 && mainScreen.contactList.size() > index)
            {
            mainScreen.contactList.setSelectedIndex(index, true);
            }
        }

    /**
     * Linear scan. A contact with unread messages gets the butterfly image, whether it is
     * inserted at its sorted place or appended at the end.
     */
    private void insertContact(Contact c)
        {
        Image icon = c.hasUnread ? Contact.loadImage("/Emoticons/Butterfly.png") : c.getPresenceIcon();
        
        for(int i = 0; i < contacts.size(); i++)
            {
            Contact cur = (Contact) contacts.elementAt(i);
            
            if(cur.isSortedBefore(c, mainScreen.profile))
                {
                contacts.insertElementAt(c, i);
                
                mainScreen.contactList.insert(i, c.getLabel(), icon);
                
                return;
                }
            }
        
        contacts.addElement(c);
        mainScreen.contactList.append(c.getLabel(), icon);
        }

    /**
     * Re-sorts one contact after its state changed. It does nothing if no entry has that bare JID.
     */
    public final void refreshContact(String to)
        {
        if(to.indexOf("/") != -1)
            {
            to = to.substring(0, to.indexOf("/"));
            }
        
        Contact c = null;
        
        for(int i = 0; i < contacts.size(); i++)
            {
            if(((Contact)contacts.elementAt(i)).jid.equals(to))
                {
                c = ((Contact)contacts.elementAt(i));
                
                contacts.removeElement(c);
                mainScreen.contactList.delete(i);
                
                insertContact(c);
                
                break;
                }
            }
        }

    /**
     * A JID that is not in the list is ignored without error.
     */
    public final void removeContact(String to)
        {
        if(to.indexOf("/") != -1)
            {
            to = to.substring(0, to.indexOf("/"));
            }
        
        Contact c = null;
        
        for(int i = 0; i < contacts.size(); i++)
            {
            if(((Contact)contacts.elementAt(i)).jid.equals(to))
                {
                c = ((Contact)contacts.elementAt(i));
                
                contacts.removeElement(c);
                mainScreen.contactList.delete(i);
                
                break;
                }
            }
        }

    /**
     * Blank or whitespace-only messages are dropped before the lookup. Messages from JIDs not in
     * the list are dropped too, because unlike updatePresence no contact is created here.
     */
    public final void receiveMessage(String from, String msg, String messageId)
        {
        if(msg.trim().equals(""))
            {
            return;
            }
        
        if(from.indexOf("/") != -1)
            {
            from = from.substring(0, from.indexOf("/"));
            }
        
        Contact c = null;
        
        for(int i = 0; i < contacts.size(); i++)
            {
            if(((Contact)contacts.elementAt(i)).jid.equals(from))
                {
                c = ((Contact)contacts.elementAt(i));
                
                // Called before re-insertion, so any state addMessage changes is seen by
                // insertContact's ordering and icon choice.
                c.addMessage(msg, true);
                c.lastMessageId = messageId;
                
                contacts.removeElement(c);
                mainScreen.contactList.delete(i);
                
                insertContact(c);
                
                break;
                }
            }
        }
    }
