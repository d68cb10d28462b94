package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Separates function arguments; the parser splits the comma nodes back into argument lists.
 */
public class CommaOper extends AbstractOper {

    public CommaOper() {
        // Same text everywhere; the ranges of the arguments are joined.
        super(OperationType.COMMA, ",", ",", ",", true);
    }
}
