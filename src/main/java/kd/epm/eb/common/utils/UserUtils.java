package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * The current user of the request.
 */
public class UserUtils {

    public static long getUserId() {
        // Requires a current request context.
        return RequestContext.get().getCurrUserId();
    }
}
