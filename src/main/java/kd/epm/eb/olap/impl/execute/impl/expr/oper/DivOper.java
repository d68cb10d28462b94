package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Division; the short form writes it as div(a , b , null ), see BinaryExpr.
 */
public class DivOper extends AbstractOper {

    public DivOper() {
        // Not union: both sides are needed, so their ranges are crossed.
        super(OperationType.DIV, "/", "/", "/", false);
    }
}
