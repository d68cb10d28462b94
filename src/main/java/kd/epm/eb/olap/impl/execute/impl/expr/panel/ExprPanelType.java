package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * What a piece of the editing panel shows: plain text, or a rule member that the user can open.
 */
public enum ExprPanelType {
    /**
     * Inside this enum, a call like String.valueOf(...) resolves to this constant, not to
     * java.lang.String.
     */
    String,
    Member
}
