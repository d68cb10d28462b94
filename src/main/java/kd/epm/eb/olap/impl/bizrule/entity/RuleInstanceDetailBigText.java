package kd.epm.eb.olap.impl.bizrule.entity;

/** The large text of a rule run detail log (zipped in "executelog"): the exact ranges of the run, as JSON. */
public class RuleInstanceDetailBigText {
    /** The range the rule was executed on. */
    private String exescope;
    /** The data range (dimension number to members) pushed to the next rules. */
    private String datascope;

    /**
     * Both texts are stored as given; nothing here parses, zips or checks the JSON.
     */
    public String getExescope() {
        return exescope;
    }

    public void setExescope(String exescope) {
        this.exescope = exescope;
    }

    public String getDatascope() {
        return datascope;
    }

    public void setDatascope(String datascope) {
        this.datascope = datascope;
    }
}
