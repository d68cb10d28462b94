package kd.epm.eb.common.olapdao;

/**
 * A dimension held at one member during a calculation (a "fix").
 */
public class FixMember {

    /**
     * Both numbers are fixed at construction and not checked against the model.
     */
    private final String dimNumber;
    private final String memberNumber;

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
