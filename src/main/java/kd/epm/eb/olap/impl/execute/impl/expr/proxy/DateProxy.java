/*
 * Turns a rule date condition into a DateExpr that holds the date as an OA date number, either by
 * parsing a wrapped literal or by reading the text through the rule date format.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.util.Date;

import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;

public class DateProxy {
    public static DateExpr parse(String condition)
    {
        // Drops the first six characters and the last one, so input shorter than seven characters
        // throws StringIndexOutOfBoundsException.
        condition = condition.substring(6, condition.length() - 1);
        Date date = ConvertUtils.toDate(condition);
        return new DateExpr(ConvertUtils.convertToOADate(date));
    }

    public static DateExpr parse2StringExpr(String condition)
    {
        Date date = ConvertUtils.formatDate2Rule(condition);
        return new DateExpr(ConvertUtils.convertToOADate(date));
    }
}
