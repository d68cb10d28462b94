/*
 * Carries the parameters of a cube read as plain mutable fields, each with a getter and setter;
 * nothing is checked or copied, so a caller reads back exactly the map and Boolean objects it set,
 * and each field is null until set.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;
import java.util.Set;

/**
 * A cube read: the model, the members per dimension (as sets, or one member each), and whether
 * to read the leaves below them.
 */
public class OlapPojo {

    /**
     * Boxed, so it is null until set; no default model is filled in.
     */
    private Long modelIdLong;
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    private Map<String, String> dimensionAndMemberNumberMap;
    /**
     * A Boolean rather than a primitive flag, so a read can leave it unset (null) as distinct from
     * false.
     */
    private Boolean leafMemberBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public void setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
    }

    public Boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public void setLeafMemberBoolean(Boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
    }
}
