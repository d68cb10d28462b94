/*
 * Greater-than, written > in all three forms; ranges are joined.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Greater than.
 */
public class GreaterThanOper extends AbstractOper {

    public GreaterThanOper() {
        super(OperationType.GREATER_THAN, ">", ">", ">", true);
    }
}
