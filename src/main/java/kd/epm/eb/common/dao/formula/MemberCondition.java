package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * One condition of a function's member range: a member and the range around it (a RangeEnum index);
 * a condition with removeBoolean TRUE takes its members out of the range.
 */
public class MemberCondition implements Serializable {
    /**
     * Changing this makes earlier serialized conditions unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /**
     * A RangeEnum index held as text, which must be parsed before use.
     */
    private String range;
    /**
     * May be null. Only TRUE takes members out.
     */
    private Boolean removeBoolean;
    /**
     * A null view means the dimension's own tree when passed to the model cache.
     */
    private Long viewId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
