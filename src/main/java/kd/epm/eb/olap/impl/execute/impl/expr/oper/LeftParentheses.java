package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Marker of an open bracket on the parser's operator stack; a bracket still open at the end is an error.
 */
public class LeftParentheses extends AbstractOper {

    public LeftParentheses() {
        // The bracket itself in every form, flagged as union.
        super(OperationType.LEFT_PARENTHESES, "(", "(", "(", true);
    }
}
