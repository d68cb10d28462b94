/*
 * Greater-or-equal, written >= in all three forms; ranges are joined.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Greater than or equal.
 */
public class GreaterEqualOper extends AbstractOper {

    public GreaterEqualOper() {
        super(OperationType.GREATER_EQUAL, ">=", ">=", ">=", true);
    }
}
