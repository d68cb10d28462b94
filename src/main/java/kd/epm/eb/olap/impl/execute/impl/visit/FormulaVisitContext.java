package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;

/**
 * Where FormulaVisit stands in the tree: the operator of the enclosing binary expression, which
 * decides whether a binary expression is written in brackets. A new context is the top of a formula.
 */
public class FormulaVisitContext {

    private final AbstractOper parentOper;

    public FormulaVisitContext() {
        // No parent operator: a binary expression here is written without brackets.
        this(null);
    }

    public FormulaVisitContext(AbstractOper parentOper) {
        this.parentOper = parentOper;
    }

    public AbstractOper getParentOper() {
        return parentOper;
    }
}
