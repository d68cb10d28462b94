package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LeftParentheses;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Builds the expression tree from the tokens of Parse2RPN, which are in reverse Polish order:
 * operands are stacked, and each operator takes the two on top as its right and left side.
 */
public class ExprParse {

    /**
     * Tokens are in reverse Polish order as Parse2RPN leaves them; each is an operator, an
     * expression or a "(".
     */
    private final List<Object> tokens;

    public ExprParse(List<Object> tokens) {
        this.tokens = tokens;
    }

    /**
     * Each operator pops two operands and pushes one, so a well-formed list leaves exactly one
     * expression; an empty token list fails the final check.
     */
    public IExpress parse() {
        Deque<IExpress> stack = new ArrayDeque<>();
        for (Object token : tokens) {
            // Parse2RPN drops a "(" when its ")" comes, so one left here was never closed.
            if (token instanceof LeftParentheses) {
                throw new ParseException(ResManager.loadKDString("公式括号不匹配，缺少右括号“)”。", "ExprParse_0", "epm-eb-olap"));
            }
            if (token instanceof AbstractOper) {
                AbstractOper oper = (AbstractOper) token;
                if (stack.size() < 2) {
                    throw new ParseException(ResManager.loadResFormat("运算符“%1”两侧必须都有表达式。", "ExprParse_1", "epm-eb-olap",
                            oper.getFormulaOper()));
                }
                BinaryExpr expr = new BinaryExpr(oper);
                // The right operand was pushed last, so it is popped first; swapping these two
                // would turn "a - b" into "b - a".
                expr.setRight(stack.pop());
                expr.setLeft(stack.pop());
                stack.push(expr);
            } else if (token instanceof IExpress) {
                stack.push((IExpress) token);
            } else {
                ParseUtils.expected(String.valueOf(token));
            }
        }
        // Two operands with nothing between them, e.g. "a 1" split by a bracket: "(a)(1)".
        if (stack.size() != 1) {
            throw new ParseException(ResManager.loadKDString("公式不完整，表达式之间缺少运算符。", "ExprParse_2", "epm-eb-olap"));
        }
        // The single expression left is the root of the tree.
        return stack.pop();
    }
}
