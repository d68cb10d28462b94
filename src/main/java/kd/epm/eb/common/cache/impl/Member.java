package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * A dimension member in one hierarchy: the dimension's own tree or a view's tree. Its
 * place in the tree (parent, children, long number, level, leaf) is built from the parents when the
 * model is loaded; the other values come from the stored member row.
 */
public class Member extends BaseCache {

    private final String dimNumber;
    private final DynamicObject row;
    private final int seq;
    private Member parent;
    /**
     * Filled by Dimension.setMembers with the children of this member's one tree.
     */
    private final List<Member> children = new ArrayList<>();
    private String longNumber;
    private int level;

    /**
     * The row may be null; the row getters below then give null, 0 or "+".
     */
    Member(Long id, String number, String name, String dimNumber, DynamicObject row, int seq) {
        super(id, number, name);
        this.dimNumber = dimNumber;
        this.row = row;
        this.seq = seq;
    }

    int getSeq() {
        return seq;
    }

    DynamicObject getRow() {
        return row;
    }

    /**
     * The parent must be placed first, because its level and long number are read here.
     */
    void place(Member parent) {
        this.parent = parent;
        // For example, BudgetPeriod is level 1, FY2024 is 2, FY2024.Q1 is 3 and FY2024.M01 is 4.
        this.level = parent == null ? 1 : parent.level + 1;
        // For example, BudgetPeriod!FY2024!FY2024.Q1!FY2024.M01.
        this.longNumber = parent == null ? getNumber() : parent.longNumber + '!' + getNumber();
    }

    List<Member> childList() {
        return children;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Member getParent() {
        return parent;
    }

    public List<Member> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** The numbers from the root down to this member, joined with '!'. */
    public String getLongNumber() {
        return longNumber;
    }

    /** The root is level 1. */
    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** This member and all its descendants, in tree order. */
    public List<Member> getAllMembers() {
        List<Member> all = new ArrayList<>();
        collect(this, all);
        return all;
    }

    private static void collect(Member member, List<Member> all) {
        all.add(member);
        for (Member child : member.children) {
            collect(child, all);
        }
    }

    /** A value of the stored member row as text, or null. */
    public String getPropertyValue(String property) {
        return row == null ? null : row.getString(property);
    }

    /** The dataset an Account member belongs to; null when none is stored. */
    public Long getDatasetId() {
        long id = row == null ? 0L : row.getLong("dataset");
        // A stored 0 means no dataset.
        return id == 0L ? null : id;
    }

    /** A Metric member's data type index (see MetricDataTypeEnum). */
    public String getDatatype() {
        return getPropertyValue("datatype");
    }

    public int getDecimalnum() {
        return row == null ? 0 : row.getInt("decimalnum");
    }

    /** The sign of AggOprtEnum the member rolls up with; "+" when none is stored. */
    public String getAggType() {
        String sign = getPropertyValue("aggoprt");
        // The stored sign is trimmed, so " - " reads as "-".
        return sign == null || sign.trim().isEmpty() ? AggOprtEnum.ADD.getSign() : sign.trim();
    }

    /** Whether the member's values roll up, that is it does not skip aggregation. */
    public boolean hasAgg() {
        // Any sign other than SKIP's counts as rolling up, an unknown one included.
        return !AggOprtEnum.SKIP.getSign().equals(getAggType());
    }

    /** A budget period's date. */
    public Date getPeriodDate() {
        return row == null ? null : row.getDate("perioddate");
    }

    /** Where the member came from (see MemberSourceEnum). */
    public String getSource() {
        return getPropertyValue("membersource");
    }
}
