package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.util.regex.Pattern;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

/**
 * A rule member is written as "MBR:" and its member key in square brackets, e.g. "MBR:[A1]"; the key
 * names the rule's left member or one of its right items (RuleRightItemDto.getMemberKey).
 */
public class MemberProxy {

    private static final String PREFIX = "MBR:";

    /**
     * The prefix is case-sensitive. The key is one or more characters without brackets, so
     * "MBR:[]" and nested brackets do not match.
     */
    private static final Pattern MEMBER = Pattern.compile("MBR:\\[[^\\[\\]]+]");

    public static boolean isMember(String memberStr) {
        return memberStr != null && MEMBER.matcher(memberStr).matches();
    }

    /**
     * The expression of a member key, or null when the text is not one.
     */
    public static MdxMemberExpr parse(String memberStr) {
        if (!isMember(memberStr)) {
            return null;
        }
        // Skips the five characters "MBR:[" and the final "]", then trims: "MBR:[ A1 ]" gives
        // "A1".
        return new MdxMemberExpr(memberStr.substring(PREFIX.length() + 1, memberStr.length() - 1).trim());
    }
}
