package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashSet;
import java.util.Set;

/** The members a rule function refers to on its dimension, as RuleService puts them into the right items. */
public class FunctionRefMember {
    /** The function's dimension; null for a function on no dimension (text functions). */
    private String dimNumber;
    /** Every member the function may read. */
    private Set<String> members = new LinkedHashSet<>();
    /** The members it reads for the rule's left members; null when that is all of members. */
    private Set<String> filterMembers;
    /** The member depends on the cell (the function starts from the current member). */
    private boolean skip;
    /** The function gives a member set, gone through per cell. */
    private boolean loop;
    /** The function names members of its own. */
    private boolean hasRefMember;
    /** Custom properties the function reads. */
    private Set<String> refPropSet;
    /** XRange: its second dimension. */
    private FunctionRefMember otherFuncRefMem;
    /** The nested function (relation or text function). */
    private FunctionRefMember otherFuncRefMem2;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * Starts as an empty set in insertion order; setMembers replaces it, and the order is then
     * whatever the caller gives.
     */
    public Set<String> getMembers() {
        return members;
    }

    public void setMembers(Set<String> members) {
        this.members = members;
    }

    /**
     * Only Prior sets this: the members OFFSET places away from each left member.
     */
    public Set<String> getFilterMembers() {
        return filterMembers;
    }

    public void setFilterMembers(Set<String> filterMembers) {
        this.filterMembers = filterMembers;
    }

    /**
     * RuleFunction.genRefMember always sets skip and hasRefMember as opposites.
     */
    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isHasRefMember() {
        return hasRefMember;
    }

    public void setHasRefMember(boolean hasRefMember) {
        this.hasRefMember = hasRefMember;
    }

    /**
     * Null, not an empty set, when the function reads no property.
     */
    public Set<String> getRefPropSet() {
        return refPropSet;
    }

    public void setRefPropSet(Set<String> refPropSet) {
        this.refPropSet = refPropSet;
    }

    /**
     * Built with no single-member item, so only its second range or the cell's member starts it.
     */
    public FunctionRefMember getOtherFuncRefMem() {
        return otherFuncRefMem;
    }

    public void setOtherFuncRefMem(FunctionRefMember otherFuncRefMem) {
        this.otherFuncRefMem = otherFuncRefMem;
    }

    /**
     * This may carry a nested function of its own, one level for each nesting.
     */
    public FunctionRefMember getOtherFuncRefMem2() {
        return otherFuncRefMem2;
    }

    public void setOtherFuncRefMem2(FunctionRefMember otherFuncRefMem2) {
        this.otherFuncRefMem2 = otherFuncRefMem2;
    }
}
