package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * Member rows of a dimension held in the user-defined member tree; they read and store as the common rows do.
 */
public class UserDefinedMemberVoUtils extends MemberVoUtils {

    /**
     * Passes the context on; it adds no behaviour of its own.
     */
    public UserDefinedMemberVoUtils(IMemberContext context) {
        super(context);
    }
}
