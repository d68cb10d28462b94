package kd.epm.eb.common.permission.pojo;

import java.util.Set;

/**
 * A permission group: the dimensions whose members its rights are given on, together.
 */
public class PermDimGroup {

    private final Set<String> dimNums;

    /**
     * The set is kept as given, so later changes to it show through.
     */
    public PermDimGroup(Set<String> dimNums) {
        this.dimNums = dimNums;
    }

    public Set<String> getDimNums() {
        return dimNums;
    }
}
