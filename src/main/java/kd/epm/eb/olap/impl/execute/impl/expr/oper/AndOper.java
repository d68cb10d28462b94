package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logic and, written AND(a, b) in a formula.
 */
public class AndOper extends AbstractOper {

    public AndOper() {
        // The short form writes &&. This shares the AND id with LogicAndOper.
        super(OperationType.AND, "AND", "AND", "&&", true);
    }
}
