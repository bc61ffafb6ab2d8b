/**
 * Builds the standard Base64 alphabet once, when the class loads, along with a 128-entry table
 * that maps ASCII codes back to indices, holding -1 elsewhere. encode takes a string's bytes in
 * the platform default charset and passes them through encodeToChars to encodeChars. encodeChars
 * packs each group of three bytes into four 6-bit alphabet indices and adds '=' padding.
 */
public final class Base64 {
    private static char[] ALPHABET = new char[64];
    private static byte[] DECODE_TABLE;

    static {
        int index = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            ALPHABET[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            ALPHABET[index++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            ALPHABET[index++] = c;
        }
        ALPHABET[index++] = '+';
        ALPHABET[index] = '/';

        DECODE_TABLE = new byte[128];
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    public static String encode(String data) {
        return new String(encodeToChars(data.getBytes()));
    }

    private static char[] encodeToChars(byte[] data) {
        return encodeChars(data, data.length);
    }

    private static char[] encodeChars(byte[] data, int len) {
        // Number of significant output characters; the rest is '=' padding
        int olen = ((len * 4 + 2) / 3);
        // Output is rounded up to whole 4-character groups. For len 1, olen is 2 and the output is
        // 4 characters: two data characters and "==". For len 2, olen is 3, which leaves one '='.
        char[] out = new char[((len + 2) / 3) * 4];

        int ip = 0;
        int op = 0;
        int i0;
        int i1;
        int i2;
        int o0;
        int o1;
        int o2;
        int o3;
        while (ip < len) {
            i0 = data[ip++] & 0xff;
            // Missing trailing bytes read as 0 so the shifts for the last group still work. The
            // olen checks below replace the characters those zeros produce with '='.
            i1 = ip < len ? data[ip++] & 0xff : 0;
            i2 = ip < len ? data[ip++] & 0xff : 0;
            o0 = i0 >>> 2;
            o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            o3 = i2 & 0x3F;
            out[op++] = ALPHABET[o0];
            out[op++] = ALPHABET[o1];
            out[op] = op < olen ? ALPHABET[o2] : '=';
            op++;
            out[op] = op < olen ? ALPHABET[o3] : '=';
            op++;
        }
        return out;
    }

    private Base64() { /* unused */ }
}
