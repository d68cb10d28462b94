package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Text helpers of the module.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            // A null collection gives null, and an empty one gives "".
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            // Null items join as empty text: [a, null, b] with "," gives "a,,b".
            sb.append(item == null ? "" : item);
        }
        return sb.toString();
    }

    /** Splits on the literal separator. */
    public static String[] split(String str, String separator) {
        if (str == null) {
            return null;
        }
        // Pattern.quote makes "." or "|" split literally. String.split drops trailing empty parts,
        // so "a,b,," gives [a, b].
        return str.split(Pattern.quote(separator));
    }

    public static boolean notEquals(String a, String b) {
        return a == null ? b != null : !a.equals(b);
    }

    /**
     * With trim set, surrounding blanks do not count and null equals empty text.
     */
    public static boolean notEquals(String a, String b, boolean trim) {
        if (!trim) {
            return notEquals(a, b);
        }
        // With trim, null, "" and "  " are all equal.
        return !(a == null ? "" : a.trim()).equals(b == null ? "" : b.trim());
    }

    /**
     * Whether a multi-language text differs from another in the languages that the first gives (with text that
     * is not blank); languages the first leaves out do not count. Trim as for plain text.
     */
    public static boolean notEquals(ILocaleString a, ILocaleString b, boolean trim) {
        if (a == null) {
            // A null first text never differs, whatever b is.
            return false;
        }
        for (Map.Entry<String, String> text : a.entrySet()) {
            // Only languages where a has non-empty text are compared. A language b lacks reads as
            // null, which equals empty text under trim.
            if (isNotEmpty(text.getValue()) && notEquals(text.getValue(), b == null ? null : b.get(text.getKey()), trim)) {
                return true;
            }
        }
        return false;
    }

    public static boolean notEquals(ILocaleString a, ILocaleString b) {
        return notEquals(a, b, false);
    }
}
