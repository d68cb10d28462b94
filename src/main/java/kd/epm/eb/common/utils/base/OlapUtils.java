package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Cube helpers.
 */
public class OlapUtils {

    /** The dataset that an account member belongs to; null when the account is unknown. */
    public static Dataset getDatasetByAccountMember(Long modelId, String accountNumber) {
        // The model cache is built when none exists yet.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Looked up by number in the Account dimension of the model's cache; an unknown number
        // gives null.
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        return account == null ? null : modelCache.getDataSet(account.getDatasetId());
    }
}
