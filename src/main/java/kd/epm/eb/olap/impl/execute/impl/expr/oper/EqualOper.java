package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Equality written "=="; MDX compares with "=".
 */
public class EqualOper extends AbstractOper {

    public EqualOper() {
        // MDX compares with a single =, so == is turned into = there.
        super(OperationType.EQUAL, "==", "=", "==", true);
    }
}
