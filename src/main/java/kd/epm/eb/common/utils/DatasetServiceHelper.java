package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * Datasets by id, through the cache of the model that holds them.
 */
public class DatasetServiceHelper {

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The dataset, or null when no dataset has the id. */
    public Dataset getDataSet(Long datasetId) {
        if (IDUtils.isNull(datasetId)) {
            return null;
        }
        // Only the owning model is read from the store; the dataset itself comes from that model's
        // cache.
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", datasetId).toArray());
        // A model id of 0 counts as no model, so the dataset is treated as not found.
        if (row == null || row.getLong("model") == 0L) {
            return null;
        }
        return ModelCacheContext.getOrCreate(row.getLong("model")).getDataSet(datasetId);
    }
}
