package kd.epm.eb.common.cache.threadlocal;

import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;

/**
 * What a worker thread sets or asks about the model it works on.
 */
public final class EpmThreadLocalUtils {

    /**
     * Static helpers only.
     */
    private EpmThreadLocalUtils() {
    }

    /** On this thread the model's cache is used as it is, without checking whether its dimensions changed. */
    public static void setDimNoCheckVersion(Long modelId) {
        ModelCacheContext.setNoCheckVersion(modelId);
    }

    /** The numbers of the dimension's members the current user has the right on; null when the dimension is not controlled. */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                                 DimMembPermType permType, boolean withParents) {
        // Only forwards to DimMembPermHelper. Its rules decide what null and withParents mean.
        return DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModelId, viewId, permType, withParents);
    }

    /** The checker of the current user's write rights on the dataset's members. */
    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        // Only forwards. Whether the checker is new or shared is up to DimMembPermHelper.
        return DimMembPermHelper.getWritePermChecker(modelId, datasetId);
    }
}
