/*
 * Static helpers: isEmpty and equals treat null as an ordinary value instead of failing on it, and
 * clear removes every element of a ChoiceGroup.
 */
import javax.microedition.lcdui.ChoiceGroup;

/**
 * Null-safe string helpers on the CLDC 1.1 API.
 */
public final class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Two nulls are equal; a null never equals a string.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void clear(ChoiceGroup choice) {
        choice.deleteAll();
    }

    private StringUtils() { /* unused */ }
}
