package kd.epm.eb.olap.service.view.valid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;

/**
 * The checks common to every way of saving members into a dimension, with a view when a view id is
 * given. The stored members are read once, on first use, so one instance serves one batch.
 */
public class CommMemberValidator implements MemberValidator {

    private static final String PROJECT = "epm-eb-olap";

    private final IModelCacheHelper modelCache;
    private final String dimNumber;
    private final Long viewId;
    /**
     * Read once on first use and never refreshed; the highest-order maps below are filled by the
     * same read.
     */
    private Map<String, IMemberVO> dbDimMemberMap;
    /** Highest stored order among the children of a parent number, in the member table and in the view. */
    private final Map<String, Integer> memberMaxSeq = new HashMap<>();
    /**
     * Keys are parent numbers as text; roots sit under "null".
     */
    private final Map<String, Integer> viewMaxSeq = new HashMap<>();

    public CommMemberValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.viewId = viewId;
    }

    protected IModelCacheHelper getModelCache() {
        return modelCache;
    }

    protected Dimension getDimension() {
        return modelCache.getDimension(dimNumber);
    }

    protected Long getViewId() {
        return viewId;
    }

    private boolean hasView() {
        return IDUtils.isNotNull(viewId);
    }

    /** Whether a show number may be held by one member only. */
    protected boolean hasVerifyShowNumber() {
        // Overridable; false skips the show-number check in batchValid.
        return true;
    }

    /** Whether a name may be held by one member only. */
    protected boolean hasVerifyName() {
        return true;
    }

    @Override
    public void validNumber(IMemberVO saveMember) {
        String number = saveMember.getNumber();
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("内码不能为空。", "CommMemberValidator_0", PROJECT));
        }
        // "!" joins the numbers of a long number and "`" quotes them in MDX.
        if (number.contains("!") || number.contains("`")) {
            throw new KDBizException(ResManager.loadKDString("内码不能包含“!”或“`”。", "CommMemberValidator_1", PROJECT));
        }
    }

    /**
     * Binds each member to the stored member of its number (and its view member), checks names, parents
     * and show numbers, then places each in the member tree and, with a view, in the view's tree.
     */
    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> valid = new ValidResult<>();
        Map<String, IMemberVO> db = getDbDimMemberMap();
        boolean hasView = hasView();
        // With the check off the map is empty, so no row is matched to a holder.
        Map<String, DimensionViewMember> showNumberHolders = hasVerifyShowNumber() ? getDbShowNumberMembers() : new HashMap<>();
        for (IMemberVO member : members.values()) {
            // Every member must be a MemberExcelVO and every stored member a DimensionViewMember;
            // the casts fail otherwise.
            MemberExcelVO vo = (MemberExcelVO) member;
            // Every row is bound, even one that later fails, so ids and add flags are set for all.
            bind(vo, (DimensionViewMember) db.get(vo.getNumber()), hasView);
            String error = checkParent(vo, members, db, hasView);
            // Each row gets one error at most: the first check that fails.
            if (error == null && StringUtils.isEmpty(vo.getLocaleName())) {
                error = ResManager.loadKDString("名称不能为空。", "CommMemberValidator_2", PROJECT);
            }
            if (error == null) {
                DimensionViewMember holder = showNumberHolders.get(vo.getShowNumber());
                // A holder of the same number is the member itself and no conflict; with a view
                // the holder must also be in it.
                if (holder != null && !(hasView ? equalsByView(holder, vo) : equals(holder, vo))) {
                    error = ResManager.loadResFormat("该编码已被成员“%1”使用。", "CommMemberValidator_3", PROJECT, holder.getNumber());
                }
            }
            if (error != null) {
                valid.addValidResult(vo.getRowIndex(), error);
            }
        }
        // Rows are placed only when every row passed: place reads the stored parent of a row whose
        // parent is not in the file, which checkParent made sure exists.
        if (valid.isOk()) {
            // Keys are "m" or "v" plus the parent number, so the two trees count apart in one map.
            Map<String, Integer> lastSeq = new HashMap<>();
            // Numbers already placed, so a row reached first as a parent is not placed twice.
            Set<String> placed = new HashSet<>();
            members.values().forEach(m -> place((MemberExcelVO) m, members, db, hasView, lastSeq, placed));
        }
        return valid;
    }

    private void bind(MemberExcelVO vo, DimensionViewMember stored, boolean hasView) {
        // Done first, since the show-number check looks the row up by it.
        if (StringUtils.isEmpty(vo.getShowNumber())) {
            vo.setShowNumber(vo.getNumber());
        }
        if (stored == null) {
            vo.setAddNew(true);
            vo.setAddNewView(hasView);
            return;
        }
        vo.setId(stored.getId());
        // A member only the view holds has no id, so both stay null while addNew stays false.
        vo.setMemberId(stored.getId());
        // An existing view member is updated in place; otherwise one is to be added to the view.
        if (hasView && stored.isInView()) {
            vo.setViewMemberId(stored.getViewMemberId());
            vo.setMemberSource(stored.getMemberSource());
            vo.setRefViewId(stored.getRefViewId());
        } else {
            vo.setAddNewView(hasView);
        }
    }

    /** The parent must be a member of the file or a stored one (in the view), and not the member or below it. */
    private String checkParent(MemberExcelVO vo, Map<String, IMemberVO> members, Map<String, IMemberVO> db, boolean hasView) {
        String parentNumber = vo.getParentNumber();
        if (StringUtils.isEmpty(parentNumber)) {
            // Every row needs a parent, so a root cannot come from a file.
            return ResManager.loadKDString("上级成员不能为空。", "CommMemberValidator_4", PROJECT);
        }
        DimensionViewMember storedParent = (DimensionViewMember) db.get(parentNumber);
        // With a view, a stored parent must be in it.
        if (!members.containsKey(parentNumber) && (storedParent == null || hasView && !storedParent.isInView())) {
            return ResManager.loadResFormat("上级成员“%1”不存在。", "CommMemberValidator_5", PROJECT, parentNumber);
        }
        // Walks up the tree as it will be after the save: the file's parents first, the stored ones above.
        String number = parentNumber;
        // The bound of one step per known member ends the walk if stored parents loop; a loop
        // through file rows reaches one of those rows in its own check.
        for (int steps = 0; number != null && steps <= members.size() + db.size(); steps++) {
            if (number.equals(vo.getNumber())) {
                return ResManager.loadKDString("上级成员不能是成员自身或其下级成员。", "CommMemberValidator_6", PROJECT);
            }
            // A file row's parent overrides the stored one; a stored member in the view gives its
            // view parent.
            IMemberVO up = members.containsKey(number) ? members.get(number) : db.get(number);
            number = up == null ? null : up.getParentNumber();
        }
        return null;
    }

    /** Sets a member's parent, long number, level and order, parents first; the file's order goes on after the stored children. */
    private void place(MemberExcelVO vo, Map<String, IMemberVO> members, Map<String, IMemberVO> db, boolean hasView,
                       Map<String, Integer> lastSeq, Set<String> placed) {
        // Already placed, either earlier in the loop or as another row's parent.
        if (!placed.add(vo.getNumber())) {
            return;
        }
        String parentNumber = vo.getParentNumber();
        MemberExcelVO parent = (MemberExcelVO) members.get(parentNumber);
        DimensionViewMember stored = (DimensionViewMember) db.get(vo.getNumber());
        DimensionViewMember storedParent = (DimensionViewMember) db.get(parentNumber);
        if (hasView && stored != null) {
            // Saving into a view leaves a stored member where it is in the member table.
            vo.setParentId(stored.getParentId());
            vo.setLongNumber(stored.getLongNumber());
            vo.setLevel(stored.getLevel());
            vo.setSeq(stored.getSeq());
        } else {
            // A member that only the view holds is no parent in the member table: the root is.
            String memberParent = parentNumber;
            if (parent != null) {
                vo.setParentRow(parent);
            } else {
                // A parent with no id is held only by the view; the first stored level-1 member
                // stands in, or the parent itself when none is found.
                DimensionViewMember stParent = storedParent.getId() != null ? storedParent : db.values().stream()
                        .map(DimensionViewMember.class::cast).filter(m -> m.getLevel() == 1).findFirst().orElse(storedParent);
                vo.setParentId(stParent.getId());
                memberParent = stParent.getNumber();
            }
            // Example: parent long number Root!A and number B give Root!A!B at level 3.
            vo.setLongNumber(longNumber(memberParent, false, members, db, hasView, lastSeq, placed) + "!" + vo.getNumber());
            vo.setLevel(vo.getLongNumber().split("!").length);
            // Keeping the same parent keeps the stored order; otherwise the row goes after its
            // siblings.
            vo.setSeq(stored != null && memberParent.equals(stored.getMemberParentNumber()) ? stored.getSeq()
                    : nextSeq(lastSeq, memberMaxSeq, "m", memberParent));
        }
        if (hasView) {
            if (parent != null) {
                vo.setViewParentRow(parent);
            } else {
                // checkParent made sure the stored parent is in the view.
                vo.setViewParentId(storedParent.getViewMemberId());
            }
            // Built from view parents, so it can differ from the member table's long number.
            vo.setViewLongNumber(longNumber(parentNumber, true, members, db, hasView, lastSeq, placed) + "!" + vo.getNumber());
            vo.setViewLevel(vo.getViewLongNumber().split("!").length);
            vo.setViewSeq(stored != null && stored.isInView() && parentNumber.equals(stored.getViewParentNumber())
                    ? stored.getViewSeq() : nextSeq(lastSeq, viewMaxSeq, "v", parentNumber));
        }
    }

    /** The long number a member will have after the save, in the member table or in the view. */
    private String longNumber(String number, boolean view, Map<String, IMemberVO> members, Map<String, IMemberVO> db,
                              boolean hasView, Map<String, Integer> lastSeq, Set<String> placed) {
        MemberExcelVO row = (MemberExcelVO) members.get(number);
        if (row != null) {
            // Placing the row first makes its long number ready; with no parent loops it is set by
            // the time it is read.
            place(row, members, db, hasView, lastSeq, placed);
            return view ? row.getViewLongNumber() : row.getLongNumber();
        }
        DimensionViewMember stored = (DimensionViewMember) db.get(number);
        // No parent means a root, whose long number is its own number.
        String parentNumber = view ? stored.getViewParentNumber() : stored.getMemberParentNumber();
        return parentNumber == null ? number : longNumber(parentNumber, view, members, db, hasView, lastSeq, placed) + "!" + number;
    }

    private static int nextSeq(Map<String, Integer> lastSeq, Map<String, Integer> maxSeq, String tree, String parentNumber) {
        // Example: stored children of P reach order 5; the file's first new child of P gets 6, the
        // next 7.
        return lastSeq.merge(tree + parentNumber, maxSeq.getOrDefault(parentNumber, 0) + 1, (last, first) -> last + 1);
    }

    /** Whether the stored member is the one the member to save stands for. */
    protected boolean equals(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        // Subclasses may match differently; here the number decides.
        return dbDimMember.getNumber().equals(saveMember.getNumber());
    }

    /** As {@link #equals}, for a member of the view. */
    protected boolean equalsByView(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        return dbDimMember.isInView() && equals(dbDimMember, saveMember);
    }

    /** The stored members of the dimension by number ({@link DimensionViewMember}), with their view members. */
    @Override
    public Map<String, IMemberVO> getDbDimMemberMap() {
        if (dbDimMemberMap == null) {
            dbDimMemberMap = loadDbMembers();
        }
        return dbDimMemberMap;
    }

    /** The stored members that count (those of the view, when there is one). */
    private Map<String, DimensionViewMember> getDbViewMembers() {
        boolean hasView = hasView();
        Map<String, DimensionViewMember> members = new LinkedHashMap<>();
        getDbDimMemberMap().forEach((number, m) -> {
            if (!hasView || ((DimensionViewMember) m).isInView()) {
                members.put(number, (DimensionViewMember) m);
            }
        });
        return members;
    }

    private Map<String, DimensionViewMember> getDbShowNumberMembers() {
        // Two stored members sharing a show number keep the first in load order instead of
        // failing.
        return getDbViewMembers().values().stream()
                .collect(Collectors.toMap(IMemberVO::getShowNumber, m -> m, (a, b) -> a));
    }

    /** Show number to number of the stored members (of the view). */
    protected Map<String, String> getDbViewShowNumber() {
        // Keys are already unique, so no merge rule is needed.
        return getDbShowNumberMembers().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getNumber()));
    }

    /** Names, in the current language, of the stored members (of the view). */
    protected Set<String> getDbViewNameSet() {
        return getDbViewMembers().values().stream().map(IMemberVO::getLocaleName).collect(Collectors.toSet());
    }

    private Map<String, IMemberVO> loadDbMembers() {
        Dimension dimension = getDimension();
        QFilter[] ofDimension = new QFilter("dimension", "=", dimension.getId()).toArray();
        Map<Long, DimensionViewMember> byId = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(dimension.getMemberModel(),
                "id,number,name,shownumber,aggoprt,parent,dseq", ofDimension)) {
            // A parent that IDUtils.isNull finds empty leaves parentId null, which marks a root.
            DimensionViewMember m = new DimensionViewMember(row.getLong("id"), row.getString("number"),
                    IDUtils.isNull(row.get("parent")) ? null : row.getLong("parent"), row.getInt("dseq"));
            fill(m, row);
            byId.put(m.getId(), m);
        }
        // Parents are resolved in a second pass because a parent may come after its children.
        Map<String, IMemberVO> byNumber = new LinkedHashMap<>();
        for (DimensionViewMember m : byId.values()) {
            DimensionViewMember parent = byId.get(m.getParentId());
            m.setParentNumber(parent == null ? null : parent.getNumber());
            memberMaxSeq.merge(String.valueOf(m.getParentNumber()), m.getSeq(), Math::max);
            String longNumber = m.getNumber();
            // Bounded by the member count so a loop of stored parents cannot hang the walk;
            // example: B under A under Root gives Root!A!B.
            for (int steps = 0; parent != null && steps < byId.size(); steps++) {
                longNumber = parent.getNumber() + "!" + longNumber;
                parent = byId.get(parent.getParentId());
            }
            m.setLongNumber(longNumber);
            byNumber.put(m.getNumber(), m);
        }
        // View rows come after the table rows, so their own values win where they give one.
        if (hasView()) {
            loadViewMembers(byId, byNumber);
        }
        if (CustomPropertyUtils.hasCustomPropertyByEntityNumber(dimension.getMemberModel())) {
            loadPropValues(dimension, byId);
        }
        return byNumber;
    }

    /** Show number (the number when none), name and aggregation sign ("+" when none) of a stored row. */
    private static void fill(DimensionViewMember m, DynamicObject row) {
        String showNumber = row.getString("shownumber");
        // A later row overwrites only with a value; the first fill uses the number when the row
        // has no show number.
        if (StringUtils.isNotEmpty(showNumber) || m.getShowNumber() == null) {
            m.setShowNumber(StringUtils.isEmpty(showNumber) ? m.getNumber() : showNumber);
        }
        if (row.get("name") != null || m.getName() == null) {
            m.setName(row.getLocaleString("name"));
        }
        String aggoprt = row.getString("aggoprt");
        if (StringUtils.isNotEmpty(aggoprt) || m.getAggoprt() == null) {
            m.setAggoprt(StringUtils.isEmpty(aggoprt) ? AggOprtEnum.ADD.getSign() : aggoprt);
        }
    }

    /**
     * Puts the view's rows onto their members; a view row may show its own show number, name and sign. A row
     * with no member is a member that only the view holds.
     */
    private void loadViewMembers(Map<Long, DimensionViewMember> byId, Map<String, IMemberVO> byNumber) {
        Map<Long, DimensionViewMember> byViewId = new HashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember",
                "id,memberid,number,parent,dseq,shownumber,name,aggoprt,membersource,refview",
                new QFilter("view", "=", viewId).toArray())) {
            DimensionViewMember m = byId.get(row.getLong("memberid"));
            // A row with no member id and a number the table lacks is a view-only member, made
            // with no id and order 0; a row whose member id is unknown is dropped.
            if (m == null && IDUtils.isNull(row.get("memberid")) && !byNumber.containsKey(row.getString("number"))) {
                m = new DimensionViewMember(null, row.getString("number"), null, 0);
                byNumber.put(m.getNumber(), m);
            }
            if (m != null) {
                m.setView(row.getLong("id"), row.getInt("dseq"));
                fill(m, row);
                m.setMemberSource(ViewMemberSourceEnum.getByIndex(row.getString("membersource")));
                m.setRefViewId(IDUtils.isNull(row.get("refview")) ? null : row.getLong("refview"));
                byViewId.put(m.getViewMemberId(), m);
                // Parents are matched after all rows are read, since a parent row may come later.
                parents.put(m.getViewMemberId(), row.getLong("parent"));
            }
        }
        byViewId.forEach((id, m) -> {
            DimensionViewMember parent = byViewId.get(parents.get(id));
            // A parent outside the view's rows leaves the member a view root.
            m.setViewParentNumber(parent == null ? null : parent.getNumber());
            viewMaxSeq.merge(String.valueOf(m.getViewParentNumber()), m.getViewSeq(), Math::max);
        });
    }

    /** The members' custom property values as a file writes them: text and dates as typed, other values by number. */
    private void loadPropValues(Dimension dimension, Map<Long, DimensionViewMember> byId) {
        Map<Long, DynamicObject> props = new HashMap<>();
        QueryServiceHelper.query("eb_customproperty", "id,number,type",
                new QFilter("dimension", "=", dimension.getId()).toArray()).forEach(p -> props.put(p.getLong("id"), p));
        // No custom properties: nothing to load, and propValues stay null.
        if (props.isEmpty()) {
            return;
        }
        Map<Long, String[]> values = new HashMap<>();
        QueryServiceHelper.query("eb_custompropertyvalue", "id,property,number,name",
                new QFilter("property", "in", props.keySet()).toArray()).forEach(v -> {
            DynamicObject prop = props.get(v.getLong("property"));
            // Text and date properties keep the value's name, the others its number.
            boolean typed = PropertyEnum.TEXT.getType().equals(prop.getString("type"))
                    || PropertyEnum.DATE.getType().equals(prop.getString("type"));
            values.put(v.getLong("id"), new String[]{prop.getString("number"), v.getString(typed ? "name" : "number")});
        });
        for (DynamicObject obj : BusinessDataServiceHelper.load(dimension.getMemberModel(), "id,propertyentry",
                new QFilter("dimension", "=", dimension.getId()).toArray())) {
            Map<String, Object> propValues = new HashMap<>();
            for (DynamicObject entry : obj.getDynamicObjectCollection("propertyentry")) {
                String[] value = values.get(entry.getLong("propertyvalue"));
                // Entries naming an unknown value are skipped.
                if (value != null) {
                    propValues.put(value[0], value[1]);
                }
            }
            DimensionViewMember m = byId.get(obj.getLong("id"));
            // A member with no values keeps propValues null.
            if (m != null && !propValues.isEmpty()) {
                m.setPropValues(propValues);
            }
        }
    }
}
