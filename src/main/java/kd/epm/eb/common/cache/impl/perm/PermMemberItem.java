package kd.epm.eb.common.cache.impl.perm;

import kd.epm.eb.common.cache.impl.Member;

/**
 * A member of the model cache to check a right on; a member not to check is passed over.
 */
public class PermMemberItem {

    /**
     * When false, no right is checked for the member, whatever member is held.
     */
    private final boolean check;
    private final Member member;

    public PermMemberItem(boolean check, Member member) {
        this.check = check;
        this.member = member;
    }

    public boolean isCheck() {
        return check;
    }

    public Member getMember() {
        return member;
    }
}
