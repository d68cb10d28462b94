package kd.epm.eb.olap.service.view.bean;

import kd.epm.eb.olap.service.view.bean.vo.BaseMemberVO;

/**
 * A member as stored: its row of the dimension's member table and, when it is in the view being
 * worked on, its view member. Show number, name, aggregation and parent number are those the view
 * shows when the member is in the view, else the member's own.
 */
public class DimensionViewMember extends BaseMemberVO {

    private final Long id;
    private final String number;
    private final Long parentId;
    private final int seq;
    private String parentNumber;

    private Long viewMemberId;
    private int viewSeq;
    private String viewParentNumber;

    /**
     * The id is null for a member that only the view holds.
     */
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

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    @Override
    public String getParentNumber() {
        // In the view, a member whose view parent is unknown gives null here even when the member
        // table names a parent.
        return isInView() ? viewParentNumber : parentNumber;
    }

    /** Parent number in the member table. */
    public String getMemberParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /** Level in the member table: the dimension root is 1. */
    public int getLevel() {
        // Example: long number Root!A!B gives 3; no long number gives 0.
        return getLongNumber() == null ? 0 : getLongNumber().split("!").length;
    }

    public boolean isInView() {
        // Being in the view means having a view member id.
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
}
