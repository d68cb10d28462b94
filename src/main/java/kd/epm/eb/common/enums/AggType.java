package kd.epm.eb.common.enums;

/**
 * How a rule's right-side item aggregates its range, stored as the item's "aggtype" index.
 */
public enum AggType {
    SUM(0),
    AVG(1),
    AVGS(2),
    MAX(3),
    MIN(4),
    XRANGE(5);

    private final int index;

    AggType(int index) {
        this.index = index;
    }

    /** The type of an index; an unknown or missing index is a plain sum. */
    public static AggType getByIndex(Integer index) {
        for (AggType type : values()) {
            // A null index never matches, so null falls through to SUM just like an unknown index.
            if (index != null && type.index == index) {
                return type;
            }
        }
        return SUM;
    }

    /** A sum can be read from the cube cell by cell; the other aggregations need the rule engine. */
    public static boolean needAlgoCalc(AggType type) {
        // Null needs no rule engine, the same as SUM.
        return type != null && type != SUM;
    }
}
