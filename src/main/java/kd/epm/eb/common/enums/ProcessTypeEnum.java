package kd.epm.eb.common.enums;

/**
 * The kind of process that reads variable values; the index is what the variable store keeps.
 */
public enum ProcessTypeEnum {
    RULE(1);

    /**
     * The variable store keeps this number, so it must not change.
     */
    private final int index;

    ProcessTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
