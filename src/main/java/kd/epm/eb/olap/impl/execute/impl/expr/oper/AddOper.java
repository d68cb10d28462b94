/*
 * Plus, written + in formula, MDX and short form; ranges are joined.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Addition.
 */
public class AddOper extends AbstractOper {

    public AddOper() {
        super(OperationType.ADD, "+", "+", "+", true);
    }
}
