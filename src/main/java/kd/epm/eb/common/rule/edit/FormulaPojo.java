package kd.epm.eb.common.rule.edit;

import java.util.List;

/**
 * A member written in a formula under its member key, as the rule editor keeps it: the main dimension's
 * member and the members of the other dimensions.
 */
public class FormulaPojo {
    /**
     * The number of the main dimension's member.
     */
    private String numberString;
    /**
     * Null until set, so readers must handle a missing list.
     */
    private List<FormulaMembPojo> notMainMemberList;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }
}
