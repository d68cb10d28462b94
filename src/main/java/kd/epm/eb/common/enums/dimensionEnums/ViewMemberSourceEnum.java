package kd.epm.eb.common.enums.dimensionEnums;

/**
 * Where a member of a dimension view came from, stored as the view member's "membersource" index: made
 * in the view itself, or referenced from another view of the same dimension (inner) or from outside it.
 */
public enum ViewMemberSourceEnum {
    SELF("1"),
    INNER_REF("2"),
    OUTER_REF("3");

    private final String index;

    ViewMemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** The source stored under this index; null for an unknown or empty index. */
    public static ViewMemberSourceEnum getByIndex(String index) {
        for (ViewMemberSourceEnum source : values()) {
            // Calling equals on the constant's index means a null argument falls through to null
            // instead of throwing.
            if (source.index.equals(index)) {
                return source;
            }
        }
        // Callers must handle null, because unlike RangeEnum this does not throw.
        return null;
    }
}
