/*
 * Less-than, written < in all three forms; ranges are joined.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Less than.
 */
public class LessthanOper extends AbstractOper {

    public LessthanOper() {
        super(OperationType.LESS_THAN, "<", "<", "<", true);
    }
}
