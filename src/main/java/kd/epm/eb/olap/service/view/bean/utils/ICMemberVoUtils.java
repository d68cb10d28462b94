package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * Member rows of the internal company dimension; they read and store as the common rows do.
 */
public class ICMemberVoUtils extends MemberVoUtils {

    /**
     * Passes the context on; it adds no behaviour of its own.
     */
    public ICMemberVoUtils(IMemberContext context) {
        super(context);
    }
}
