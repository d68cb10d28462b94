package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * An operator of the rule language: its id (SID, see OperationType), its text as written in a
 * formula, in MDX and in the OLAP server's short form, and whether the ranges of its two sides are
 * joined (union) or crossed when a rule's range is analysed.
 */
public abstract class AbstractOper {

    private final int sid;
    private final String formulaOper;
    private final String oper;
    private final String operForShrek;
    private final boolean union;

    protected AbstractOper(int sid, String formulaOper, String oper, String operForShrek, boolean union) {
        this.sid = sid;
        this.formulaOper = formulaOper;
        this.oper = oper;
        this.operForShrek = operForShrek;
        this.union = union;
    }

    /**
     * The ids come from OperationType. AndOper and LogicAndOper share the AND id.
     */
    public int getSID() {
        return sid;
    }

    /**
     * The text as written in a rule formula, e.g. "<>" or "AND".
     */
    public String getFormulaOper() {
        return formulaOper;
    }

    /**
     * The text in MDX, also shown on the editing panel.
     */
    public String getOper() {
        return oper;
    }

    /**
     * This is the text used in the OLAP server's short form, e.g. "&&" for AND.
     */
    public String getOperForShrek() {
        return operForShrek;
    }

    /**
     * True when a side alone can give the result (+, -, comparisons, logic); false when both sides
     * are needed (*, /, %).
     */
    public boolean isUnion() {
        return union;
    }

    @Override
    public String toString() {
        // Printing an operator gives its formula text, not its MDX.
        return formulaOper;
    }
}
