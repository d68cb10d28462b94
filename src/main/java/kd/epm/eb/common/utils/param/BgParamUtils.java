package kd.epm.eb.common.utils.param;

import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * Switches of the budget application, kept as system parameters.
 */
public class BgParamUtils {

    /** The switch, off when it is not set. */
    public static boolean loadBooleanParam(String number) {
        return loadBooleanParam(number, false);
    }

    /** The switch, or the default when it is not set; "true" or "1" is on. */
    public static boolean loadBooleanParam(String number, boolean defaultValue) {
        String value = ParamServiceHelper.queryParam(number, null);
        // A missing or blank parameter gives the default.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        // "true" in any case or "1" is on. Any other text, such as "yes", is off, not the default.
        return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }
}
