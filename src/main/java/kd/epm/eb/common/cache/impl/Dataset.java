package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dataset (one cube) of a model: its business model, its dimensions in order and the view each
 * dimension is seen through.
 */
public class Dataset extends BaseCache {

    private final Long businessModelId;
    private final List<Dimension> dimensions = new ArrayList<>();
    private final Map<String, Long> views = new LinkedHashMap<>();

    public Dataset(Long id, String number, String name, Long businessModelId) {
        super(id, number, name);
        this.businessModelId = businessModelId;
    }

    void addDimension(Dimension dimension, Long viewId) {
        dimensions.add(dimension);
        // A dimension seen through its own tree (view null or 0) is still in dimensions but has no
        // entry in views.
        if (viewId != null && viewId != 0L) {
            views.put(dimension.getNumber(), viewId);
        }
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public List<Dimension> getDimensions() {
        // Read-only; only addDimension in this package changes the list.
        return Collections.unmodifiableList(dimensions);
    }

    /** Dimension number to view id, for the dimensions seen through a view. */
    public Map<String, Long> getViews() {
        return Collections.unmodifiableMap(views);
    }

    /** The number of the dataset's cube on the OLAP server: "CUBE" + number + id. */
    public String getCubeNumber() {
        // For example, number DS and id 42 give CUBEDS42.
        return "CUBE" + getNumber() + getId();
    }
}
