package kd.epm.eb.common.dao.formula;

import java.util.ArrayList;
import java.util.List;

/** A dimension group kept in a rule function's values (JSON): the members it references, one per dimension. */
public class FormulaMemberPojo {
    /**
     * Starts empty, so lookups work before a set. Setting null makes getRefDimMemberByDimNum throw
     * NullPointerException.
     */
    private List<DimMemberPojo> refDimMembers = new ArrayList<>();

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }

    /** The referenced member of that dimension, null when the group has none. */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        // If a dimension appears twice, the first entry wins. Entries with no dimNumber are
        // skipped, and a null argument finds nothing.
        for (DimMemberPojo pojo : refDimMembers) {
            if (pojo.getDimNumber() != null && pojo.getDimNumber().equals(dimNumber)) {
                return pojo;
            }
        }
        return null;
    }
}
