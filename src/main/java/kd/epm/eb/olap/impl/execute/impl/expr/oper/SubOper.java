/*
 * Registers subtraction as OperationType.SUB, written "-" in every form.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Subtraction.
 */
public class SubOper extends AbstractOper {

    public SubOper() {
        super(OperationType.SUB, "-", "-", "-", true);
    }
}
