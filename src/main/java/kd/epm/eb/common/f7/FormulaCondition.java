/*
 * Holds, for one dimension of a rule's use scope, the dimension's number and id with the member
 * conditions that choose its members. It is plain serializable state, filled through setters and
 * read back by number and member list.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.List;

/**
 * The member range of one dimension in a rule's use scope.
 */
public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumber;
    private Long dimension;
    private List<MemberCondition> memberList;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
