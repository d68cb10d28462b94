package kd.epm.eb.olap.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Parameters of a report template, kept in the store as entity eb_templateparam (template, number, value).
 */
public class TemplateParamUtils {

    /** The template parameter switching the running of the template's rules on a report query. */
    public static final String RUN_RULE = "runrule";

    /**
     * Whether a report query runs the template's rules: on unless the template's "runrule" value is "false" or
     * "0"; on for no template (the caller then names the rules itself).
     */
    public static boolean getRunRuleBoolean(Long templateId) {
        // With no template, rules run. The caller then names them itself.
        if (IDUtils.isNull(templateId)) {
            return true;
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_templateparam", "value",
                new QFilter("template", "=", templateId).and("number", "=", RUN_RULE).toArray());
        // No stored row, or a null value, leaves the switch on.
        String value = row == null ? null : row.getString("value");
        // Only "false" in any case, or "0", after trimming, turns it off. Any other text, such as
        // "off", keeps it on.
        return value == null || !("false".equalsIgnoreCase(value.trim()) || "0".equals(value.trim()));
    }
}
