package kd.epm.eb.common.utils;

/**
 * Id checks: an id of null, 0 or blank text counts as no id.
 */
public class IDUtils {

    public static boolean isNull(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            // Numbers compare by their long value, so 0, 0L and 0.0 all mean no id.
            return ((Number) id).longValue() == 0L;
        }
        String text = id.toString().trim();
        // Blank text and "0" mean no id, also after trimming (" 0 ").
        return text.isEmpty() || "0".equals(text);
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    /** The id as a Long; no id gives 0. */
    public static Long toLong(Object id) {
        if (isNull(id)) {
            return 0L;
        }
        // Text that is not a whole number throws NumberFormatException.
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    public static String toString(Object id) {
        return id == null ? null : id.toString();
    }
}
