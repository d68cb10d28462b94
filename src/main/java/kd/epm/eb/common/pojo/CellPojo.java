package kd.epm.eb.common.pojo;

import java.util.Map;

/**
 * A cube cell for display: its member per dimension and its value as text.
 */
public class CellPojo {

    private Map<String, String> dimensionAndMemberStringMap;
    private String valueString;

    /**
     * The map is kept as given, not copied, so later changes to it show in the cell.
     */
    public void setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
