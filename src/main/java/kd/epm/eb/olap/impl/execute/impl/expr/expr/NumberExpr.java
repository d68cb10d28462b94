package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A number literal, written everywhere as in the formula.
 */
public class NumberExpr extends LiteralExpr {

    private final BigDecimal number;

    public NumberExpr(String text) {
        super(text);
        // new BigDecimal throws NumberFormatException on text that is not a number, so a bad
        // literal fails when it is built.
        this.number = new BigDecimal(text);
    }

    public BigDecimal getNumber() {
        return number;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        // The text is written as it appears in the formula, so "1.50" keeps its trailing zero.
        return toString();
    }

    @Override
    public String toShrekString(Environment env) {
        return toString();
    }

    /**
     * A number gives a value even where no cell holds one.
     */
    @Override
    public boolean checkRightHasNumber() {
        return true;
    }
}
