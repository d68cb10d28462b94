/*
 * Holds one side's members and the values read for them. All fields but values are plain getter
 * and setter pairs. values is a private list that only addValue appends to and only getValue
 * reads, so values gather in the order they are added and can't be reset or replaced.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;

/** One side of a shown rule (the cell or a right item): its members and the values read for them. */
public class ReportShowBizRuleMemberBo {
    private String memberKey;
    private boolean left;
    private Long dataSetId;
    private String[] dimensionNums;
    /** Name of the main dimension's member. */
    private String name;
    private String accountName;
    /** Every dimension has one member, so the item can be traced further. */
    private boolean canTraceBack = true;
    private Map<String, String> dimNumberToMemberNumber;
    private Map<String, Set<String>> dimToMemMap;
    private AggType aggType;
    private RealDataType dataType;
    private String refFunctionKey;
    /**
     * Final and made empty at construction, so addValue never meets a null list; no setter or
     * getter hands it out.
     */
    private final List<String> values = new ArrayList<>();

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * Returns the stored array, not a copy, so writes into it change this object.
     */
    public String[] getDimensionNums() {
        return dimensionNums;
    }

    public void setDimensionNums(String[] dimensionNums) {
        this.dimensionNums = dimensionNums;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isCanTraceBack() {
        return canTraceBack;
    }

    /**
     * The field starts true, so only an explicit false here marks the item as not traceable.
     */
    public void setCanTraceBack(boolean canTraceBack) {
        this.canTraceBack = canTraceBack;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return dimToMemMap;
    }

    public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }

    public AggType getAggType() {
        return aggType;
    }

    public void setAggType(AggType aggType) {
        this.aggType = aggType;
    }

    public RealDataType getDataType() {
        return dataType;
    }

    public void setDataType(RealDataType dataType) {
        this.dataType = dataType;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    /**
     * Appends as given, null or duplicate alike; a null value still counts toward the size
     * getValue checks.
     */
    public void addValue(String value) {
        values.add(value);
    }

    /** The value read: null when none, the value when one, else the list of the values of each cell. */
    public Object getValue() {
        // No addValue call yet gives null, which a caller can't tell from a single null value
        // added.
        if (values.isEmpty()) {
            return null;
        }
        // Example: after addValue("5") alone this gives "5"; after "5" and "7" it gives a new list
        // [5, 7], a copy, so the caller can't change values through it.
        return values.size() == 1 ? values.get(0) : new ArrayList<>(values);
    }
}
