package kd.epm.eb.common.var;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Variables that templates and rules use in place of members.
 */
public class TemplateVarCommonUtil {

    /**
     * Whether the number names a period variable of the dimension (entity eb_periodvariable, fields
     * number and dimension) rather than a member.
     */
    public static boolean checkIsVar(String number, String dimNumber) {
        // A null or empty number, or a null dimension, counts as a plain member, and the store is
        // not queried.
        if (number == null || number.isEmpty() || dimNumber == null) {
            return false;
        }
        return QueryServiceHelper.exists("eb_periodvariable",
                new QFilter("number", "=", number).and("dimension.number", "=", dimNumber).toArray());
    }
}
