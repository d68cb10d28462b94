package kd.epm.eb.common.enums.dimensionEnums;

/**
 * Where a dimension member came from, stored as its "membersource" index.
 */
public enum MemberSourceEnum {
    /** Imported from a file. */
    FILE_IMPORT("2"),
    /** Brought over from the platform's base data and kept out of sight (not used as a leaf for data). */
    COSMIC_INVISIBLE("5");

    /**
     * Kept as text, so compare it with the stored string rather than parsing it to a number.
     */
    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
