package kd.epm.eb.common.enums;

/**
 * How a member's value rolls up into its parent, stored as the member's "aggoprt" sign.
 */
public enum AggOprtEnum {
    ADD("+"),
    SUBTRACT("-"),
    /** The member does not roll up into its parent. */
    SKIP("x");

    /**
     * The sign is what gets stored for a member, so changing one would misread members already
     * saved.
     */
    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
