package kd.bos.olap.dataSources;

import java.util.List;

/** Stand-in for the OLAP query command's filter of one dimension: its name and member numbers. */
public class DimensionFilterItem {

    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
