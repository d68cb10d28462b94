package kd.epm.eb.common.elasticsearch;

/**
 * The event that changed cube data, recorded with the data audit of a save.
 */
public enum OlapDataAuditEventEnum {
    /** Cells written by a business rule calculation. */
    BizRule("bizrule");

    private final String code;

    /**
     * The code is what the audit records, so changing it splits the history.
     */
    OlapDataAuditEventEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
