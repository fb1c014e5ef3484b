/*
 * Unit tests that need no emulator or server: XmlStanza must read successive stanzas from one
 * stream, and Crypto's MD5 and Base64 must match fixed known answers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.Test;

/** The layer that XmppSession reads and signs in through: XmlStanza parsing, MD5 and Base64. */
public class StanzaTest {
    static InputStream stream(String xml) throws Exception {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    static XmlStanza parse(InputStream in) throws Exception {
        XmlStanza s = new XmlStanza();
        s.parse("", in);
        return s;
    }

    @Test
    public void parsesStanzasOneAtATimeAfterTheStreamHeader() throws Exception {
        // One stream carries the header, a features stanza and a message that uses every entity
        // kind, so consecutive parse calls on the same InputStream are checked to go on where the
        // last one stopped.
        InputStream in = stream("<?xml version='1.0'?><stream:stream xmlns='jabber:client' id='1'>\n <stream:features><mechanisms xmlns='m'>"
                + "<mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism></mechanisms></stream:features>"
                + "<message from=\"a@b.c/r\" id='x&amp;y'><body>caf\u00e9 &lt;&#65;&#x42;&gt; &quot;q&apos;</body><active/></message></stream:stream>");
        XmlStanza features = parse(in);
        assertEquals("stream:features", features.getName());
        // containsValue looks through the mechanism children for a matching text value; there are
        // exactly two of them.
        assertTrue(features.getChild("mechanisms").containsValue("DIGEST-MD5"));
        assertFalse(features.getChild("mechanisms").containsValue("X-GOOGLE-TOKEN"));
        assertEquals(2, features.getChild("mechanisms").children.size());
        XmlStanza message = parse(in);
        assertEquals("x&y", message.getAttribute("id"));
        assertEquals("caf\u00e9 <AB> \"q'", message.getChildText("body"));
        assertEquals("active", ((XmlStanza) message.children.elementAt(1)).getName());
        // A missing attribute, child or child text comes back as an empty string, not null, and
        // getChild on a missing name still returns an object to query.
        assertEquals("", message.getAttribute("type"));
        assertEquals("", message.getChild("error").getAttribute("code"));
        assertEquals("", message.getChildText("subject"));
        // toString escapes the text again, but the numeric references &#65; and &#x42; stay
        // decoded as plain AB.
        assertTrue(message.toString().contains("<body>caf\u00e9 &lt;AB&gt; &quot;q&apos;</body>"));
        // After the message only the closing stream tag is left, and parse must throw on it.
        try {
            parse(in);
            fail("</stream:stream> must end the session");
        } catch (Exception expected) {
        }
    }

    @Test(expected = Exception.class)
    public void endOfStreamThrows() throws Exception {
        // An unfinished stanza at end of input must throw rather than return a partial stanza.
        parse(stream("<iq type='result'><query"));
    }

    @Test
    public void md5MatchesRfc1321() {
        String[][] cases = { { "", "d41d8cd98f00b204e9800998ecf8427e" }, { "abc", "900150983cd24fb0d6963f7d28e17f72" },
                { "message digest", "f96b697d7cb7938d525a2f31aaf161d0" },
                { "12345678901234567890123456789012345678901234567890123456789012345678901234567890", "57edf4a22be3c955ac49da2e2107b67a" } };
        // Each expected value is the 32-digit lowercase hex of the digest; the last case is eighty
        // digits, long enough to span two 64-byte blocks.
        for (String[] c : cases) assertEquals(c[1], Crypto.toHex(new Crypto(c[0].getBytes()).digest()));
    }

    @Test
    public void base64EncodingRoundTrips() {
        // This is the SASL PLAIN form that Peer sends: NUL, user, NUL, password. Those 9 bytes
        // give 12 Base64 characters with no padding.
        assertEquals("AGFsaWNlAHB3", Crypto.toBase64("\0alice\0pw".getBytes()));
        // Inputs of lengths 1 to 4 cover every padding case: one byte ends in two '=' signs, two
        // bytes in one, three bytes in none, and four bytes start a new group.
        for (String s : new String[] { "a", "ab", "abc", "abcd" }) assertEquals(s, new String(Base64.decode(Crypto.toBase64(s.getBytes()).getBytes())));
        assertEquals("YQ==", Crypto.toBase64("a".getBytes()));
    }
}
