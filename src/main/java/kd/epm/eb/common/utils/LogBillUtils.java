package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Log records (such as rule execution logs) kept in the store: read as whole objects, so that
 * changed ones can be written back.
 */
public class LogBillUtils {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection logs = new DynamicObjectCollection();
        // load returns whole stored objects rather than query rows, so they can be changed and
        // passed to updateLogs.
        logs.addAll(Arrays.asList(BusinessDataServiceHelper.load(entityName, selectFields, filters)));
        return logs;
    }

    /** Writes the given log records (read with query) back to the store. */
    public static void updateLogs(List<DynamicObject> logs) {
        // A null or empty list writes nothing and makes no save call.
        if (logs != null && !logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
