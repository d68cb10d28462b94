package kd.epm.eb.common.permission.enums;

/**
 * The right a user has on a dimension member. Stored as "read" or "write"; the write right includes reading.
 */
public enum DimMembPermType {
    READ("read"), WRITE("write");

    private final String value;

    DimMembPermType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether a stored right gives this one. */
    public boolean grantedBy(String storedRight) {
        // A stored write right passes both READ and WRITE checks; a stored read right passes only
        // READ. Null matches neither.
        return value.equalsIgnoreCase(storedRight) || WRITE.value.equalsIgnoreCase(storedRight);
    }
}
