package kd.epm.eb.common.permission.membPerm;

/**
 * A member (by id) to check a right on; a member not to check is passed over.
 */
public class MemberItem {

    /**
     * When false, the member is left out of the check whatever memberId holds; a null id is passed
     * over the same way.
     */
    private final boolean check;
    private final Long memberId;

    public MemberItem(boolean check, Long memberId) {
        this.check = check;
        this.memberId = memberId;
    }

    public boolean isCheck() {
        return check;
    }

    public Long getMemberId() {
        return memberId;
    }
}
