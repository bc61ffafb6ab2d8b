/*
 * Turns the string into its UTF-8 bytes and walks them once, copying each kept byte as a character
 * and writing every other byte as a percent sign and two upper-case hex digits.
 */
import java.io.UnsupportedEncodingException;

/**
 * application/x-www-form-urlencoded values on CLDC 1.1, which has no java.net.URLEncoder. Letters,
 * digits and the unreserved marks stay, a space becomes '+', and every other byte of the UTF-8
 * form becomes %XX.
 */
public final class UrlEncoder {
    private static final String HEX = "0123456789ABCDEF";
    private static final String MARKS = "-_.!~*'()";

    public static String encode(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = s.getBytes();
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0 to 255: the first byte of é, -61, becomes 195, so
            // 195 >> 4 = 12 and 195 & 0xf = 3 give %C3.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || MARKS.indexOf(b) != -1) {
                result.append((char) b);
            } else if (b == ' ') {
                result.append('+');
            } else {
                result.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
            }
        }
        return result.toString();
    }

    private UrlEncoder() { /* unused */ }
}
