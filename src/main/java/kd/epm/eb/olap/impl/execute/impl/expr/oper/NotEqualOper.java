package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Not equal: "<>" in a formula and in MDX, "!=" in the short form.
 */
public class NotEqualOper extends AbstractOper {

    public NotEqualOper() {
        // When parsing, only "<>" maps back here, because getOperByStr has no case for "!=".
        super(OperationType.NOT_EQUAL, "<>", "<>", "!=", true);
    }
}
