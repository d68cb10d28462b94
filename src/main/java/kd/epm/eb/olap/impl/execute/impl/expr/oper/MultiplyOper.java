package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Multiplication: both sides are needed.
 */
public class MultiplyOper extends AbstractOper {

    public MultiplyOper() {
        // "*" is written alike in the formula, in MDX and in the short form.
        super(OperationType.MULTIPLY, "*", "*", "*", false);
    }
}
