package kd.epm.eb.common.cache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * The model caches, one per model. A cache is read again when the model's stored "dimversion" has
 * changed since it was read, except on a thread that has said not to check it for that model.
 */
public final class ModelCacheContext {

    /**
     * Any getOrCreate without the no-check flag reads eb_model once to compare versions.
     */
    private static final Map<Long, ModelCacheHelper> CACHES = new ConcurrentHashMap<>();
    /**
     * Held per thread, so one thread's flag does not change what others check.
     */
    private static final ThreadLocal<Set<Long>> NO_CHECK_VERSION = ThreadLocal.withInitial(HashSet::new);

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        if (modelId == null) {
            throw new KDBizException("No model given.");
        }
        ModelCacheHelper cache = CACHES.get(modelId);
        if (cache != null && !NO_CHECK_VERSION.get().contains(modelId)) {
            DynamicObject row = QueryServiceHelper.queryOne("eb_model", "dimversion", new QFilter("id", "=", modelId).toArray());
            // A model whose row is gone also drops its cache and is loaded again.
            if (row == null || row.getLong("dimversion") != cache.getVersion()) {
                cache = null;
            }
        }
        // A model not yet cached is loaded even when the thread has set the no-check flag.
        if (cache == null) {
            cache = ModelCacheHelper.load(modelId);
            CACHES.put(modelId, cache);
        }
        return cache;
    }

    /** From now on this thread uses the model's cache as it is, without checking the stored version. */
    public static void setNoCheckVersion(Long modelId) {
        NO_CHECK_VERSION.get().add(modelId);
    }
}
