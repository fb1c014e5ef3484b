/*
 * Holds one user profile's settings and converts them to and from a byte array using
 * DataOutputStream and DataInputStream. toBytes writes four UTF strings and then eight ints in a
 * fixed order, and pads with zero ints. fromBytes reads the same order and ignores the padding. On
 * any exception toBytes returns an empty array, and fromBytes returns false with the fields read
 * so far already updated.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ProfileSettings 
    {
    public int bgColor = 39270;
    
    public int textColor = 13382655;
    
    public int linkColor = 13369395;
    
    public int inputColor = 26316;
    
    public int borderColor = 13408563;

    public int highlightColor = 39321;

    public int shadowColor = 6710784;
    
    public int dividerColor = 6710835;
    
    public String profileName = "ProfileName";
    
    public String jid = "@gmail.com";
    
    public String password = "";
    
    public String statusMessage = "http://profiles.example";
    
    public int acceptInvites = 0;
    
    public int autoLogin = 0;
    
    public int contactsSort = 0;

    public int onlineStatus = 0;
    
    public int vibrate = 1;
    
    /**
     * Neither written by toBytes nor read by fromBytes.
     */
    public int recordId = 0;
    
    public int autoReconnect = 1;
    
    /**
     * Passed to VolumeControl.setLevel, which takes a level from 0 to 100.
     */
    public int volume = 50;
    
    public int censorSmileys = 0;
    
    public final byte[] toBytes()
        {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        DataOutputStream dos = new DataOutputStream(baos);
        
        try
            {
            dos.writeUTF(profileName);
            
            dos.writeUTF(jid);
            
            dos.writeUTF(password);
        
            dos.writeUTF(statusMessage);
            
            dos.writeInt(acceptInvites);
            dos.writeInt(autoLogin);
            dos.writeInt(contactsSort);
            dos.writeInt(onlineStatus);
            dos.writeInt(vibrate);
        
            // autoReconnect, censorSmileys and volume are written in this order, which fromBytes
            // mirrors; changing one side alone shifts every later field.
            dos.writeInt(autoReconnect);        
        
            dos.writeInt(censorSmileys);        
            
            dos.writeInt(volume);
            
            dos.flush();
            
            // a starts at the current size and rises by one per zero int, while each int adds four
            // bytes. With 100 bytes written so far, 155 ints (620 bytes) follow, for 720 in all.
            for(int a = baos.size(); a < 255; a++)
                {
                dos.writeInt(0);
                }
            
            dos.close();
        
            return baos.toByteArray();
            }
        catch(Exception e) 
            {
            e.printStackTrace();
            }
        
        return new byte[0];
        }
    
    public final boolean fromBytes(byte[] content)
        {
        try
            {
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            
            DataInputStream dis = new DataInputStream(bais);
            
            // Fields are assigned as they are read, so a truncated array leaves the earlier fields
            // updated and the later ones unchanged before false is returned.
            profileName = dis.readUTF();
            
            jid = dis.readUTF();
            
            password = dis.readUTF();
        
            statusMessage = dis.readUTF();
            
            acceptInvites = dis.readInt();
            autoLogin = dis.readInt();
            contactsSort = dis.readInt();
            onlineStatus = dis.readInt();
            vibrate = dis.readInt();

            autoReconnect = dis.readInt();

            censorSmileys = dis.readInt();
            
            int vol = dis.readInt();
            // Goes through setVolume, so a stored 0 loads as 100.
            setVolume(vol);
            
            dis.close();
        
            return true;
            }
        catch(Exception e) 
            {
            e.printStackTrace();
            }
        
        return false;
        }
    
    public final String getStatusMessage()
        {
        if(statusMessage == null)
            {
            return "";
            }
        
        return statusMessage;
        }
    
    /**
     * Zero is treated as unset and becomes 100; every other value, including a negative one, is
     * kept as given.
     */
    public final void setVolume(int level)
        {
        if(level == 0)
            {
            level = 100;
            }
        
        volume = level;
        }
    }
