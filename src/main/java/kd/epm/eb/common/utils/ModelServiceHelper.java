package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model services.
 */
public class ModelServiceHelper {

    /**
     * Whether the user administers the model, which gives rights over every member: a record of
     * entity eb_modeladmin (fields model, user) names the user for the model.
     */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        // No user or no model never has root rights, and the store is not queried.
        if (IDUtils.isNull(userId) || IDUtils.isNull(modelId)) {
            return false;
        }
        return QueryServiceHelper.exists("eb_modeladmin",
                new QFilter("model", "=", modelId).and("user", "=", userId).toArray());
    }
}
