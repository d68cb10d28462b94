package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * "=": the assignment at the top of a rule, and the equality inside a condition, which the short form writes "==".
 */
public class AssignmentOper extends AbstractOper {

    public AssignmentOper() {
        // The short form writes ==, so a condition compares instead of assigning.
        super(OperationType.ASSIGNMENT, "=", "=", "==", true);
    }
}
