/*
 * Serves cube reads, saves and rule calculations for one dataset, and each public method first
 * gets the model cache for the request's model id. All reads go through select, which first
 * requires members for every dataset dimension. It then queries the cube, keeps the cells that
 * match the row and column member relations, and applies the read-permission filter and fetch
 * limit. queryObject and queryFloatMembers reshape those cells, and queryLeafList widens the scope
 * to leaves before selecting. filterRulesRangeMember and checkRuleViewNeedUpgrade change an
 * AlgoCalcRequest and its rules in place. singleCalc then builds one MDX statement per rule and
 * turns the result rows into cells.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.MdxExecutor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Reads and writes the cube cells of datasets through the OLAP server. Reads leave out the cells the
 * current user may not read (unless the read option says not to). Rules that need the MDX engine are
 * calculated by singleCalc; the other calculation members prepare a rule calculation.
 */
public class OlapManager {

    /**
     * Holder idiom: the instance is built when InnerClass is first initialized, on the first
     * getInstance call, and JVM class initialization runs that only once.
     */
    private static class InnerClass {
        private static final OlapManager instance = new OlapManager();
    }

    public static OlapManager getInstance() {
        return InnerClass.instance;
    }

    private OlapManager() {
    }

    public List<BGCell> queryList(QueryRequest request) {
        // A fresh OlapReadOption, so the reader gets that class's default settings.
        return queryList(request, new OlapReadOption());
    }

    /** The cells within the request's members per dimension (and member relations). */
    public List<BGCell> queryList(QueryRequest request, OlapReadOption option) {
        // select throws a KDBizException when any dimension of the dataset has no member in this
        // scope.
        return select(request, request.getMemberInfo(), option, ModelCacheContext.getOrCreate(request.getModelId()));
    }

