/**
 *  Utility class for encoding and decoding base64 data
 *
 */
public final class Base64 
    {

    /* First decode array */
    private static byte[] decodeTable = new byte[255];

    /* Now encode array */
    private static byte[] encodeTable = new byte[64];

    /**
     * Builds both lookup tables once, at class load. decodeTable maps an ASCII code to its 6-bit
     * value and holds -1 for every other index; encodeTable is the reverse, from 6-bit value to
     * character.
     */
    static 
        {
        // Fill with -1
        for(int i = 0; i < 255; i++)
            decodeTable[i] = -1;

        // Characters Uppercase
        for(int i = 'Z'; i >= 'A'; i--)
            decodeTable[i] = (byte) (i - 'A');

        // Characters lowercase
        for(int i = 'z'; i >= 'a'; i--)
            decodeTable[i] = (byte) (i - 'a' + 26);

        // Digits
        for(int i = '9'; i >= '0'; i--)
            decodeTable[i] = (byte) (i - '0' + 52);

        // '+' and '/'
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        // Build Encode Table
        // A-Z -> 0-25
        for(int i = 0; i <= 25; i++)
            encodeTable[i] = (byte) ('A' + i);

        // a-z -> 26-51
        for(int i = 26, j = 0; i <= 51; i++, j++)
            encodeTable[i] = (byte)('a' + j);

        // 0-9 -> 52-61
        for(int i = 52, j = 0; i <= 61; i++, j++)
            encodeTable[i] = (byte) ('0' + j);
        encodeTable[62] = (byte) '+';
        encodeTable[63] = (byte) '/';
        }

    /**
     * Encodes an array of bytes, padding the last group with '='
     * @param inBuff Values to encode
     * @return Encoded values
     */
    public static byte[] encode(byte[] inBuff) 
        {
        // Every 3 input bytes, or the 1 or 2 left over, become 4 characters
        byte[] outBuff = new byte[(inBuff.length + 2) / 3 * 4];

        for (int i = 0; i < inBuff.length; i += 3) 
            {
            // Missing bytes of the last group count as zero
            int b1 = inBuff[i] & 0xff;
            int b2 = (i + 1 < inBuff.length) ? inBuff[i + 1] & 0xff : 0;
            int b3 = (i + 2 < inBuff.length) ? inBuff[i + 2] & 0xff : 0;
            int o = i / 3 * 4;
            outBuff[o] = encodeTable[b1 >> 2];
            outBuff[o + 1] = encodeTable[((b1 << 4) | (b2 >> 4)) & 0x3f];
            outBuff[o + 2] = (i + 1 < inBuff.length) ? encodeTable[((b2 << 2) | (b3 >> 6)) & 0x3f] : (byte) '=';
            outBuff[o + 3] = (i + 2 < inBuff.length) ? encodeTable[b3 & 0x3f] : (byte) '=';
            }
        return outBuff;
        }

    /**
     * Decodes an array of encoded bytes
     * @param inBuff Encoded values to decode
     * @return Decoded values
     */
    public static byte[] decode(byte[] inBuff) 
        {
        // Empty input returns here, before the padding loop below would read index -1.
        if (inBuff.length == 0)
            return new byte[0];

        // Determine number of "tri-bytes"
        int sets = inBuff.length / 4;

        byte c1 = 0, c2 = 0, c3 = 0, c4 = 0, c5 = 0, c6 = 0;
        int usedAmount = 0;

        // Determine how much padding
        int setsLen = inBuff.length;

        // Counts trailing '=' characters. Input made only of '=' returns an empty array.
        while (inBuff[setsLen - 1] == '=') 
            {
            setsLen--;
            if (setsLen == 0) 
                {
                return new byte[0];
                }
            }

        // Each 4-character group yields 3 bytes, less one per '='. That equals the unpadded length
        // minus the group count: 8 characters with no padding give 8-2=6 bytes, 4 with one '='
        // give 3-1=2, and 4 with '==' give 2-1=1.
        byte[] outBuff = new byte[setsLen - sets];

        // Go through encoded array, decode it, and load into outBuff
        for (int i = 0; i < sets; i++) 
            {
            // Characters after the last full group of four are ignored, because sets comes from
            // integer division.
            c1 = inBuff[i * 4];
            c2 = inBuff[i * 4 + 1];
            c3 = inBuff[i * 4 + 2];
            c4 = inBuff[i * 4 + 3];
            // Determine how much to take from this set
            // ok to assume [0] and [1] exist - no padding there
            if (c3 == '=') 
                {       // first case, only 1 byte
                usedAmount = 1;
                // The '=' is swapped for 'A', which decodes to 0, so the padding adds only zero
                // bits to the shifts below.
                c3 = 'A';
                }
            else if (c4 == '=') 
                { // 2 bytes
                usedAmount = 2;
                c4 = 'A';
                }
            else 
                usedAmount = 3;
            // Decode each byte
            c1 = decodeTable[c1];
            c2 = decodeTable[c2];
            c3 = decodeTable[c3];
            c4 = decodeTable[c4];
            // decode into the 3 (or less) bytes
            // c1,c2,c3,c4 now have up to 6 relevant bits each
            // load up to three bytes into outBuff
            c5 = (byte) (c1 << 2);                          	//c5 = 6 bits from c1

            c5 |= (byte) (c2 >> 4);				// c5 = first 2 bits from c2;
            // Output position i*3 belongs to input group i; only usedAmount bytes of this group
            // are written.
            outBuff[i * 3] = c5;
            if (usedAmount > 1) 
                { // second byte here
                c5 = (byte) (c2 << 4);						//c5 = 4 bits from c2;
                c5 |= (byte) ((c3 >> 2) & 0x0f);			//c5 = next 4 bits from c3;
                outBuff[i * 3 + 1] = c5;
                if (usedAmount > 2) 
                    { // third byte
                    c5 = (byte) (c3 << 6);					//c5 = 2 bits from c3;
                    c5 |= c4 ;								//c5 = six bits from c4;
                    outBuff[i * 3 + 2] = c5;
                    }
                }
            }
        return outBuff;
        }
    }
