package kd.epm.eb.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * Global ids handed out by the platform.
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        // Each call asks the platform for a new long id.
        return DBServiceHelper.genGlobalLongId();
    }
}
