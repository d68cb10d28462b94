package kd.epm.eb.common.f7;

import java.io.Serializable;

/**
 * One member of a member range, as chosen in a member selection: the member (or a variable) with
 * its range (RangeEnum index as text) and view. With a property number set, it picks instead the
 * members whose custom property has the value numbered by number.
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds a variable's number when the condition stands for a variable. With property set, it
     * holds a property value's number.
     */
    private String number;
    private String name;
    private String longnumber;
    /**
     * The RangeEnum index as text. For example, "2" means the member and all its descendants.
     * Parse it before RangeEnum.getByIndex.
     */
    private String range;
    private String viewNumber;
    /**
     * When set, number names a value of this custom property, not a member.
     */
    private String property;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
