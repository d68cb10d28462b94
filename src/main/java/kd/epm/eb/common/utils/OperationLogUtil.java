package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The user operation log: one record per operation in the store (entity eb_operationlog).
 */
public class OperationLogUtil {

    /**
     * @param appNumber  application of the operation, such as "bgmd"
     * @param entityName business object operated on, such as "eb_bizruleset"
     * @param opKey      operation key
     * @param opNumber   operation number
     * @param opName     operation name
     * @param opDesc     what was done
     * @param orgId      organisation of the operation; null for none
     */
    public static void log(String appNumber, String entityName, String opKey, String opNumber,
                           MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, Long orgId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_operationlog");
        record.set("app", appNumber);
        record.set("entity", entityName);
        record.set("opkey", opKey);
        record.set("opnumber", opNumber);
        // The text is resolved when the record is written; a null enum stores null.
        record.set("opname", opName == null ? null : opName.loadKDString());
        record.set("opdesc", opDesc == null ? null : opDesc.loadKDString());
        // No organisation is stored as 0, the id meaning none.
        record.set("org", orgId == null ? 0L : orgId);
        // The user comes from the current request, so this must run inside one.
        record.set("user", UserUtils.getUserId());
        record.set("opdate", TimeServiceHelper.now());
        // One save per call; nothing is batched.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
