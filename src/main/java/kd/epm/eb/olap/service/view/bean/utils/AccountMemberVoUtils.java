package kd.epm.eb.olap.service.view.bean.utils;

import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * Member rows of the Account dimension; they read and store as the common rows do.
 */
public class AccountMemberVoUtils extends MemberVoUtils {

    /**
     * Passes the context on; it adds no behaviour of its own.
     */
    public AccountMemberVoUtils(IMemberContext context) {
        super(context);
    }
}
