package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logic and written infix as a && b.
 */
public class LogicAndOper extends AbstractOper {

    public LogicAndOper() {
        // Same id as AndOper; MDX writes AND, and the short form keeps &&.
        super(OperationType.AND, "&&", "AND", "&&", true);
    }
}
