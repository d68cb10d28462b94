package kd.epm.eb.common.dao.formula;

/** One member of a dimension group: the dimension and the member referenced. */
public class DimMemberPojo {
    private String dimNumber;
    /**
     * The member's number within the dimension named by dimNumber. Groups are searched by
     * dimNumber only.
     */
    private String number;
    private String name;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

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
}
