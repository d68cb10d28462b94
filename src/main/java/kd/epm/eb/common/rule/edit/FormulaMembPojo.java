package kd.epm.eb.common.rule.edit;

/** A member of a formula member on a dimension other than the rule's main dimension. */
public class FormulaMembPojo {
    /**
     * The dimension the member belongs to, so members of several dimensions can sit in one list.
     */
    private String dimNumber;
    private String numberString;
    /**
     * The id is kept as text, so comparing it with Long ids needs a conversion.
     */
    private String memberIdString;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
    }
}
