package kd.epm.eb.common.enums;

/**
 * Which members a member condition takes from its member, by index (the condition stores it as text).
 */
public enum RangeEnum {
    /** The member only. */
    ONLY(1),
    /** The member and all its descendants. */
    ALL(2),
    /** All descendants of the member, without the member. */
    ALL_EXCLUDE(3);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Takes an int, so a condition's text range must be parsed first. An unknown index throws
     * here, while AggType falls back to SUM.
     */
    public static RangeEnum getByIndex(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        throw new IllegalArgumentException("Unknown member range " + index);
    }
}
