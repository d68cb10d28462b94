package kd.epm.eb.common.permission.membPerm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.epm.eb.common.cache.impl.perm.PermMemberItem;

/**
 * Checks a user's right (read or write) on the members of a cell. Only the dimensions under permission
 * control take part; a dimension not given is not checked. Each of the user's permission groups gives,
 * per dimension, the members (numbers and ids) it grants.
 */
public class DimMemberPermChecker {

    private final Set<String> controlledDims;
    private final Collection<Map<String, Set<Object>>> groups;

    /** Check each permission group as a whole: one group must grant every member given. */
    private boolean fixDimGroup;

    /**
     * Both collections are kept as given, not copied. With no groups, every checked member is
     * refused.
     */
    public DimMemberPermChecker(Set<String> controlledDims, Collection<Map<String, Set<Object>>> groups) {
        this.controlledDims = controlledDims;
        this.groups = groups;
    }

    /** True when no dimension is under permission control, so every cell is allowed. */
    public boolean hasAllPerm() {
        return controlledDims.isEmpty();
    }

    public void setFixDimGroup(boolean fixDimGroup) {
        this.fixDimGroup = fixDimGroup;
    }

    /** Whether the user has the right on these members (dimension -> member). */
    public boolean checkPerm(Map<String, PermMemberItem> memberGroup) {
        // Matches members by number here and by id in check, so the group sets must hold the same
        // kind of key.
        return test(memberGroup, item -> item.isCheck() ? item.getMember().getNumber() : null);
    }

    /** Whether the user has the right on these members (dimension -> member id). */
    public boolean check(Map<String, MemberItem> memberGroup) {
        return test(memberGroup, item -> item.isCheck() ? item.getMemberId() : null);
    }

    /**
     * Builds the members that are actually checked: members marked not to check, null keys and
     * dimensions outside permission control drop out.
     */
    private <T> boolean test(Map<String, T> memberGroup, Function<T, Object> key) {
        Map<String, Object> asked = new HashMap<>();
        memberGroup.forEach((dim, item) -> {
            Object member = key.apply(item);
            if (member != null && controlledDims.contains(dim)) {
                asked.put(dim, member);
            }
        });
        // Group mode: one single group must grant every asked member. Nothing asked means the cell
        // is allowed.
        if (fixDimGroup) {
            return asked.isEmpty() || groups.stream().anyMatch(group -> grantsAll(group, asked));
        }
        // Per-dimension mode: each member may be granted by a different group, e.g. one group
        // grants the entity and another the account. An empty asked map passes.
        return asked.entrySet().stream().allMatch(entry -> groups.stream()
                .anyMatch(group -> group.getOrDefault(entry.getKey(), Collections.emptySet()).contains(entry.getValue())));
    }

    private static boolean grantsAll(Map<String, Set<Object>> group, Map<String, Object> asked) {
        return asked.entrySet().stream()
                .allMatch(entry -> group.getOrDefault(entry.getKey(), Collections.emptySet()).contains(entry.getValue()));
    }
}
