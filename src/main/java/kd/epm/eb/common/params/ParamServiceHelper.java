package kd.epm.eb.common.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters kept in the store: entity eb_param with fields model (0 for a system parameter),
 * number and value (text).
 */
public class ParamServiceHelper {

    /** The value of a system parameter, or the default when it is not set. */
    public static String queryParam(String number, String defaultValue) {
        String value = getValue(0L, number);
        return value == null ? defaultValue : value;
    }

    /** The value stored for the model (0: the system), null when there is none. */
    static String getValue(long modelId, String number) {
        // Model 0 holds the system parameters, so passing 0 reads the system value.
        DynamicObject row = QueryServiceHelper.queryOne("eb_param", "value",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
        return row == null ? null : row.getString("value");
    }

    /** "true"/"1" and "false"/"0" (any case); null for anything else. */
    static Boolean toBoolean(String value) {
        if (value == null) {
            return null;
        }
        // Spaces are trimmed first: " TRUE " gives true, while "yes" or "" gives null.
        String text = value.trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        // An unrecognised stored value gives null rather than the parameter's default, because the
        // stored value already replaced the default.
        return "false".equalsIgnoreCase(text) || "0".equals(text) ? Boolean.FALSE : null;
    }
}
