package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared helpers.
 */
public class CommonUtils {

    /**
     * The value of a field of a single-row settings entity (such as eb_global_param) as kept in the
     * store, in the type of the default; the default when there is no row or the field is not set.
     */
    public static Object getMetaDataFieldDefaultValue(String entityName, String field, Supplier<Object> defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, field, null);
        Object value = row == null ? null : row.get(field);
        // The default is taken on every call, even when the store has a value, because its type
        // picks the conversion.
        Object def = defaultValue.get();
        if (value == null) {
            return def;
        }
        // Stored numbers such as Long or BigDecimal are narrowed to int. Text is parsed, and
        // throws NumberFormatException when it is not a whole number.
        if (def instanceof Integer && !(value instanceof Integer)) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (def instanceof Boolean && !(value instanceof Boolean)) {
            return row.getBoolean(field);
        }
        return value;
    }
}
