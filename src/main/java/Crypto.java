/*
 * MD5 (RFC 1321) of a byte array, and the hex and Base64 forms that the SASL sign-in sends.
 * CLDC has no MessageDigest, so the digest is computed here.
 */
public final class Crypto 
    {
    /**
     * Left-rotation amounts, four per round: round r, step i uses SHIFTS[r * 4 + i % 4].
     */
    private static final int[] SHIFTS = 
        {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
        };
    
    private static final int[] TABLE = new int[64];
    
    static 
        {
        // T[i] is the integer part of 2^32 * abs(sin(i + 1)).
        for(int i = 0; i < 64; i++)
            {
            // The cast goes through long because the product can exceed Integer.MAX_VALUE, where a
            // direct double-to-int cast would clamp; the long keeps the low 32 bits as a signed
            // int.
            TABLE[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
            }
        }
    
    /**
     * Held by reference, so changing the array before digest is called changes the result.
     */
    private byte[] data;
    
    public Crypto(byte[] data)
        {
        this.data = data;
        }
    
    public final byte[] digest()
        {
        // Pad with 0x80, zeros up to 56 bytes mod 64, then the bit length, low byte first.
        int blocks = (data.length + 8) / 64 + 1;
        // Example: 55 bytes give (55 + 8) / 64 + 1 = 1 block, with 0x80 at index 55 and the length
        // in bytes 56 to 63; 56 bytes leave no room for the length and give 2 blocks.
        byte[] msg = new byte[blocks * 64];
        System.arraycopy(data, 0, msg, 0, data.length);
        msg[data.length] = (byte) 0x80;
        long bits = (long) data.length * 8;
        
        for(int i = 0; i < 8; i++)
            {
            msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
            }
        
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        
        for(int b = 0; b < blocks; b++)
            {
            for(int j = 0; j < 16; j++)
                {
                int o = b * 64 + j * 4;
                // Each 32-bit word is read low byte first; the & 0xff masks stop the bytes from
                // sign-extending.
                x[j] = (msg[o] & 0xff) | ((msg[o + 1] & 0xff) << 8) | ((msg[o + 2] & 0xff) << 16) | ((msg[o + 3] & 0xff) << 24);
                }
            
            // The second state word is bb because b already counts blocks.
            int a = h[0], bb = h[1], c = h[2], d = h[3];
            
            for(int i = 0; i < 64; i++)
                {
                int f, g;
                
                if(i < 16)
                    {
                    f = (bb & c) | (~bb & d);
                    g = i;
                    }
                else if(i < 32)
                    {
                    f = (bb & d) | (c & ~d);
                    g = (5 * i + 1) % 16;
                    }
                else if(i < 48)
                    {
                    f = bb ^ c ^ d;
                    g = (3 * i + 5) % 16;
                    }
                else
                    {
                    f = c ^ (bb | ~d);
                    g = (7 * i) % 16;
                    }
                
                int sum = a + f + TABLE[i] + x[g];
                int s = SHIFTS[(i / 16) * 4 + i % 4];
                a = d;
                d = c;
                c = bb;
                // Rotates left by s; s is never 0, so the right shift by 32 - s stays within
                // range.
                bb = bb + ((sum << s) | (sum >>> (32 - s)));
                }
            
            // Adding each block's result into the running state chains the blocks together.
            h[0] += a;
            h[1] += bb;
            h[2] += c;
            h[3] += d;
            }
        
        byte[] out = new byte[16];
        
        for(int i = 0; i < 16; i++)
            {
            // The digest is the four state words, each written low byte first.
            out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
            }
        
        return out;
        }
    
    public static String toHex(byte[] bytes)
        {
        StringBuffer sb = new StringBuffer();
        
        for(int i = 0; i < bytes.length; i++)
            {
            // The mask after the shift drops the sign bits that a negative byte carries.
            sb.append("0123456789abcdef".charAt((bytes[i] >> 4) & 0xf));
            sb.append("0123456789abcdef".charAt(bytes[i] & 0xf));
            }
        
        return sb.toString();
        }
    
    public static String toBase64(byte[] bytes)
        {
        return new String(Base64.encode(bytes));
        }
    }
