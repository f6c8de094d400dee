/*
 * Converts bytes to and from a Base64 variant whose 64-symbol alphabet is built by the two static
 * initializers: encodeTable maps 6-bit values to symbols, and decodeTable maps symbol bytes back.
 * encode always calls encodeChunked with wrapping on, which inserts the separator from
 * getLineSeparatorBytes after every 76 symbols and once at the end. decode checks the whole input
 * with hasNonBase64Char before it unpacks groups of four symbols. The charset and separator text
 * are recovered through decodeBase64String and decodeHexString, once at class load and again on
 * each call.
 */
package cn.zenbedex.captchalib.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Codec {
    
    /**
     * The charset that getLineSeparatorBytes uses to turn the separator text into bytes; it is
     * resolved once, when the class loads.
     */
    private static final String charsetName = decodeBase64String("");
    
    private final static byte[] encodeTable;
    
    /**
     * Indexed by the raw symbol byte, so it needs 256 entries. The static initializer marks
     * unassigned slots with (byte)0xff, which reads back as -1.
     */
    private static final byte[] decodeTable = new byte[0x100];
    
    /**
     * Returns null for an empty array or for any byte outside the alphabet, and an empty array
     * when the input is all '=' padding. oLen counts three output bytes per whole quad: for
     * example, 8 symbols give oLen 6 and two loop passes.
     */
    public static byte[] decode(byte[] in) {
        if (in.length == 0) {
            return null;
        }
        
        if (hasNonBase64Char(in)) {
            // fail to decode
            return null;
        }
        
        int iLen = in.length;
        int oLen = (iLen / 4)*3;
        int ip = 0;
        int op = 0;
        
        // Only iLen shrinks here. The loop below still walks whole quads by oLen, and it detects
        // padding in place through i2 and i3.
        while (in[iLen-1]=='=') {
            if ((--iLen)==0) {
                return new byte[0];
            }
        }
        
        // For 4 symbols with no padding, iLen is 4 and oLen is 3, so 4 - 1 = 3 bytes. With two
        // trailing '=', iLen drops to 2 and the array holds 2 - 1 = 1 byte.
        byte out[] = new byte[iLen - oLen/3];
        
        for (int i = 0; i < oLen/3; i++) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            int i2 = in[ip++];
            int i3 = in[ip++];
            
            byte b0,b1,b2,b3;
            
            b0 = decodeTable[i0];
            b1 = decodeTable[i1];
            
            // A '=' in the third slot means the quad carries one byte, and a '=' only in the
            // fourth slot means two bytes. The 6-bit values b0..b3 are regrouped into 8-bit bytes.
            if ((i2 == '=') || (i3 == '=')) {
                if (i2 == '=') {
                    out[op] = (byte)((b0 << 2) | (b1 >> 4));
                } else {
                    b2 = decodeTable[i2];
                    
                    out[op] = (byte)((b0 << 2) | (b1 >> 4));
                    out[op + 1] = (byte)(((b1 & 0xf) << 4) | ((b2>> 2) & 0xf));
                }
                
            } else {
                b2 = decodeTable[i2];
                b3 = decodeTable[i3];
                
                out[op] = (byte)((b0 << 2) | (b1 >> 4));
                out[op + 1] = (byte)(((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
                // Earlier validation keeps b3 within 0..63, so OR-ing it into b2 << 6 fills
                // exactly the low six bits.
                out[op + 2] = (byte)((b2 << 6) | b3 );
            } 
            // every quad advances the output by three bytes
            op += 3;
        }
        
        return out;
    }
    
    private static boolean hasNonBase64Char(byte[] in) {
        boolean flag = false;
        for (byte b: in) {
            if (!isBase64Char(b)) {
                flag = true;
                break;
            } 
        }
        return flag;
    }
    
    /**
     * 61 is '=', which is accepted as padding at any position. Bytes with the high bit set are
     * negative in Java, so b > 0 rejects them before they could index decodeTable.
     */
    private static boolean isBase64Char(byte b) {
        return (b > 0 && (b == 61 || decodeTable[b] != -1));
    }
    
    public static byte[] encode(byte[] in) {
        return encodeChunked(in, true);
    }
    
    /**
     * The output length rounds the bit count up to whole 24-bit groups of four symbols each: 5
     * bytes are 40 bits, one group plus 16 bits, so 8 symbols. When chunked, room is added for one
     * separator per started 76-symbol line, so 8 symbols give nLine 1.
     */
    public static byte[] encodeChunked(byte[] in, boolean chunked) {
        int bits = in.length * 8;
        int remainderBits = bits % 24;
        int outLen = bits / 24;
        
        if (remainderBits != 0) {
            outLen = (outLen + 1)*4;
        } else {
            outLen = outLen * 4;
        }
        
        int nLine = 0;
        
        if (chunked) {
            if (getLineSeparatorBytes().length == 0) {
                nLine = 0;
            } else {
                nLine = (int) Math.ceil((float)outLen/76);
            }
            outLen += getLineSeparatorBytes().length * nLine;
        }
        
        byte[] out = new byte[outLen];
        
        int nextBreakIndex = 76;
        int bytesPreLine = 0;
        int ip = 0;
        int op = 0;
        byte i0, i1, i2;
        byte b0, b1, b2, b3, b4;
        // Each pass turns three input bytes into four symbols. For 0x4D 0x61 0x6E the bits regroup
        // as 010011 010110 000101 101110, which gives indices 19, 22, 5 and 46.
        for (ip = 0; ip < in.length/3; ip++) {
            
            i0 = in[ip*3];
            i1 = in[ip*3+1];
            i2 = in[ip*3+2];
            
            b3 = (byte)(i0 & 0x03);
            // A right shift of a negative byte drags in ones. XOR with 0xc0 clears them, so
            // (byte)0x80 gives 32 rather than -32; 0xf0 and 0xfc do the same for b1 and b2.
            b0 = ((i0 & 0x80) == 0) ? (byte)(i0 >> 2) : (byte)((i0 >> 2) ^ 0xc0);
            
            b4 = (byte)(i1 & 0x0f);
            b1 = ((i1 & 0x80) == 0) ? (byte)(i1 >> 4) : (byte)((i1 >> 4) ^ 0xf0);
            
            b2 = ((i2 & 0x80) == 0) ? (byte)(i2 >> 6) : (byte)((i2 >> 6) ^ 0xfc);
            
            out[op++] = encodeTable[b0];
            out[op++] = encodeTable[(b1 | (b3 << 4))];
            out[op++] = encodeTable[(b4 << 2) | b2];
            out[op++] = encodeTable[i2 & 0x3f];
            
            if (chunked) {
                // A break fits only when op lands exactly on nextBreakIndex. This works because op
                // grows by four per pass and 76 is a multiple of four. With a two-byte separator,
                // the breaks fall at 76 and then at 76*2 + 0 + 2 = 154.
                if (op == nextBreakIndex) {
                    System.arraycopy(getLineSeparatorBytes(), 0, out,
                            op, getLineSeparatorBytes().length);
                    
                    bytesPreLine++;
                    nextBreakIndex = 76*(bytesPreLine+1)+getLineSeparatorBytes().length*(bytesPreLine-1)+getLineSeparatorBytes().length;
                    op += getLineSeparatorBytes().length;
                }
            }
        }
        
        // Turns the group counter into the index of the first leftover byte.
        ip = ip * 3;
        // 8 leftover bits give two symbols and two '='. 16 leftover bits give three symbols and
        // one '='. The shifts zero-fill the low bits of the last symbol.
        if (remainderBits == 8) {
            i0 = in[ip];

            b3 = (byte)(i0 & 0x03);
            b0 = ((i0 & 0x80) == 0) ? (byte)(i0 >> 2) : (byte)((i0 >> 2) ^ 0xc0);
                
            out[op++] = encodeTable[b0];
            out[op++] = encodeTable[b3 << 4];
            out[op++] = '=';
            out[op++] = '=';
        } else if (remainderBits == 16) {
            i0 = in[ip++];
            i1 = in[ip];
            
            b3 = (byte)(i0 & 0x03);
            b0 = ((i0 & 0x80) == 0) ? (byte)(i0 >> 2) : (byte)((i0 >> 2) ^ 0xc0);
            
            b4 = (byte)(i1 & 0x0f);
            b1 = ((i1 & 0x80) == 0) ? (byte)(i1 >> 4) : (byte)((i1 >> 4) ^ 0xf0);
            
            out[op++] = encodeTable[b0];
            out[op++] = encodeTable[b1 | (b3 << 4)];
            out[op++] = encodeTable[b4 << 2];
            out[op++] = '=';
        }
        
        // When the last line is shorter than 76 symbols, the loop never wrote its separator, so
        // the reserved slot at the very end is filled here. For example, 8 symbols give nLine 1
        // with bytesPreLine still 0.
        if (chunked) {
            if (bytesPreLine < nLine) {
                System.arraycopy(getLineSeparatorBytes(), 0, out,
                        out.length - getLineSeparatorBytes().length,
                        getLineSeparatorBytes().length);
            }
        }
        
        return out;
    }
    // lookup tables of a base64 alphabet with p/q and I/J swapped and '~' in place of '+'
    static {
        // Slots that the passes below never assign keep 0xff, which isBase64Char reads as -1 and
        // rejects.
        for (int i = 0; i < 0xff; i++) {
            decodeTable[i] = (byte)0xff;
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte)(i - 'a');
        }
        // The letter pass gives 'p' 15 and 'q' 16; these two lines exchange them to match
        // encodeTable entries 15 and 16.
        decodeTable['p'] = (byte)0x10;
        decodeTable['q'] = (byte)0x0f;
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte)(i - 'A' + 26);
        }
        // 'I' and 'J' first get 34 and 35; here they become 35 and 34, matching encodeTable
        // entries 34 and 35.
        decodeTable['I'] = (byte)0x23;
        decodeTable['J'] = (byte)0x22;
        
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte)(i - '0' + 52);
        }
       
        decodeTable['~'] = (byte)0x3e;
        decodeTable['/'] = (byte)0x3f;
    }
    
    static {
        // The inverse of decodeTable, so the two tables must change together or round trips break.
        encodeTable = new byte[64];
        
        for (int i =0 ; i <= 25; i++) {
            encodeTable[i] = (byte)('a' + i);
        }
        
        encodeTable[15] = 'q';
        encodeTable[16] = 'p';
        
        for (int i = 0, j = 26; j <= 51; i++, j++) {
            encodeTable[j] = (byte)('A' + i);
        }
        
        encodeTable[34] = 'J';
        encodeTable[35] = 'I';
        
        for (int i = 0, j = 52; j <= 61; i++, j++) {
            encodeTable[j] = (byte)('0' + i);
        }
        
        encodeTable[62] = '~';
        encodeTable[63] = '/';
    }
    
    private static byte[] getLineSeparatorBytes() {
        // Rebuilt on every call, and encodeChunked calls it several times per break. If the
        // charset is unsupported, the trace is printed and null is returned.
        byte[] ls = null;
        try {
            ls = decodeHexString("", 108).getBytes(charsetName);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return ls;
    }
    
    // decodes a hex string whose bytes are chained with xor
    public static String decodeHexString(String algorithm, int key) {
        // Reads each pair of characters as a high and a low nibble through a digit lookup string,
        // then undoes a chain: the first byte is XORed with 0x19, and each later byte with the
        // previous encoded byte and key ^ 0x20. For key 108 that chain key is 0x4c. An odd
        // trailing character is ignored, and any exception returns null.
        try {
            int num = algorithm.length() / 2;
            char[] s = algorithm.toCharArray();
            byte[] b = new byte[num];
            for (int i = 0; i < num; i++) {
                b[i] = (byte) (("".indexOf(s[i * 2])) << 4 | ("".indexOf(s[i * 2 + 1])));
            }

            int numByteToDecode = b.length;
            byte decodeKey = (byte) (key ^ 0x20);
            b[0] = (byte) (0x19 ^ b[0]);
            byte prev = b[0];
            for (int k = 1; k < numByteToDecode; k++) {
                // tmp keeps the still-encoded byte, so each step chains on the input byte rather
                // than the decoded one.
                byte tmp = b[k];
                b[k] = (byte) (prev ^ b[k] ^ decodeKey);
                prev = tmp;
            }
            return new String(b, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    // decodes base64 and xors the result with a repeating key
    public static String decodeBase64String(String src) {
        String result = null;
        // Decodes in DEFAULT mode, XORs each byte with the key byte at i modulo the key length,
        // and returns null on any exception instead of throwing.
        try {
            byte[] xor = Base64.decode(src, Base64.DEFAULT);
            int numByteToDecode = xor.length;
            byte[] key = "".getBytes();
            int keyLen = key.length;
            for (int i = 0; i < numByteToDecode; i++) {
                xor[i] = (byte) (xor[i] ^ key[i % keyLen]);
            }
            result = new String(xor, "");
        } catch (Exception e) {
            result = null;
        }
        
        return result;
    }
}
