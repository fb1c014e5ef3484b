/*
 * One XML element read from the XMPP stream: its name, attributes, text and child elements.
 * parse reads one byte at a time and stops at the element's last '>', so each stanza can be read
 * by a new object from the same stream. A missing child or attribute reads as empty, never null.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlStanza 
    {
    private String name = "";
    private String text = "";
    private Hashtable attributes = new Hashtable();
    
    public Vector children = new Vector();
    
    /**
     * Reads the next whole element from the stream. tag is the start tag already read (without its
     * angle brackets), or "" to read it from the stream first, skipping the XML declaration, the
     * stream header and whitespace. Throws at the end of the stream or on </stream:stream>.
     */
    public final void parse(String tag, InputStream in) throws Exception
        {
        while(tag.equals(""))
            {
            skipTo('<', in, null);
            
            tag = readTag(in);
            
            if(tag.startsWith("/stream:stream"))
                {
                throw new Exception("Stream closed");
                }
            
            if(tag.startsWith("?") || tag.startsWith("!") || tag.startsWith("/") || tag.startsWith("stream:stream"))
                {
                tag = "";
                }
            }
        
        boolean closed = tag.endsWith("/");
        
        if(closed)
            {
            tag = tag.substring(0, tag.length() - 1);
            }
        
        parseStartTag(tag.trim());
        
        if(closed)
            {
            return;
            }
        
        StringBuffer content = new StringBuffer();
        
        while(true)
            {
            skipTo('<', in, content);
            
            String next = readTag(in);
            
            if(next.startsWith("/"))
                {
                break;
                }
            
            if(next.startsWith("!") || next.startsWith("?"))
                {
                continue;
                }
            
            XmlStanza child = new XmlStanza();
            child.parse(next, in);
            children.addElement(child);
            }
        
        text = unescape(content.toString());
        }
    
    /**
     * Reads UTF-8 text up to the given character, which is consumed; the text goes to out unless
     * it is null.
     */
    private static void skipTo(char end, InputStream in, StringBuffer out) throws Exception
        {
        while(true)
            {
            int c = readChar(in);
            
            if(c == end)
                {
                return;
                }
            
            if(out != null)
                {
                out.append((char) c);
                }
            }
        }
    
    /**
     * Reads a tag's content up to its closing '>', which may stand inside a quoted value.
     */
    private static String readTag(InputStream in) throws Exception
        {
        StringBuffer sb = new StringBuffer();
        char quote = 0;
        
        while(true)
            {
            int c = readChar(in);
            
            if(quote == 0 && c == '>')
                {
                return sb.toString();
                }
            
            if(quote == 0 && (c == '"' || c == '\''))
                {
                quote = (char) c;
                }
            else if(c == quote)
                {
                quote = 0;
                }
            
            sb.append((char) c);
            }
        }
    
    /**
     * Reads one character decoded from UTF-8.
     */
    private static int readChar(InputStream in) throws Exception
        {
        int c = readByte(in);
        
        if(c < 0x80)
            {
            return c;
            }
        
        if((c & 0xE0) == 0xC0)
            {
            return ((c & 0x1F) << 6) | (readByte(in) & 0x3F);
            }
        
        int c2 = readByte(in) & 0x3F;
        
        return ((c & 0x0F) << 12) | (c2 << 6) | (readByte(in) & 0x3F);
        }
    
    private static int readByte(InputStream in) throws Exception
        {
        int c = in.read();
        
        if(c == -1)
            {
            throw new Exception("End of stream");
            }
        
        return c;
        }
    
    private void parseStartTag(String tag)
        {
        int i = 0;
        
        while(i < tag.length() && tag.charAt(i) > ' ')
            {
            i++;
            }
        
        name = tag.substring(0, i);
        
        while(true)
            {
            int eq = tag.indexOf('=', i);
            
            if(eq == -1)
                {
                return;
                }
            
            String key = tag.substring(i, eq).trim();
            char quote = tag.charAt(eq + 1);
            int end = tag.indexOf(quote, eq + 2);
            
            attributes.put(key, unescape(tag.substring(eq + 2, end)));
            i = end + 1;
            }
        }
    
    /**
     * Replaces the five XML entities and numeric character references with their characters.
     */
    private static String unescape(String s)
        {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        
        while(i < s.length())
            {
            int semi = s.indexOf(';', i);
            
            if(s.charAt(i) != '&' || semi == -1)
                {
                sb.append(s.charAt(i));
                i++;
                continue;
                }
            
            String entity = s.substring(i + 1, semi);
            
            if(entity.equals("amp")) sb.append('&');
            else if(entity.equals("lt")) sb.append('<');
            else if(entity.equals("gt")) sb.append('>');
            else if(entity.equals("quot")) sb.append('"');
            else if(entity.equals("apos")) sb.append('\'');
            else if(entity.startsWith("#x")) sb.append((char) Integer.parseInt(entity.substring(2), 16));
            else if(entity.startsWith("#")) sb.append((char) Integer.parseInt(entity.substring(1)));
            else sb.append('&').append(entity).append(';');
            
            i = semi + 1;
            }
        
        return sb.toString();
        }
    
    public final String getName()
        {
        return name;
        }
    
    public final String getText()
        {
        return text;
        }
    
    public final String getAttribute(String key)
        {
        String value = (String) attributes.get(key);
        
        return value == null ? "" : value;
        }
    
    public final XmlStanza getChild(String childName)
        {
        for(int i = 0; i < children.size(); i++)
            {
            XmlStanza child = (XmlStanza) children.elementAt(i);
            
            if(child.name.equals(childName))
                {
                return child;
                }
            }
        
        return new XmlStanza();
        }
    
    public final String getChildText(String childName)
        {
        return getChild(childName).text;
        }
    
    public final boolean containsValue(String value)
        {
        for(int i = 0; i < children.size(); i++)
            {
            if(((XmlStanza) children.elementAt(i)).text.equals(value))
                {
                return true;
                }
            }
        
        return false;
        }
    
    public final String toString()
        {
        StringBuffer sb = new StringBuffer("<" + name);
        
        for(Enumeration e = attributes.keys(); e.hasMoreElements();)
            {
            String key = (String) e.nextElement();
            sb.append(" " + key + "=\"" + MainScreen.escapeXml(getAttribute(key)) + "\"");
            }
        
        sb.append(">" + MainScreen.escapeXml(text));
        
        for(int i = 0; i < children.size(); i++)
            {
            sb.append(children.elementAt(i).toString());
            }
        
        return sb.append("</" + name + ">").toString();
        }
    }
