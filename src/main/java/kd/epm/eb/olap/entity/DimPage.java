package kd.epm.eb.olap.entity;

import java.util.List;

/**
 * One page of a dimension's members when a member scope is paged.
 */
public class DimPage {

    private final String dimNumber;
    private final List<String> members;

    /**
     * The list is kept, not copied, so later changes by the caller show in getMembers.
     */
    public DimPage(String dimNumber, List<String> members) {
        this.dimNumber = dimNumber;
        this.members = members;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }
}
