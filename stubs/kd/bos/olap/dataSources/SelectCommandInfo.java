package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the OLAP query command: plain data, the filters per dimension. */
public class SelectCommandInfo {

    private final List<DimensionFilterItem> filter = new ArrayList<>();

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

}
