package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * The formula text that FormulaVisit wrote for an expression.
 */
public class FormulaVisitResult {

    private final String formulaStr;

    public FormulaVisitResult(String formulaStr) {
        // This is "" when the visited expression was null.
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    @Override
    public String toString() {
        return formulaStr;
    }
}
