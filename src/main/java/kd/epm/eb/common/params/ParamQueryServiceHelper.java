package kd.epm.eb.common.params;

import kd.epm.eb.common.utils.IDUtils;

/**
 * Reads the parameters of a model: the model's own value, else the system value, else the
 * parameter's default.
 */
public class ParamQueryServiceHelper {

    public static String getString(Long modelId, ParamEnum param) {
        // When IDUtils.isNull holds for the model id, the model lookup is skipped and only the
        // system value (model 0) is read.
        String value = IDUtils.isNull(modelId) ? null : ParamServiceHelper.getValue(modelId, param.getNumber());
        if (value == null) {
            value = ParamServiceHelper.getValue(0L, param.getNumber());
        }
        // An empty stored string counts as set and is returned; only null falls back to the
        // default.
        return value == null ? param.getDefaultValue() : value;
    }

    /** The parameter as a flag; null when it has no value (and no default). */
    public static Boolean getBoolean(Long modelId, ParamEnum param) {
        return ParamServiceHelper.toBoolean(getString(modelId, param));
    }
}
