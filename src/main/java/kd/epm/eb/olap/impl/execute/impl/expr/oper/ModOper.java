package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Remainder of a division.
 */
public class ModOper extends AbstractOper {

    public ModOper() {
        // The same "%" is written in the formula, in MDX and in the short form.
        super(OperationType.MOD, "%", "%", "%", false);
    }
}
