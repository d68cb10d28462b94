package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logic or written infix as a || b.
 */
public class LogicOrOper extends AbstractOper {

    public LogicOrOper() {
        // MDX writes OR, and the short form keeps ||; ranges are joined.
        super(OperationType.OR, "||", "OR", "||", true);
    }
}
