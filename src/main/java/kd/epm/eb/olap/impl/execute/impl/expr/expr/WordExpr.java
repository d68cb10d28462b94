package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * The word null: an empty value, e.g. to clear cells or to test a cell for no value in an IF.
 */
public class WordExpr extends LiteralExpr {

    public WordExpr(String name) {
        super(name);
    }

    public String getName() {
        // The name is the literal text the expression was built from.
        return toString();
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }

    @Override
    public String toMdx(Environment env) {
        // MDX and the short form both write the empty value as null.
        return "null";
    }

    @Override
    public String toShrekString(Environment env) {
        return "null";
    }
}
