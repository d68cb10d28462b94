package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * The custom property caches, one per model, read on first use (see MemberPropCache.makeSureNew to read again).
 */
public final class MemberPropCacheService {

    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    private MemberPropCacheService() {
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        // One cache per model id, built once even under concurrent calls and never removed. A null
        // id throws NullPointerException.
        return CACHES.computeIfAbsent(modelId, MemberPropCache::new);
    }
}
