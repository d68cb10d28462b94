package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logic or, written OR(a, b) in a formula.
 */
public class OrOper extends AbstractOper {

    public OrOper() {
        // When parsing, only "OR" maps here, because "||" gives LogicOrOper instead.
        super(OperationType.OR, "OR", "OR", "||", true);
    }
}
