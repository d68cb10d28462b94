/*
 * Less-or-equal, written <= in all three forms; ranges are joined.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Less than or equal.
 */
public class LessEqualOper extends AbstractOper {

    public LessEqualOper() {
        super(OperationType.LESS_EQUAL, "<=", "<=", "<=", true);
    }
}
