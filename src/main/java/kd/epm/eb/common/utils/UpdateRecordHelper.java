package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Records of upgrades that have been done (entity eb_updaterecord, field number), such as
 * "oldrule_" + model id once the old rules of a model are upgraded.
 */
public class UpdateRecordHelper {

    public static boolean isUpdated(String number) {
        // Only whether a record with the number exists counts; no other field is read.
        return QueryServiceHelper.exists("eb_updaterecord", new QFilter("number", "=", number).toArray());
    }
}
