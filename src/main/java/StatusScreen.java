/*
 * Builds a settings form that shows the current presence icon and status message, a text field for
 * the message and a five-way presence choice, and shows it as soon as it is constructed. On apply,
 * the edited message and chosen status are written into host.profile, presence is sent through
 * host.connection, and the contact list is shown again. Cancel returns to the contact list without
 * saving. Any '%' in the message becomes a space, except that the extended-away choice stores the
 * trimmed raw text with a trailing '%'.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

 // screen for editing the status message and the presence status
 public final class StatusScreen implements CommandListener {  
    private MainScreen host;
    private Display display;
    private Form form;
    
    private Command applyCommand;
    private Command cancelCommand;
    private ChoiceGroup statusGroup;
    private TextField messageField;
    private MessageItem messageItem;
    
    public StatusScreen(MainScreen host, Display display) {
    
        this.host = host;
        this.display = display;
        this.form = new Form("Settings:");
                
        messageItem=new MessageItem(display);
        // The message item is laid out to the contact list's width.
        messageItem.contentWidth=host.contactList.getWidth();
        messageItem.appendImage(Contact.iconForPresence(host.profile.onlineStatus));
        messageItem.appendText(host.profile.getStatusMessage().equals("")?" <No message set, eff em ex I Tea, http://wap.example>":" "+host.profile.getStatusMessage().replace('%',' ').trim()); 
        messageItem.lock();
        
        form.append(messageItem);
        
        // The field holds at most 255 characters and starts with the same cleaned message the item
        // shows.
        messageField = new TextField("Message 4 d day: ", host.profile.getStatusMessage().replace('%',' ').trim(), 255, TextField.ANY);
        form.append(messageField);
        
        statusGroup = new ChoiceGroup("Select Status: ", Choice.EXCLUSIVE);
        statusGroup.append(" Offline", Contact.offlineIcon);
        statusGroup.append(" Online", Contact.onlineIcon);
        statusGroup.append(" Away", Contact.awayIcon);
        statusGroup.append(" Ext. Away", Contact.extAwayIcon);
        statusGroup.append(" Busy", Contact.dndIcon);
        // In an EXCLUSIVE group a call passing false is ignored, so only the call whose comparison
        // is true changes the selection; a status of 0 or 1 selects index 1 (Online).
        statusGroup.setSelectedIndex(1,host.profile.onlineStatus==0); 
        statusGroup.setSelectedIndex(1,host.profile.onlineStatus==1); 
        statusGroup.setSelectedIndex(2,host.profile.onlineStatus==2); 
        statusGroup.setSelectedIndex(3,host.profile.onlineStatus==3); 
        statusGroup.setSelectedIndex(4,host.profile.onlineStatus==4); 
       form.append(statusGroup);
        
      
       applyCommand = new Command("[Apply]", Command.BACK, 0);
       cancelCommand = new Command("Cancel", Command.OK, 1);
       form.addCommand(applyCommand);
       form.addCommand(cancelCommand);
       form.setCommandListener(this);
       // The form is shown right away, so callers need no separate show step.
       display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
            
        if (command.equals(applyCommand) ) {
           //save the changes
            host.profile.statusMessage=!messageField.getString().equals("")?messageField.getString().replace('%',' ').trim():"http://wap.example";
            // Busy stores 4, Ext. Away stores 3, Away stores 2, and both Offline and Online store
            // 1.
            if (statusGroup.getSelectedIndex()==4) host.profile.onlineStatus=4; else   
                if (statusGroup.getSelectedIndex()==3) {
                      // a trailing '%' marks the message of the extended away status
                      host.profile.statusMessage=messageField.getString().trim()+"%";   
                      host.profile.onlineStatus=3;
                } else if(statusGroup.getSelectedIndex()==2) 
                    host.profile.onlineStatus=2;
                else if(statusGroup.getSelectedIndex()==1||statusGroup.getSelectedIndex()==0) 
                    host.profile.onlineStatus=1;
                
                
               

            // Presence is sent only after the profile fields are updated, so it carries the new
            // values.
            host.connection.sendPresence();
            display.setCurrent(host.contactList);
            
        } else if (command.equals(cancelCommand) ) {
           // Cancel leaves the profile unchanged and discards the edits.
           display.setCurrent(host.contactList);
        }
    }
}
