package kd.epm.eb.olap.service.view.bean;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;

/**
 * A member as stored: its row of the dimension's member table and, when it is in the view being
 * worked on, its view member. Show number, name, aggregation and parent number are those the view
 * shows when the member is in the view, else the member's own.
 */
public class DimensionViewMember implements IMemberVO {

    private final Long id;
    private final String number;
    private final Long parentId;
    private final int seq;
    private String showNumber;
    private ILocaleString name;
    private String aggoprt;
    private String parentNumber;
    private String longNumber;
    private Map<String, Object> propValues;

    private Long viewMemberId;
    private int viewSeq;
    private String viewParentNumber;
    private ViewMemberSourceEnum memberSource;
    private Long refViewId;

    public DimensionViewMember(Long id, String number, Long parentId, int seq) {
        this.id = id;
        this.number = number;
        this.parentId = parentId;
        this.seq = seq;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** Parent member id in the member table; null for the dimension root. */
    public Long getParentId() {
        return parentId;
    }

    public int getSeq() {
        return seq;
    }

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
        return name == null ? null : name.getLocaleValue();
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    @Override
    public String getParentNumber() {
        return isInView() ? viewParentNumber : parentNumber;
    }

    /** Parent number in the member table. */
    public String getMemberParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** Level in the member table: the dimension root is 1. */
    public int getLevel() {
        return longNumber == null ? 0 : longNumber.split("!").length;
    }

    /** Custom property number to the value as a file writes it. */
    public Map<String, Object> getPropValues() {
        return propValues;
    }

    public void setPropValues(Map<String, Object> propValues) {
        this.propValues = propValues;
    }

    public boolean isInView() {
        return viewMemberId != null;
    }

    public Long getViewMemberId() {
        return viewMemberId;
    }

    /** Puts the member into the view: its view member id and its order among its siblings there. */
    public void setView(Long viewMemberId, int viewSeq) {
        this.viewMemberId = viewMemberId;
        this.viewSeq = viewSeq;
    }

    public int getViewSeq() {
        return viewSeq;
    }

    public String getViewParentNumber() {
        return viewParentNumber;
    }

    public void setViewParentNumber(String viewParentNumber) {
        this.viewParentNumber = viewParentNumber;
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
