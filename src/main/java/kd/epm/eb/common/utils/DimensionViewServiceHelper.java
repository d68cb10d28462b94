package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The views of a model's dimensions.
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /** Dimension id to view number to view id, for the views of the model (entity eb_dimensionview). */
    public Map<Long, Map<String, Long>> queryDimViewMap(Long modelId) {
        Map<Long, Map<String, Long>> dimViewMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,dimension",
                new QFilter("model", "=", modelId).toArray())) {
            // Views are grouped per dimension. When a number repeats within a dimension, the id of
            // the last row read wins.
            dimViewMap.computeIfAbsent(row.getLong("dimension"), k -> new HashMap<>(4))
                    .put(row.getString("number"), row.getLong("id"));
        }
        // A model with no views gives an empty map, never null.
        return dimViewMap;
    }
}
