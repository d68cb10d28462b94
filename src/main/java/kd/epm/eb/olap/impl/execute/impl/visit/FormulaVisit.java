/*
 * Converts an expression tree back into formula text by recursion. visit wraps the string from
 * toFormula, which dispatches on the expression's class. binaryToFormula writes operators. The
 * only state passed down is a FormulaVisitContext holding the enclosing operator, which decides
 * where brackets go. IF, AND and OR start fresh contexts for their arguments, because their own
 * brackets and commas already delimit them.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Writes an expression back as formula text that Parse2RPN reads to the same tree: members as
 * [key], text in quotes, IF(c, a, b), AND(a, b), binary expressions with brackets where the
 * operators need them, and functions as they were written.
 */
public class FormulaVisit {

    public FormulaVisitResult visit(IExpress express, FormulaVisitContext context) {
        return new FormulaVisitResult(toFormula(express, context));
    }

    private String toFormula(IExpress express, FormulaVisitContext context) {
        if (express == null) {
            // An empty IF output.
            return "";
        }
        if (express instanceof BinaryExpr) {
            return binaryToFormula((BinaryExpr) express, context);
        }
        if (express instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) express;
            // Each argument gets a fresh context, so an operator inside, such as a + b, is never
            // bracketed because of an operator outside the IF.
            return "IF(" + toFormula(ifExpr.getCondition(), new FormulaVisitContext()) + ", "
                    + toFormula(ifExpr.getLeft(), new FormulaVisitContext()) + ", "
                    + toFormula(ifExpr.getRight(), new FormulaVisitContext()) + ")";
        }
        if (express instanceof MdxMemberExpr) {
            return "MBR:[" + ((MdxMemberExpr) express).getName() + "]";
        }
        if (express instanceof StringExpr) {
            return "'" + ((StringExpr) express).getName() + "'";
        }
        // Numbers and words are written as their toString.
        if (express instanceof NumberExpr || express instanceof WordExpr) {
            return express.toString();
        }
        if (express instanceof OtherFun) {
            return ((OtherFun) express).getBaseStr();
        }
        // Other functions are written as their stored formula text; a function without it falls
        // through to the checks below.
        if (express instanceof AbstractFun && ((AbstractFun) express).getFormulaStr() != null) {
            return ((AbstractFun) express).getFormulaStr();
        }
        // The exact class test means only SingleMemberExpr itself is written as its member number
        // in backticks, not a subclass of it.
        if (express.getClass() == SingleMemberExpr.class) {
            return "`" + ((SingleMemberExpr) express).getMemNumber() + "`";
        }
        // Any expression not matched above cannot be written back, so the whole conversion stops
        // with the class name in the message.
        throw new ParseException(ResManager.loadResFormat("无法将%1写回公式。", "FormulaVisit_0", "epm-eb-olap",
                express.getClass().getSimpleName()));
    }

    private String binaryToFormula(BinaryExpr binaryExpr, FormulaVisitContext context) {
        AbstractOper oper = binaryExpr.getOperType();
        // AND and OR are written in function form, the operator's formula text followed by both
        // arguments in brackets. This matches what LogicProxy parses, so no priority brackets are
        // needed.
        if (oper instanceof AndOper || oper instanceof OrOper) {
            return oper.getFormulaOper() + "(" + toFormula(binaryExpr.getLeft(), new FormulaVisitContext()) + ", "
                    + toFormula(binaryExpr.getRight(), new FormulaVisitContext()) + ")";
        }
        // Both sides get this operator as their parent, so each side decides its own brackets
        // against it.
        FormulaVisitContext childContext = new FormulaVisitContext(oper);
        String formula = toFormula(binaryExpr.getLeft(), childContext) + " " + oper.getFormulaOper() + " "
                + toFormula(binaryExpr.getRight(), childContext);
        AbstractOper parentOper = context.getParentOper();
        // Same rule as BinaryExpr.isAddParenthesis: an operator that does not bind tighter than the
        // enclosing one is bracketed.
        if (parentOper != null && OperationType.comparePRI(parentOper.getSID(), oper.getSID()) >= 0) {
            // For a tree (a + b) * c, the + child sees parent *: comparePRI(6, 5) is above zero,
            // so it is bracketed. For (a - b) - c, the left - sees an equal parent, which gives
            // zero, so it is bracketed too: "(a - b) - c". For a * b + c, comparePRI(5, 6) is
            // below zero, so no brackets are added.
            return "(" + formula + ")";
        }
        // A binary expression at the top of a formula has no parent operator and is never
        // bracketed.
        return formula;
    }
}
