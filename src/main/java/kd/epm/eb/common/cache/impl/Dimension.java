package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A dimension of a model with its member trees: its own tree and one tree per view.
 */
public class Dimension extends BaseCache {

    /** The entity that holds the members of a dimension that names none. */
    public static final String DEFAULT_MEMBER_MODEL = "eb_member";
    /**
     * Member entities whose rows carry a simpleName.
     */
    private static final Set<String> SIMPLE_NAME_MODELS = new HashSet<>(Arrays.asList(
            "epm_entitymembertree", "epm_accountmembertree"));

    private final String shortNumber;
    private final boolean keepTree;
    private final boolean weight;
    private final String noneNumber;
    private final String memberModel;
    /**
     * Starts empty, not null, so lookups before setMembers find nothing instead of failing.
     */
    private Tree own = new Tree();
    private final Map<Long, View> views = new LinkedHashMap<>();
    private final Map<Long, Tree> viewTrees = new LinkedHashMap<>();
    private final List<Member> viewMembers = new ArrayList<>();

    /** The members of one hierarchy, in tree order and by number and id. */
    static final class Tree {
        final List<Member> roots = new ArrayList<>();
        final List<Member> preOrder = new ArrayList<>();
        final Map<String, Member> byNumber = new HashMap<>();
        final Map<Long, Member> byId = new HashMap<>();
    }

    public Dimension(Long id, String number, String name, String shortNumber, boolean keepTree, boolean weight,
                     String noneNumber, String memberModel) {
        super(id, number, name);
        this.shortNumber = shortNumber;
        this.keepTree = keepTree;
        this.weight = weight;
        this.noneNumber = noneNumber;
        // A null or blank member entity falls back to eb_member.
        this.memberModel = memberModel == null || memberModel.trim().isEmpty() ? DEFAULT_MEMBER_MODEL : memberModel;
    }

    /** Whether the members of this member entity carry a short name ("simpleName") beside the name. */
    public static boolean hasSimpleName(String memberModel) {
        return SIMPLE_NAME_MODELS.contains(memberModel);
    }

    /**
     * Builds a tree of members keyed by their row id; a member whose parent key is missing or unknown is
     * a root. Children are ordered by their sequence, then number.
     */
    void setMembers(View view, Map<Long, Member> byKey, Map<Long, Long> parentKeys) {
        Tree tree = new Tree();
        byKey.forEach((key, member) -> {
            // A missing parent key looks up null, so byKey must accept a null key (as HashMap
            // does).
            Member parent = byKey.get(parentKeys.get(key));
            (parent == null || parent == member ? tree.roots : parent.childList()).add(member);
        });
        // Roots are placed first, so each child can build its level and long number from a parent
        // already placed.
        place(tree, tree.roots, null);
        if (view == null) {
            own = tree;
        } else {
            // Calling again for the same view replaces its tree; calling with no view replaces the
            // own tree.
            views.put(view.getId(), view);
            viewTrees.put(view.getId(), tree);
        }
    }

    private static void place(Tree tree, List<Member> members, Member parent) {
        // Sorts the child lists in place, so getChildren gives this order too. Equal sequences
        // fall back to number order.
        members.sort(Comparator.comparingInt(Member::getSeq).thenComparing(Member::getNumber));
        for (Member member : members) {
            member.place(parent);
            tree.preOrder.add(member);
            // With duplicate numbers (or ids below), the first member in tree order is the one
            // found.
            tree.byNumber.putIfAbsent(member.getNumber(), member);
            tree.byId.putIfAbsent(member.getId(), member);
            place(tree, member.childList(), member);
        }
    }

    void addViewMember(Member member) {
        viewMembers.add(member);
    }

    /** The tree of a view; the dimension's own tree for no view (null or 0) or a view it does not have. */
    Tree tree(Long viewId) {
        // A view id of 0 is not a key of viewTrees, so it also gives the own tree.
        return viewId == null ? own : viewTrees.getOrDefault(viewId, own);
    }

    Map<Long, Tree> viewTrees() {
        return viewTrees;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** Whether a member reference keeps its whole tree path (long number) in MDX. */
    public boolean isKeepTree() {
        return keepTree;
    }

    /** Whether members roll up with their own aggregation signs (so SKIP members drop out of sums). */
    public boolean hasWeight() {
        return weight;
    }

    /** The number of the member that stands for "no member" of this dimension. */
    public String getNoneNumber() {
        return noneNumber;
    }

    /** The entity that holds this dimension's members. */
    public String getMemberModel() {
        return memberModel;
    }

    public Member getMember(Long viewId, String number) {
        return number == null ? null : tree(viewId).byNumber.get(number);
    }

    public Member getMember(Long viewId, Long id) {
        return id == null ? null : tree(viewId).byId.get(id);
    }

    /** The first top member of a tree, normally the dimension's root. */
    public Member getRoot(Long viewId) {
        List<Member> roots = tree(viewId).roots;
        // The first root after sorting by sequence, then number.
        return roots.isEmpty() ? null : roots.get(0);
    }

    /** All members of the dimension's own tree, in tree order. */
    public List<Member> getAllMembers() {
        return getAllMembers(null);
    }

    /** All members of a view's tree (or the own tree for no view), in tree order. */
    public List<Member> getAllMembers(Long viewId) {
        // Each setMembers builds a new Tree, so lists returned earlier keep the old members.
        return Collections.unmodifiableList(tree(viewId).preOrder);
    }

    /** All members of the own tree sorted as the tree goes: each member before its children, siblings in order. */
    public List<Member> getAllMemberSort() {
        return getAllMembers(null);
    }

    /** The member and its descendants in tree order; empty for no member. */
    public List<Member> sortMembersPreOrder(Member root) {
        return root == null ? Collections.emptyList() : root.getAllMembers();
    }

    /** The members of a tree at one level, in tree order. */
    public List<Member> getMembersOfLevel(Long viewId, int level) {
        // Roots are level 1.
        return tree(viewId).preOrder.stream().filter(m -> m.getLevel() == level).collect(Collectors.toList());
    }

    public View getView(Long viewId) {
        // Unlike tree(), no view gives null here, not the own tree.
        return viewId == null ? null : views.get(viewId);
    }

    /** The members that only views hold (not members of the dimension's own tree). */
    public List<Member> getViewMember() {
        return Collections.unmodifiableList(viewMembers);
    }
}
