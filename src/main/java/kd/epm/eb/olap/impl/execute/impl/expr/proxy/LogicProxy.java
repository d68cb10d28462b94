/*
 * Turns AND(...) and OR(...) text into a chain of BinaryExpr nodes. isLogic tests for a
 * case-insensitive name, an opening bracket and a closing bracket. parse takes the parsed
 * arguments from FunctionExprProxy and folds them into nodes from the left.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * AND(a, b, ...) and OR(a, b, ...) as binary logic expressions; more than two arguments are joined
 * from the left: AND(a, b, c) is AND(AND(a, b), c).
 */
public class LogicProxy {

    public static boolean isLogic(String formulaStr) {
        return formulaStr != null && formulaStr.endsWith(")")
                && (formulaStr.regionMatches(true, 0, "AND(", 0, 4) || formulaStr.regionMatches(true, 0, "OR(", 0, 3));
    }

    public static BinaryExpr parse(String formulaStr) {
        // Any text not starting with AND( is taken as OR, so parse expects isLogic to have
        // accepted the text first.
        boolean and = formulaStr.regionMatches(true, 0, "AND(", 0, 4);
        List<IExpress> params = FunctionExprProxy.parse(formulaStr);
        // With fewer than two arguments the loop below would never run and expr would stay null.
        if (params.size() < 2) {
            throw new ParseException(ParseExceptionCatcher.loadAtLeastTwoParamSizeError(and ? "AND" : "OR"));
        }
        IExpress left = params.get(0);
        BinaryExpr expr = null;
        // Each pass puts the tree built so far on the left side. With n arguments this makes n-1
        // nodes, and the node from the last pass is the root that is returned.
        for (int i = 1; i < params.size(); i++) {
            expr = new BinaryExpr(and ? new AndOper() : new OrOper());
            expr.setLeft(left);
            expr.setRight(params.get(i));
            left = expr;
        }
        return expr;
    }
}
