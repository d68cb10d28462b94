package kd.epm.eb.common.utils;

import java.math.BigDecimal;

/**
 * Number helpers.
 */
public class MathUtils {

    /** True for a zero of any scale (0, 0.00); null is no number and not zero. */
    public static boolean isZero(BigDecimal value) {
        // signum ignores scale, whereas equals(BigDecimal.ZERO) is false for 0.00.
        return value != null && value.signum() == 0;
    }
}
