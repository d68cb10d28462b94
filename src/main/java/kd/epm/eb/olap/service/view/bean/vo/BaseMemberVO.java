package kd.epm.eb.olap.service.view.bean.vo;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;

/**
 * What a row being imported and a stored member both carry: show number, name, aggregation sign, long number,
 * custom property values and, for a view member, where it came from.
 */
public abstract class BaseMemberVO implements IMemberVO {

    private String showNumber;
    private ILocaleString name;
    /**
     * Protected with no setter here: subclasses write it, MemberExcelVO by translating file text.
     */
    protected String aggoprt;
    private String longNumber;
    private Map<String, Object> propValues;
    /**
     * Null when none is known; MemberExcelVO stores such a member as made in the view.
     */
    private ViewMemberSourceEnum memberSource;
    /**
     * Null when the view member names no referenced view.
     */
    private Long refViewId;

    @Override
    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    @Override
    public String getLocaleName() {
        // Null when no name is set.
        return name == null ? null : name.getLocaleValue();
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** Custom property number to the value as a file writes it; null when there is none. */
    public Map<String, Object> getPropValues() {
        return propValues;
    }

    public void setPropValues(Map<String, Object> propValues) {
        this.propValues = propValues;
    }

    public ViewMemberSourceEnum getMemberSource() {
        return memberSource;
    }

    public void setMemberSource(ViewMemberSourceEnum memberSource) {
        this.memberSource = memberSource;
    }

    public Long getRefViewId() {
        return refViewId;
    }

    public void setRefViewId(Long refViewId) {
        this.refViewId = refViewId;
    }
}
