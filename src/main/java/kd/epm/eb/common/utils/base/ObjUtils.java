package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;

/**
 * Object helpers.
 */
public class ObjUtils {

    /** The text of a value; numbers in plain notation (no exponent); null stays null. */
    public static String getString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // Avoids exponent notation: 1E+3 gives "1000", not "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
