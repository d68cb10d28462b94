package kd.epm.eb.common.enums;

/**
 * The system dimensions of a model: the number each is stored under and the short number used in MDX
 * and in the OLAP server's cube (for example {@code `BP`.CurrentMember}).
 */
public enum SysDimensionEnum {
    Entity("Entity", "E"),
    Account("Account", "A"),
    BudgetPeriod("BudgetPeriod", "BP"),
    Version("Version", "V"),
    DataType("DataType", "D"),
    AuditTrail("AuditTrail", "T"),
    ChangeType("ChangeType", "C"),
    Currency("Currency", "U"),
    InternalCompany("InternalCompany", "I"),
    Metric("Metric", "M");

    private final String number;
    /**
     * MDX and the cube refer to dimensions by these, so each must stay unique and unchanged while
     * cubes exist.
     */
    private final String shortNumber;

    SysDimensionEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