    /**
     * The cells as rows: the value first, then the member of each selected dimension (all dimensions of
     * the dataset when none are selected), leaving out the positions the option excludes.
     */
    public ArrayList<Object[]> queryObject(QueryRequest request, OlapReadOption option) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> dims = selectDims(request, modelCache);
        // Excludes are indexes into dims, not into the row: with dims [A, B, C] and excludes {1},
        // a row is [value, memberA, memberC].
        Set<Integer> excludes = Arrays.stream(option.getExcludes()).boxed().collect(Collectors.toSet());
        ArrayList<Object[]> rows = new ArrayList<>();
        for (BGCell cell : select(request, request.getMemberInfo(), option, modelCache)) {
            List<Object> row = new ArrayList<>(dims.size() + 1);
            row.add(cell.getValue());
            for (int i = 0; i < dims.size(); i++) {
                if (!excludes.contains(i)) {
                    // A dimension missing from the cell's member map adds null at its place in the
                    // row.
                    row.add(cell.getMemberMap().get(dims.get(i)));
                }
            }
            rows.add(row.toArray());
        }
        return rows;
    }

    /** The distinct member rows of the selected dimensions among the cells that hold data, in the order first met. */
    public List<String[]> queryFloatMembers(QueryRequest request, OlapReadOption readOption) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> dims = selectDims(request, modelCache);
        // Lists compare by content, so rows repeat only once: cells (A1, B1, P1) and (A1, B1, P2)
        // with dims [A, B] give the single row [A1, B1].
        Set<List<String>> rows = new LinkedHashSet<>();
        for (BGCell cell : select(request, request.getMemberInfo(), readOption, modelCache)) {
            rows.add(dims.stream().map(cell.getMemberMap()::get).collect(Collectors.toList()));
        }
        return rows.stream().map(row -> row.toArray(new String[0])).collect(Collectors.toList());
    }

    /** The cells of the leaf members under the request's members. */
    public List<BGCell> queryLeafList(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Map<String, Set<String>> leafInfo = new LinkedHashMap<>();
        if (request.getMemberInfo() != null) {
            request.getMemberInfo().forEach((dim, numbers) -> {
                // Without a view map, or without an entry for this dimension, members are looked
                // up with a null view.
                Long viewId = request.getViewMap() == null ? null : request.getViewMap().get(dim);
                Set<String> leaves = new LinkedHashSet<>();
                for (String number : numbers) {
                    Member member = modelCache.getMember(dim, viewId, number);
                    // Numbers the cache does not know are kept as given, and leaves stand for
                    // themselves; a parent is replaced by its leaves and is not itself queried.
                    if (member == null || member.isLeaf()) {
                        leaves.add(number);
                    } else {
                        leaves.addAll(modelCache.getLeafOfNumbers(member));
                    }
                }
                leafInfo.put(dim, leaves);
            });
        }
        // Reads with default options rather than a caller's, and select still requires every
        // dataset dimension to appear in the request's member info.
        return select(request, leafInfo, new OlapReadOption(), modelCache);
    }

    /** Saves the cells (a later save overwrites, a null value clears); each must name a known member of every dimension. */
    public void saveList(SaveRequest request, OlapWriteOption writeOption) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> dims = dimNumbers(modelCache, request.getDatasetId());
        // Every cell is checked before anything is written, so one unknown member stops the whole
        // batch with nothing saved.
        for (BGCell cell : request.getDatas()) {
            for (String dim : dims) {
                String number = cell.getMemberMap().get(dim);
                Long viewId = request.getViewMap() == null ? null : request.getViewMap().get(dim);
                // The member is looked up in the view the request gives for that dimension; a
                // missing number and an unknown number raise the same error.
                if (number == null || modelCache.getMember(dim, viewId, number) == null) {
                    throw new KDBizException(ResManager.loadResFormat("单元格%1的维度“%2”成员“%3”不存在。",
                            "OlapManager_1", "epm-eb-olap", cell.getMemberMap(), dim, number));
                }
            }
        }
        // One save call to the dataset's cube, with the cells' members read in the dataset's
        // dimension order.
        BgmdShrekDao.getInstance().save(modelCache.getDataSet(request.getDatasetId()).getCubeNumber(), dims, request.getDatas());
    }

    /** Raises an error when a dimension of the dataset has no member in the scope. */
    public void checkDimension(Map<String, Set<String>> memberInfo, List<Dimension> dimensionList) {
        // A null scope, a missing dimension and an empty set all fail, and the first such
        // dimension in the list's order is the one reported.
        for (Dimension dimension : dimensionList) {
            Set<String> members = memberInfo == null ? null : memberInfo.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadResFormat("维度“%1”没有选择成员。",
                        "OlapManager_0", "epm-eb-olap", dimension.getNumber()));
            }
        }
    }

    /** True when a dimension of the dataset has no member in the scope (the check of checkDimension, without an error). */
    public boolean checkDimensionNoError(List<Dimension> dimensionList, Map<String, Set<String>> memberInfo) {
        // Arguments are taken in the reverse order of checkDimension; the answer comes from
        // whether that check throws.
        try {
            checkDimension(memberInfo, dimensionList);
            return false;
        } catch (KDBizException e) {
            return true;
        }
    }

    /**
     * Narrows the request's members, for the dataset's dimensions that every rule's left side restricts, to
     * the members some rule writes. The request gets new sets; the sets it held are left as they were.
     */
    public void filterRulesRangeMember(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        // Per dimension, the union of every rule's left members, or no restriction when any rule
        // leaves it unset. With rules R1 {A1} and R2 {A2} on Account, Account narrows to {A1, A2}.
        // If R2 names no Account, Account stays as requested. With no rules, every dataset
        // dimension maps to an empty set.
        Map<String, Set<String>> ruleRange = new HashMap<>();
        for (String dim : dimNumbers(modelCache, request.getDatasetId())) {
            Set<String> written = new HashSet<>();
            for (RuleDto rule : request.getRules()) {
                Set<String> left = rule.getLeftMembers() == null ? null : rule.getLeftMembers().get(dim);
                if (CollectionUtils.isEmpty(left)) {
                    written = null;
                    break;
                }
                written.addAll(left);
            }
            if (written != null) {
                ruleRange.put(dim, written);
            }
        }
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>();
        // Dimensions that are not in the dataset are copied through unchanged, and the kept
        // members keep the request's order.
        request.getMemberInfo().forEach((dim, members) -> {
            Set<String> kept = new LinkedHashSet<>(members);
            if (ruleRange.containsKey(dim)) {
                kept.retainAll(ruleRange.get(dim));
            }
            memberInfo.put(dim, kept);
        });
        request.setMemberInfo(memberInfo);
    }

    /**
     * Upgrades, for this run, the rules written before their dataset read a dimension through a view: a
     * rule naming members of such a dimension (left or right) without a view of its own reads them in the
     * dataset's view, as the cube holds them.
     */
    public void checkRuleViewNeedUpgrade(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Map<String, Long> datasetViews = modelCache.getViewsByDataSet(request.getDatasetId());
        // Nothing to upgrade when the dataset reads no dimension through a view.
        if (datasetViews == null || datasetViews.isEmpty() || request.getRules() == null) {
            return;
        }
        for (RuleDto rule : request.getRules()) {
            Set<String> namedDims = new HashSet<>(rule.getLeftMembers().keySet());
            // Dimensions referenced on the right side count as named too.
            rule.getRuleRightItemDto().forEach(item -> namedDims.addAll(item.getRefMemberMap().keySet()));
            // The rule gets a new map built from a copy, so the map it held before is not written
            // to.
            Map<String, Long> viewMap = rule.getViewMap() == null ? new HashMap<>() : new HashMap<>(rule.getViewMap());
            datasetViews.forEach((dim, viewId) -> {
                // A null or 0 dataset view is skipped, and a view the rule already sets wins.
                // Example: dataset views {Entity: 5} and a rule naming Entity with no view gives
                // the rule {Entity: 5}.
                if (namedDims.contains(dim) && viewId != null && viewId != 0L && viewMap.get(dim) == null) {
                    viewMap.put(dim, viewId);
                }
            });
            rule.setViewMap(viewMap);
        }
    }

    /** What the rule's left side holds: the type of its metric (Numeric without one). */
    public FunReturnType getFunReturnType(IModelCacheHelper modelCache, RuleDto ruleDto) {
        String metricDim = SysDimensionEnum.Metric.getNumber();
        Set<String> metrics = ruleDto.getLeftMembers() == null ? null : ruleDto.getLeftMembers().get(metricDim);
        // Only the first metric of the left side counts, looked up with no view; an unknown metric
        // falls back to Numeric.
        Member metric = CollectionUtils.isEmpty(metrics) ? null : modelCache.getMember(metricDim, null, metrics.iterator().next());
        return metric == null ? FunReturnType.Numeric : FunReturnType.getType(metric.getDatatype());
    }

    /**
     * Calculates the request's rules over its members through the MDX engine and gives the computed cells
     * (nothing is saved). Per rule: the calculated member "with member left as 'right'" (written by the
     * expressions' toMdx; for each Account member of the range when Account is calculated for a rule of
     * another main dimension) over the query that AlgoCalcUtils writes for the range.
     */
    public List<BGCell> singleCalc(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Long datasetId = request.getDatasetId();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        List<BGCell> cells = new ArrayList<>();
        // No rules, or a dimension with no members, gives an empty list without running MDX.
        if (CollectionUtils.isEmpty(request.getRules()) || checkDimensionNoError(dimensions, request.getMemberInfo())) {
            return cells;
        }
        List<String> dims = dimNumbers(modelCache, datasetId);
        AnalysisContext analysis = OlapContext.getAnalysisContext();
        // A cube name that the thread's analysis context maps to this dataset replaces the
        // dataset's own cube.
        String cubeName = analysis != null && analysis.getAnalysisCubeMap().containsKey(datasetId)
                ? analysis.getAnalysisCubeMap().get(datasetId) : AlgoCalcUtils.getCubeNumber(datasetId);
        // The calculation dimension is derived once from all rules and shared by every rule's run.
        String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, request.getRules());
        String accountDim = SysDimensionEnum.Account.getNumber();
        for (RuleDto rule : request.getRules()) {
            Set<String> itemDims = new HashSet<>();
            Map<String, Set<String>> otherCubeMembers = new HashMap<>();
            for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
                item.getFormulaMemberList().forEach(member -> itemDims.add(member.getDimNumber()));
                // Items reading another dataset contribute their referenced members, merged per
                // dimension, as that cube's fixed members.
                if (item.getDataSetId() != null && !item.getDataSetId().equals(datasetId)) {
                    item.getRefMemberMap().forEach((dim, members) -> otherCubeMembers.computeIfAbsent(dim, k -> new HashSet<>()).addAll(members));
                }
            }
            List<FixMember> fixMembers = AlgoCalcUtils.genFixMembers(calcDimNumber, request.getMemberInfo(), otherCubeMembers,
                    rule.getDimRefProp() == null ? new HashMap<>(0) : rule.getDimRefProp(), new ArrayList<>(itemDims));
            // The dimensions of the fixed members are what the expressions treat as fixed.
            Set<String> fixDims = fixMembers.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());
            Environment env = new Environment();
            env.setModelCache(modelCache);
            env.setRuleDto(rule);
            env.setBizModelId(datasetId);
            env.setMainDimNumber(modelCache.getDimension(rule.getMainDimensionId()).getNumber());
            env.setCalcDimNumber(calcDimNumber);
            env.setFixDimension(fixDims);
            env.setNeedLink(true);
            for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
                if (item.getDataSetId() != null && !item.getDataSetId().equals(datasetId)) {
                    Set<String> otherFix = new HashSet<>(fixDims);
                    // Another cube fixes only the dimensions it has: fixed {Entity, Period,
                    // Account} against a dataset with {Entity, Period} gives {Entity, Period}.
                    otherFix.retainAll(modelCache.getDimensionMap(item.getDataSetId()).keySet());
                    env.getOtherCubeFixDimension().put(item.getDataSetId(), otherFix);
                }
            }
            // The request's views reach the expressions only when the options ask for an analysis
            // view.
            if (request.getViewMap() != null && request.getOptions() != null && Boolean.TRUE.equals(request.getOptions().getAnalysisView())) {
                env.setAnalyzeViewMap(request.getViewMap());
            }
            env.setLeftReturnType(getFunReturnType(modelCache, rule));
            // The formula must parse to a binary expression whose left side is an MDX member, or
            // the casts fail.
            BinaryExpr formula = (BinaryExpr) AlgoCalcUtils.getExpress(rule.getFormulaString());
            String left = ((MdxMemberExpr) formula.getLeft()).toLeftMdx(env);
            // The right side is embedded in a quoted MDX string, so each single quote is doubled:
            // 'x' becomes ''x''.
            String right = formula.getRight().toMdx(env).replace("'", "''");
            // When the left side carries the ${account} placeholder, one calculated member is
            // written per requested Account member; otherwise a single null pass writes one
            // member.
            Collection<String> accounts = left.contains("${account}")
                    ? request.getMemberInfo().get(accountDim) : Collections.singleton(null);
            StringBuilder mdx = new StringBuilder("with");
            for (String account : accounts) {
                Member member = account == null ? null : modelCache.getMember(accountDim, null, account);
                // An unknown Account number substitutes an empty string for the placeholder.
                String accountMdx = member == null ? "" : ParseUtils.genLongNumberMdx(modelCache.getDimension(accountDim).getShortNumber(), member.getLongNumber());
                mdx.append(" member ").append(left.replace("${account}", accountMdx))
                        .append(" as '").append(right.replace("${account}", accountMdx)).append("'");
            }
            // With row member relation dimensions, the query follows those relations instead of
            // the plain member scope.
            mdx.append(' ').append(CollectionUtils.isNotEmpty(request.getRowMemberRelDims())
                    ? AlgoCalcUtils.genMemberRelMdxQuerySql(modelCache, cubeName, request, dims)
                    : AlgoCalcUtils.genMdxQuerySql(modelCache, cubeName, request.getMemberInfo(), fixMembers, dims));
            try {
                // Each result row holds member strings followed by the value: [E1, P1, A1, 12.5]
                // becomes a cell at (E1, P1, A1) with value 12.5.
                for (Object[] row : MdxExecutor.execute(mdx.toString(), rule.getLeafFeature())) {
                    IKDCell kdCell = KDCell.of(Arrays.copyOf(row, row.length - 1, String[].class));
                    kdCell.setValue(KDValue.valueOf(row[row.length - 1]));
                    cells.add(AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensions, request.getViewMap()));
                }
            } catch (OlapException e) {
                throw new KDBizException(ResManager.loadResFormat("规则“%1”执行失败“%2”,请联系管理员处理。",
                        "OlapManager_3", "epm-eb-olap", rule.getNumber(), e.getMessage()));
            }
        }
        return cells;
    }

    private List<BGCell> select(QueryRequest request, Map<String, Set<String>> memberInfo, OlapReadOption option,
                                IModelCacheHelper modelCache) {
        List<Dimension> dimensions = modelCache.getDimensionList(request.getDatasetId());
        checkDimension(memberInfo, dimensions);
        List<String> dims = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        List<BGCell> cells = BgmdShrekDao.getInstance().query(
                modelCache.getDataSet(request.getDatasetId()).getCubeNumber(), dims, memberInfo);
        // A null relation list turns filtering off for that axis; with a dimension head, the first
        // relation row is a header and is skipped.
        Set<List<String>> rowRels = relations(request.getRowMemberRelList(), option.isHasDimHead());
        Set<List<String>> colRels = relations(request.getColMemberRelList(), option.isHasDimHead());
        // A cell must match both its row relation and its column relation to stay.
        cells.removeIf(cell -> !follows(cell, request.getRowMemberRelDims(), rowRels)
                || !follows(cell, request.getColMemberRelDims(), colRels));
        if (option.isFilterPermRead()) {
            cells = AlgoCalcUtils.filterPermRead(cells, request.getDatasetId(), request.getViewMap(), modelCache);
        }
        // A limit of 0 or less means unlimited. Over the limit, the read either fails or keeps the
        // first cells: limit 1000 with 1500 cells keeps the first 1000, copied out of the sublist
        // view.
        int limit = option.getFetchOlapDataLimit();
        if (limit > 0 && cells.size() > limit) {
            if (option.isDataOverLimitThrowErr()) {
                throw new KDBizException(ResManager.loadResFormat("查询数据量超过限制“%1”。", "OlapManager_2", "epm-eb-olap", limit));
            }
            cells = new ArrayList<>(cells.subList(0, limit));
        }
        return cells;
    }

    private static Set<List<String>> relations(List<String[]> relList, boolean hasDimHead) {
        if (relList == null) {
            return null;
        }
        Set<List<String>> relations = new HashSet<>();
        for (int i = hasDimHead ? 1 : 0; i < relList.size(); i++) {
            // Relation rows are wrapped as lists so they compare by content with the member lists
            // built in follows; their column order must match the relation dimensions.
            relations.add(Arrays.asList(relList.get(i)));
        }
        return relations;
    }

    /** Whether the cell's members of the relation dimensions form one of the relations (true without relations). */
    private static boolean follows(BGCell cell, List<String> relDims, Set<List<String>> relations) {
        if (CollectionUtils.isEmpty(relDims) || relations == null) {
            return true;
        }
        return relations.contains(relDims.stream().map(cell.getMemberMap()::get).collect(Collectors.toList()));
    }

    private static List<String> selectDims(QueryRequest request, IModelCacheHelper modelCache) {
        // An empty or missing selection means all dimensions of the dataset, in the dataset's
        // order.
        return CollectionUtils.isEmpty(request.getSelectDims())
                ? dimNumbers(modelCache, request.getDatasetId()) : request.getSelectDims();
    }

    private static List<String> dimNumbers(IModelCacheHelper modelCache, Long datasetId) {
        return modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }
}
