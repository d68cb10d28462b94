/*
 * Recognises IF(...) formula text and builds an IfExpr from it. check only tests for a
 * case-insensitive "IF(" prefix and a closing bracket. parse splits the arguments with
 * FunctionExprProxy.parse2Strings and runs each non-empty one through its own Parse2RPN.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * IF(condition, value if true, value if false); either value may be left empty, which keeps the
 * cell's own value for that branch (see IfExpr).
 */
public class ConditionProxy {

    public static boolean check(String conditionStr) {
        return conditionStr != null && conditionStr.regionMatches(true, 0, "IF(", 0, 3) && conditionStr.endsWith(")");
    }

    public static IfExpr parse(String conditionStr) {
        List<String> params = FunctionExprProxy.parse2Strings(conditionStr);
        // The condition must be present and there must be exactly three arguments, so a text such
        // as IF(a, b) is rejected here.
        if (params.size() != 3 || params.get(0).isEmpty()) {
            throw new ParseException(ResManager.loadKDString("IF函数必须有条件和两个输出，共三个参数。", "ConditionProxy_0", "epm-eb-olap"));
        }
        IfExpr ifExpr = new IfExpr();
        ifExpr.setCondition(parseParam(params.get(0)));
        ifExpr.setLeft(parseParam(params.get(1)));
        ifExpr.setRight(parseParam(params.get(2)));
        return ifExpr;
    }

    private static IExpress parseParam(String param) {
        // A null output is what IfExpr reads as keeping the cell's value for that branch.
        if (param.isEmpty()) {
            return null;
        }
        Parse2RPN parse = new Parse2RPN(param);
        parse.parse();
        return parse.getExpr();
    }
}
