/*
 * Builds an in-memory snapshot of one model's metadata and answers lookups from it. load reads the
 * model row first, then each dimension with its members as the base tree, then every view's
 * members into per-view trees, and last the datasets and the dimensions each one uses. The lookups
 * then walk these maps and the member trees that the Dimension objects hold. In member lookups a
 * null view id means the dimension's base tree. The budget period maps are built on first request
 * and kept.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The metadata of one model, read once from the platform store (the entities and fields that
 * {@link #load(Long)} names).
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Each member keeps its whole query row, so these fields are what later code can read from a
     * member's row.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,dseq,aggoprt,dataset,datatype,decimalnum,perioddate,membersource";
    private final Model model;
    private final long version;
    /**
     * This map and dimensionsById hold the same Dimension objects; this one keeps load order,
     * which is dseq order.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<Long, Dimension> dimensionsById = new HashMap<>();
    /**
     * Keyed by dataset id in the order eb_dataset returns the rows; that order decides which view
     * wins in getViewsByBusModel.
     */
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();
    /**
     * getBpMemberYearMap builds this and bpSetMap together on its first call; both are null until
     * then.
     */
    private Map<String, String> bpYearMap;
    private Map<String, Set<String>> bpSetMap;

    private ModelCacheHelper(Model model, long version) {
        this.model = model;
        this.version = version;
    }

    /** The version of the model's dimensions this cache was read at (the model's "dimversion"). */
    public long getVersion() {
        return version;
    }

    /** Reads a model's metadata from the store; a model that is not there is an error. */
    public static ModelCacheHelper load(Long modelId) {
        // A null id skips the query and reaches the same not-found error.
        DynamicObject row = modelId == null ? null : QueryServiceHelper.queryOne("eb_model",
                "id,number,name,modeltype,dimversion", new QFilter("id", "=", modelId).toArray());
        if (row == null) {
            throw new KDBizException("Model " + modelId + " does not exist.");
        }
        ModelCacheHelper cache = new ModelCacheHelper(new Model(modelId, row.getString("number"), row.getString("name"),
                "EB".equals(row.getString("modeltype"))), row.getLong("dimversion"));
        QFilter[] ofModel = new QFilter("model", "=", modelId).toArray();
        // Dimensions come in dseq order. Each dimension's members are read here, before any view,
        // because loadViews looks up a view member's base member in its dimension.
        for (DynamicObject d : QueryServiceHelper.query("eb_dimension",
                "id,number,name,shortnumber,keeptree,hasweight,nonenumber,membermodel,dseq", ofModel, "dseq")) {
            Dimension dim = new Dimension(d.getLong("id"), d.getString("number"), d.getString("name"), d.getString("shortnumber"),
                    d.getBoolean("keeptree"), d.getBoolean("hasweight"), d.getString("nonenumber"), d.getString("membermodel"));
            cache.dimensions.put(dim.getNumber(), dim);
            cache.dimensionsById.put(dim.getId(), dim);
            cache.loadMembers(dim);
        }
        Map<Long, View> views = new HashMap<>();
        for (DynamicObject v : QueryServiceHelper.query("eb_dimensionview", "id,number,name,dimension", ofModel)) {
            views.put(v.getLong("id"), new View(v.getLong("id"), v.getString("number"), v.getString("name"), v.getLong("dimension")));
        }
        // This must run after every dimension's members are loaded.
        cache.loadViews(views);
        for (DynamicObject s : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel", ofModel)) {
            // A zero businessmodel is stored as null, so getBusModelByDataSet and
            // getViewsByBusModel treat that dataset as having no business model.
            long bizModelId = s.getLong("businessmodel");
            cache.datasets.put(s.getLong("id"), new Dataset(s.getLong("id"), s.getString("number"), s.getString("name"),
                    bizModelId == 0L ? null : bizModelId));
        }
        // The link query runs only when there are dataset ids to build its in-filter from.
        if (!cache.datasets.isEmpty()) {
            for (DynamicObject l : QueryServiceHelper.query("eb_datasetdim", "dataset,dimension,view,dseq",
                    new QFilter("dataset", "in", cache.datasets.keySet()).toArray(), "dseq")) {
                Dimension dim = cache.dimensionsById.get(l.getLong("dimension"));
                if (dim != null) {
                    cache.datasets.get(l.getLong("dataset")).addDimension(dim, l.getLong("view"));
                }
            }
        }
        return cache;
    }

    /**
     * Reads the dimension's members from its member entity and gives them to the dimension as its
     * base tree (view null), in query order, together with each member's parent id.
     */
    private void loadMembers(Dimension dim) {
        Map<Long, Member> byId = new LinkedHashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject m : QueryServiceHelper.query(dim.getMemberModel(), MEMBER_FIELDS,
                new QFilter("dimension", "=", dim.getId()).toArray())) {
            long id = m.getLong("id");
            byId.put(id, new Member(id, m.getString("number"), m.getString("name"), dim.getNumber(), m, m.getInt("dseq")));
            parents.put(id, m.getLong("parent"));
        }
        dim.setMembers(null, byId, parents);
    }

    /** A view member that names no member of the dimension is a member of the view only, with its own number and name. */
    private void loadViews(Map<Long, View> views) {
        if (views.isEmpty()) {
            return;
        }
        // All view rows come from one query and are grouped by view id.
        Map<Long, List<DynamicObject>> rowsByView = QueryServiceHelper.query("eb_viewmember", "id,view,memberid,parent,dseq,number,name",
                new QFilter("view", "in", views.keySet()).toArray()).stream().collect(Collectors.groupingBy(r -> r.getLong("view")));
        for (View view : views.values()) {
            Dimension dim = dimensionsById.get(view.getDimensionId());
            // Views of a dimension not loaded for this model are skipped.
            if (dim == null) {
                continue;
            }
            Map<Long, Member> byKey = new LinkedHashMap<>();
            Map<Long, Long> parents = new HashMap<>();
            // A view with no rows still gets setMembers, with empty maps.
            for (DynamicObject r : rowsByView.getOrDefault(view.getId(), Collections.emptyList())) {
                Member base = dim.getMember(null, r.getLong("memberid"));
                Member member;
                if (base != null) {
                    // A base member is copied with the view row's dseq, so the view gets its own
                    // object for it that carries the base row.
                    member = new Member(base.getId(), base.getNumber(), base.getName(), dim.getNumber(), base.getRow(), r.getInt("dseq"));
                } else {
                    // Otherwise the view row itself becomes the member and is registered on the
                    // dimension as a view member.
                    member = new Member(r.getLong("id"), r.getString("number"), r.getString("name"), dim.getNumber(), r, r.getInt("dseq"));
                    dim.addViewMember(member);
                }
                // Both maps are keyed by the view row id, not the member id.
                byKey.put(r.getLong("id"), member);
                parents.put(r.getLong("id"), r.getLong("parent"));
            }
            dim.setMembers(view, byKey, parents);
        }
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        return dimNumber == null ? null : dimensions.get(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        return dimensionId == null ? null : dimensionsById.get(dimensionId);
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return datasetId == null ? null : datasets.get(datasetId);
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        // An unknown dataset gives an empty list, never null.
        return dataset == null ? Collections.emptyList() : dataset.getDimensions();
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        // Keeps the dataset's dimension order; if a number repeats, the last dimension with it
        // stays.
        getDimensionList(datasetId).forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        return dataset == null ? null : dataset.getBusinessModelId();
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        // Returns a copy, so a caller can change it without touching the dataset.
        return dataset == null ? new HashMap<>() : new HashMap<>(dataset.getViews());
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long bizModelId) {
        // Merges the views of every dataset of the business model. When two datasets give a view
        // for the same key, the first in dataset load order is kept. A null id matches no dataset
        // and gives an empty map.
        Map<String, Long> views = new HashMap<>();
        for (Dataset dataset : datasets.values()) {
            if (bizModelId != null && bizModelId.equals(dataset.getBusinessModelId())) {
                dataset.getViews().forEach(views::putIfAbsent);
            }
        }
        return views;
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, memberId);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        // An unknown member gives an empty list for any range. ONLY gives a one-element list, ALL
        // gives the list from getAllMembers, and any other range gives that list without its first
        // element.
        Member member = getMember(dimNumber, viewId, number);
        if (member == null) {
            return new ArrayList<>();
        }
        switch (RangeEnum.getByIndex(range)) {
            case ONLY:
                return new ArrayList<>(Collections.singletonList(member));
            case ALL:
                return member.getAllMembers();
            default:
                List<Member> below = member.getAllMembers();
                below.remove(0);
                return below;
        }
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Collection<String> numbers) {
        return getMembers(getDimension(dimNumber), viewId, numbers);
    }

    @Override
    public List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> numbers) {
        List<Member> members = new ArrayList<>();
        if (dimension != null && numbers != null) {
            for (String number : numbers) {
                Member member = dimension.getMember(viewId, number);
                if (member != null) {
                    members.add(member);
                }
            }
        }
        return members;
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimNumber, String number) {
        // First tries the view that the business model's datasets give for this dimension. When
        // there is no such view, or the number is not in it, the search moves on to every tree.
        Long viewId = getViewsByBusModel(bizModelId).get(dimNumber);
        Member member = viewId == null ? null : getMember(dimNumber, viewId, number);
        return member != null ? member : getMemberByAnyView(dimNumber, number);
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, String number) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null || number == null) {
            return null;
        }
        // Searches the base tree first, then each view tree in viewTrees order, and stops at the
        // first match.
        Member member = dim.getMember(null, number);
        Iterator<Dimension.Tree> views = dim.viewTrees().values().iterator();
        while (member == null && views.hasNext()) {
            member = views.next().byNumber.get(number);
        }
        return member;
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getRoot(viewId);
    }

    @Override
    public Set<String> getLeafOfNumbers(Member member) {
        return member.getAllMembers().stream().filter(Member::isLeaf).map(BaseCache::getNumber)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> parents = new ArrayList<>();
        // Finds the member again in the given view by its dimension and number, so the parents
        // come from that view's tree. When it is not there, the passed member's own parents are
        // used.
        Member inView = member == null ? null : getMember(member.getDimNumber(), viewId, member.getNumber());
        Member current = inView == null ? member : inView;
        if (current != null) {
            if (includeSelf) {
                parents.add(current);
            }
            // Parents are listed nearest first, up to the root.
            for (Member p = current.getParent(); p != null; p = p.getParent()) {
                parents.add(p);
            }
        }
        return parents;
    }

    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        Member member = getMember(dimNumber, null, number);
        // Only the base tree is used, and getDimension cannot be null here because the member was
        // found in it. Example: with the same-level list [A, B, C] and member B, offset 1 gives C
        // and offset -2 gives index -1, so null.
        return member == null ? null : offset(getDimension(dimNumber).getMembersOfLevel(null, member.getLevel()), member, offset);
    }

    @Override
    public Member getMemberOffsetByLevel(String dimNumber, Long viewId, String number, int offset, int level) {
        Member member = getMember(dimNumber, viewId, number);
        // Climbs parents while the member is deeper than the level; a member above the level gives
        // null. Example: from a level-4 member with level 2, it climbs twice, then shifts that
        // level-2 member by offset among all level-2 members of the view.
        while (member != null && member.getLevel() > level) {
            member = member.getParent();
        }
        if (member == null || member.getLevel() != level) {
            return null;
        }
        return offset(getDimension(dimNumber).getMembersOfLevel(viewId, level), member, offset);
    }

    private static Member offset(List<Member> sameLevel, Member member, int offset) {
        int index = sameLevel.indexOf(member) + offset;
        return index >= 0 && index < sameLevel.size() ? sameLevel.get(index) : null;
    }

    @Override
    public Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String periodNumber, int offset, String definePeriod) {
        // year is the period's level-2 ancestor, shifted by offset.
        Member year = getMemberOffsetByLevel(dimNumber, viewId, periodNumber, offset, 2);
        Member from = getMember(dimNumber, viewId, periodNumber);
        // The period to look for is definePeriod when it has text, else the starting member's own
        // number when it sits below level 2. With neither, the shifted level-2 member itself is
        // returned.
        String defined = definePeriod != null && !definePeriod.trim().isEmpty() ? definePeriod.trim()
                : from != null && from.getLevel() > 2 ? from.getNumber() : null;
        if (year == null || defined == null) {
            return year;
        }
        // Only the text after the last dot counts. Example: Y1.M03 gives M03, which matches a
        // member numbered M03 or ending in .M03. The first such member in getAllMembers order
        // under year is returned, else null.
        String period = defined.substring(defined.lastIndexOf('.') + 1);
        for (Member member : year.getAllMembers()) {
            String number = member.getNumber();
            if (number.equals(period) || number.endsWith('.' + period)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public List<Member> getMemberBetween(String dimNumber, String fromNumber, String toNumber, boolean include) {
        // Both ends must be in the base tree at the same level, else the result is empty.
        Member from = getMember(dimNumber, null, fromNumber);
        Member to = getMember(dimNumber, null, toNumber);
        if (from == null || to == null || from.getLevel() != to.getLevel()) {
            return new ArrayList<>();
        }
        List<Member> sameLevel = getDimension(dimNumber).getMembersOfLevel(null, from.getLevel());
        int a = Math.min(sameLevel.indexOf(from), sameLevel.indexOf(to));
        int b = Math.max(sameLevel.indexOf(from), sameLevel.indexOf(to));
        // The ends may come in either order. Example: indices 2 and 5 give 2..5 with include and
        // 3..4 without it; equal indices without include give an empty list, because the start is
        // clamped to b.
        return new ArrayList<>(include ? sameLevel.subList(a, b + 1) : sameLevel.subList(Math.min(a + 1, b), b));
    }

    @Override
    public synchronized Map<String, String> getBpMemberYearMap() {
        if (bpYearMap == null) {
            Map<String, String> yearMap = new HashMap<>();
            Map<String, Set<String>> setMap = new HashMap<>();
            Dimension bp = getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            Member root = bp == null ? null : bp.getRoot(null);
            // Each child of the budget period root is taken as a year, and every member that
            // getAllMembers gives under it maps to that year's number. With no budget period
            // dimension or no root, both maps stay empty.
            for (Member year : root == null ? Collections.<Member>emptyList() : root.getChildren()) {
                Set<String> periods = new LinkedHashSet<>();
                for (Member period : year.getAllMembers()) {
                    yearMap.put(period.getNumber(), year.getNumber());
                    periods.add(period.getNumber());
                }
                setMap.put(year.getNumber(), Collections.unmodifiableSet(periods));
            }
            // bpSetMap is set before bpYearMap, so once bpYearMap is non-null the set map is
            // ready.
            bpSetMap = Collections.unmodifiableMap(setMap);
            bpYearMap = Collections.unmodifiableMap(yearMap);
        }
        return bpYearMap;
    }

    @Override
    public Map<String, Set<String>> getBpMemberSetMap() {
        // Called for its side effect: on first use it fills bpSetMap.
        getBpMemberYearMap();
        return bpSetMap;
    }
}
