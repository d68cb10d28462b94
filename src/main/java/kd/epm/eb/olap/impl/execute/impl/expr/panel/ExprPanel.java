package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * One piece of a rule as the editing panel shows it, left to right: its text and, for a member or
 * a function, the value the report holds for it. A function's pieces carry the function key and
 * their position in it (backstage key and seq), so the panel can tell which function they belong to.
 */
public class ExprPanel {

    private final String key;
    private final ExprPanelType type;
    private final boolean clickable;
    /**
     * Text only grows, since no call clears it. Each call to addShowStringAndValue appends to what
     * is there.
     */
    private final StringBuilder showString = new StringBuilder();
    private String value;
    private String backStageKey;
    /**
     * Stays null until addBackStageKeyAndSeq is called, so null marks a piece that belongs to no
     * function.
     */
    private Integer seq;

    public ExprPanel(String key, ExprPanelType type, boolean clickable) {
        this.key = key;
        this.type = type;
        this.clickable = clickable;
    }

    /**
     * Appends the text; a non-null value replaces the value held.
     */
    public void addShowStringAndValue(String showString, String value) {
        // A null text is skipped, so a piece can take a value without any text being added.
        if (showString != null) {
            this.showString.append(showString);
        }
        if (value != null) {
            this.value = value;
        }
    }

    public void addBackStageKeyAndSeq(String backStageKey, int seq) {
        this.backStageKey = backStageKey;
        this.seq = seq;
    }

    public boolean isClickable() {
        return clickable;
    }

    public String getBackStageKey() {
        return backStageKey;
    }

    public String getKey() {
        return key;
    }

    public ExprPanelType getType() {
        return type;
    }

    public String getShowString() {
        return showString.toString();
    }

    public String getValue() {
        return value;
    }

    public Integer getSeq() {
        return seq;
    }

    @Override
    public String toString() {
        // Gives the text only, never the value.
        return getShowString();
    }
}
