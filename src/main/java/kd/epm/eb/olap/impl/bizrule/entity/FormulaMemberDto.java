/*
 * Plain mutable bean. Every field starts null, except variable, which starts false. Each one is
 * filled through its setter with no checks, and toString is the only method that derives a value.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * One member of a formula item as a rule keeps it (the JSON list of eb_bizrulesetacc's "dimenstionjsonfix"):
 * the dimension and the member referenced.
 */
public class FormulaMemberDto {
    private Long id;
    private String number;
    private String longNumber;
    private String name;
    private String dimNumber;
    private String dimShortNumber;
    /** The member is a period variable, resolved per run. */
    private boolean variable;
    private Long viewId;
    private String viewNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    /**
     * When true, number names a period variable and not a member; TemplateVarCommonUtil.checkIsVar
     * answers the same question from the store, given a number and a dimension number.
     */
    public boolean getVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    /**
     * viewId and viewNumber are set separately, and nothing here keeps the two in step.
     */
    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    @Override
    public String toString() {
        return dimNumber + "@" + number;
    }

}
