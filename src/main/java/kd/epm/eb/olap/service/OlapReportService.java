/*
 * Reads budget-report data from the OLAP store and saves it back, running business rules around
 * each read and save. getFloatMember picks one of two paths to find the distinct
 * floating-dimension member tuples of each float area; both first filter the scope by read
 * permission and may run non-leaf rules first. reportQuery runs the selected rules in dependency
 * order over every permission-filtered request and sends each rule's changed cells into the
 * downstream rule chain. Only after that does it read the cells. reportSave writes each request
 * and passes the changed cells to the remote rule chain. Rules come from the local rule cache of
 * the dataset's business model, and only enabled ones are used.
 */
package kd.epm.eb.olap.service;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.olap.utils.RuleGraphUtils;
import kd.epm.eb.olap.utils.TemplateParamUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 预算报表类单据Olap操作类
 */
public class OlapReportService {

    /**
     * Shared logger for timing stats, skipped requests and rule-calculation progress.
     */
    private final static Log log = LogFactory.getLog(OlapReportService.class);

    /**
     * Holder class: the JVM creates the single instance only when getInstance first touches this
     * class, and class initialisation makes that creation thread-safe without locking.
     */
    private static class InnerClass {
        private final static OlapReportService instance = new OlapReportService();
    }

    /**
     * Returns the one shared service instance; the class keeps no mutable instance state, so
     * callers can share it across threads.
     */
    public static OlapReportService getInstance() {
        return InnerClass.instance;
    }

    /**
     * A null option object is replaced by defaults. The new path is taken only when the option
     * asks for it and isNewVersion confirms the environment supports it; otherwise the old
     * cell-scanning path runs.
     */
    public List<FloatRows> getFloatMember(Long reportId, List<FloatQueryRequest> requests, OlapFloatOption olapFloatOption) {
        if (olapFloatOption == null) {
            olapFloatOption = new OlapFloatOption();
        }
        // An empty or null request list returns an immutable empty list, so callers must not add
        // to the result.
        if (requests == null || requests.isEmpty()) {
            log.info(StrUtils.format("getFloatMember requests is empty.", new Object[0]));
            return Collections.emptyList();
        }

        List<FloatRows> floatRows;
        if (!olapFloatOption.isFloatNew() || !this.isNewVersion(requests)) {
            floatRows = this.getFloatMemberOld(reportId, requests, olapFloatOption);
        } else {
            floatRows = this.getFloatMemberNew(reportId, requests, olapFloatOption);
        }

        return floatRows;
    }

    /**
     * All three checks must pass: the REPORT_FLOAT_SERVICE parameter (default true), a minimum
     * version of the named OLAP metadata class, and a server version check against the first
     * request's model and dataset. The first request stands for the whole batch, so mixed models
     * are not supported here.
     */
    protected boolean isNewVersion(@NotNull List<FloatQueryRequest> requests) {
        boolean floatServiceOn = BgParamUtils.loadBooleanParam("REPORT_FLOAT_SERVICE", true);
        if (!floatServiceOn) {
            return false;
        }

        if (!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault("kd.bos.olap.dataSources.MetadataCommandInfo", "2.12.2", false)) {
            return false;
        }

        FloatQueryRequest request = requests.get(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Dataset dataset = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());
        return ShrekServerHelper.get().equalsVersion(modelCache.getModelobj(), dataset, 10, 4, 12);
    }

    /**
     * New path: the OLAP service itself returns distinct floating-member tuples through
     * queryFloatMembers instead of returning every cell for this code to deduplicate. Model cache,
     * rule list and Options are built once from the first request and shared by every request in
     * the loop.
     */
    @NotNull
    protected List<FloatRows> getFloatMemberNew(Long reportId, List<FloatQueryRequest> requests, OlapFloatOption olapFloatOption) {
        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo(StrUtils.format("reportId: {},request size: {}", new Object[]{reportId, requests.size()}));
        List<FloatRows> floatRowsList = Lists.newArrayListWithExpectedSize(requests.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = this.getRuleList(reportId, requests, olapFloatOption, modelCache);
        Options options = new Options();
        options.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        for (FloatQueryRequest request : requests) {
            List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
            if (this.verifyRequest(request, dimensionList)) {
                continue;
            }
            Map<String, String> fixMemberMap = Maps.newHashMapWithExpectedSize(32);
            // Union of floating and fixed-column dimensions; every other dimension in the scope
            // counts as a fixed context dimension.
            Set<String> rowColDims = new HashSet<>(request.getFloatDims());
            rowColDims.addAll(request.getFixedDim().getDimNumbers());
            for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
                if (!rowColDims.contains(entry.getKey())) {
                    fixMemberMap.put(entry.getKey(), entry.getValue().iterator().next());
                }
            }
            // The result keeps the request's number and seq so callers can match each FloatRows to
            // its float area.
            FloatRows floatRows = new FloatRows(request.getNumber(), request.getSeq(), request.getFloatDims());
            floatRows.setRangeType(request.getRangeType());
            // Copies each member set into a fresh insertion-ordered set, so later permission
            // filtering and top-item pruning change this copy, not the caller's request.
            Map<String, Set<String>> query = Maps.newLinkedHashMap();
            request.getMemberInfo().forEach((dim, mem) ->
                    query.computeIfAbsent(dim, (v) -> Sets.newLinkedHashSet()).addAll(mem));
            QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), query);
            // The request's own view map is preferred; the dataset's default views are used when
            // the request has none.
            Map<String, Long> viewMap = this.getViewMap(request, modelCache);
            req.setViewMap(viewMap);
            // The query is narrowed to readable members. A null result, or a scope that
            // checkDimensionNoError flags, gives this float area an empty row list instead of
            // skipping it, so the output keeps one entry per valid request.
            req = AlgoCalcUtils.filterPermRead(req, modelCache);
            if (req == null || OlapManager.getInstance().checkDimensionNoError(dimensionList, req.getMemberInfo())) {
                floatRows.setFloatRows(Collections.emptyList());
                floatRowsList.add(floatRows);
                continue;
            }
            // Pruning of non-top aggregate members happens only for range type 1 with
            // filterTopItems set, and only for users without root permission on the model.
            if (request.getRangeType() == 1 && request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())) {
                this.filterTopItems(modelCache, request.getFloatDims(), req.getMemberInfo(), req.getViewMap());
            }
            // Rules are run before the read so the float members come from freshly calculated
            // data.
            this.calcRule(request, viewMap, olapFloatOption, rules, req, options, modelCache);
            // Only floating dimensions are selected, so each returned array holds members in
            // floatDims order.
            req.setSelectDims(request.getFloatDims());
            // Fixed-column dimensions and their allowed member combinations are handed to the
            // query, so only tuples that occur under one of those column combinations are
            // returned.
            req.setColMemberRelDims(request.getFixedDim().getDimNumbers());
            List<String[]> colRelations = Lists.newArrayListWithExpectedSize(request.getFixedDim().getMemberNumbers().size());
            for (List<String> relation : request.getFixedDim().getMemberNumbers()) {
                colRelations.add(relation.toArray(new String[0]));
            }
            req.setColMemberRelList(colRelations);
            OlapReadOption olapReadOption = new OlapReadOption();
            olapReadOption.setFloatMember(true);
            // Float-member mode makes the OLAP read return member tuples rather than cell values.
            List<String[]> floatMembers = OlapCommService.getInstance().queryFloatMembers(req, olapReadOption);
            // A second permission pass on the returned tuples, checked together with the column
            // relations and the pinned context members.
            floatMembers = AlgoCalcUtils.filterPermRead(req.getSelectDims(), floatMembers, req.getColMemberRelDims(), req.getColMemberRelList(), fixMemberMap, request.getFloatDims(), req.getDatasetId(), viewMap, modelCache);
            List<FloatRows.FloatRow> rows = Lists.newArrayListWithExpectedSize(floatMembers.size());
            for (String[] floatMember : floatMembers) {
                FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                floatRow.setColItems(Arrays.asList(floatMember));
                if (olapFloatOption.isCollectRowMemberInfo()) {
                    Map<String, Set<String>> rowScopeMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
                    int size = req.getSelectDims().size();

                    // Position i of the tuple lines up with selectDims index i, which is the
                    // floatDims order set above.
                    for (int i = 0; i < size; ++i) {
                        Set<String> memScope = rowScopeMap.computeIfAbsent(req.getSelectDims().get(i), (f) -> Sets.newHashSet());
                        memScope.add(floatMember[i]);
                    }

                    for (Map.Entry<String, String> entry : fixMemberMap.entrySet()) {
                        Set<String> memScope = rowScopeMap.computeIfAbsent(entry.getKey(), (f) -> Sets.newHashSet());
                        memScope.add(entry.getValue());
                    }

                    floatRow.setRowMemberMap(rowScopeMap);
                }

                rows.add(floatRow);
            }

            floatRows.setFloatRows(rows);
            floatRowsList.add(floatRows);
            stats.add("getFloatMember floatRowSize:" + rows.size());
        }
        log.info(stats.toString());
        return floatRowsList;
    }


    /**
     * Old path: reads every cell in the scope and derives distinct floating tuples here by
     * building string keys. rowCnt is declared outside the request loop, so the floatRowCnt limit
     * counts rows across all requests in the batch, not per request.
     */
    protected List<FloatRows> getFloatMemberOld(Long reportId, List<FloatQueryRequest> requests, OlapFloatOption olapFloatOption) {

        Stats stats = new Stats("getFloatMember");
        stats.appendMessage(StrUtils.format("reportId: {},request size: {}", new Object[]{reportId, requests.size()}));
        List<FloatRows> floatRowsList = Lists.newArrayListWithExpectedSize(requests.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = this.getRuleList(reportId, requests, olapFloatOption, modelCache);
        Options options = new Options();
        options.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        long rowCnt = 0L;

        // Each float area gets its own stat item; it must be closed on every exit path, which the
        // empty-scope branch does before continue.
        for (FloatQueryRequest request : requests) {
            Stats.StatItem statItem = stats.createStatItem(StrUtils.format("do Float: float number{}", new Object[]{request.getNumber()}));
            List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
            // verifyRequest returning true means the request is invalid or has no floating
            // dimensions; such requests are dropped and get no FloatRows entry at all.
            if (this.verifyRequest(request, dimensionList)) {
                continue;
            }
            // 获取权限视角
            Map<String, Long> viewMap = this.getViewMap(request, modelCache);
            FloatRows floatRows = new FloatRows(request.getNumber(), request.getSeq(), request.getFloatDims());
            floatRows.setRangeType(request.getRangeType());
            Map<String, Set<String>> query = Maps.newLinkedHashMap();
            request.getMemberInfo().forEach((dim, mem) ->
                    query.computeIfAbsent(dim, (v) -> Sets.newLinkedHashSet()).addAll(mem));
            QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), query);
            req.setViewMap(viewMap);
            Stopwatch stopwatch = Stopwatch.createStarted();
            Stats.StatItem filterPermStat = stats.createStatItem(StrUtils.format("filterPermRead", new Object[0]));
            // The stopwatch is reset after each phase so every logged cost covers one phase only.
            req = AlgoCalcUtils.filterPermRead(req, modelCache);
            filterPermStat.close();
            log.info("getFloatMember request filterPermRead cost:{}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
            stopwatch.reset().start();
            // 判断权限过滤后为空 或者 维度不合规 直接返回0条数据
            if (req == null || OlapManager.getInstance().checkDimensionNoError(dimensionList, req.getMemberInfo())) {
                statItem.close();
                floatRows.setFloatRows(Collections.emptyList());
                floatRowsList.add(floatRows);
                continue;
            }
            // 获取前筛掉非最上层的汇总成员
            if (request.getRangeType() == 1 && request.isFilterTopItems() && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())) {
                this.filterTopItems(modelCache, request.getFloatDims(), req.getMemberInfo(), req.getViewMap());
            }
            // Non-leaf rules in scope are recalculated before the read, so derived values are
            // current when cells are scanned.
            this.calcRule(request, viewMap, olapFloatOption, rules, req, options, modelCache);
            FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
            // 所有的维度项集合连接字符串集合
            Set<String> sections = Sets.newHashSetWithExpectedSize(fixedDim.getMemberNumbers().size());

            // Each allowed fixed-column member combination becomes one key joined with "!".
            // Example: [Entity01, Y2024] becomes "Entity01!Y2024". Cells are later matched against
            // this set.
            for (List<String> memberNumber : fixedDim.getMemberNumbers()) {

                String join = StringUtils.join(memberNumber, "!");
                sections.add(join);
            }

            // When no select dimensions are set, the dataset's full dimension order is used;
            // positions below are looked up in this list.
            List<String> dims = req.getSelectDims();
            if (CollectionUtils.isEmpty(dims)) {
                dims = Arrays.asList(modelCache.getDimensionNums(req.getDatasetId()));
            }
            // 固定维的index
            List<Integer> fixDimIndex = Lists.newArrayListWithExpectedSize(fixedDim.getDimNumbers().size());

            // Each index is shifted by one because cell arrays carry a leading column before the
            // dimension members. Example: dims [Entity, Account] gives Entity index 1 and Account
            // index 2.
            for (String dimNumber : fixedDim.getDimNumbers()) {
                fixDimIndex.add(dims.indexOf(dimNumber) + 1);
            }
            Set<Integer> fixDimSetIndex = new HashSet<>(fixDimIndex);
            List<String> floatDims = request.getFloatDims();
            // 浮动维的index
            List<Integer> floatDimIndex = Lists.newArrayListWithExpectedSize(floatDims.size());

            // Floating dimensions are located the same way. A dimension missing from dims gives
            // indexOf -1 and so position 0, the leading column.
            for (String dimNumber : floatDims) {
                floatDimIndex.add(dims.indexOf(dimNumber) + 1);
            }

            int[] excludes = new int[0];
            OlapReadOption olapReadOption = new OlapReadOption();
            // The read options come from the caller's float option: fetch limit and whether going
            // over it throws. Dynamic calc v2 is off on this path.
            olapReadOption.setUseDynamicCalcV2(false);
            olapReadOption.setFetchOlapDataLimit(olapFloatOption.getFetchOlapDataLimit());
            olapReadOption.setDataOverLimitThrowErr(olapFloatOption.isDataOverLimitThrowErr());
            olapReadOption.setExcludes(excludes);
            ArrayList<Object[]> cells = OlapCommService.getInstance().queryObject(req, olapReadOption);
            log.info("getFloatMember queryList cost:{}ms, cellList:{}", stopwatch.elapsed(TimeUnit.MILLISECONDS), cells.size());
            stopwatch.reset().start();
            statItem.append("cell Size:" + cells.size());
            List<FloatRows.FloatRow> rows = Lists.newArrayListWithExpectedSize(cells.size());

            StringBuilder fixedDimSb = new StringBuilder();
            StringBuilder floatDimSb = new StringBuilder();

            Set<String> contains = Sets.newLinkedHashSet();
            // Cells are filtered by read permission against the same dimension order used for the
            // index lookups.
            ArrayList<Object[]> permCells = AlgoCalcUtils.filterPermRead(cells, dims, request.getDatasetId(), viewMap, modelCache);
            // Keyed by floating-member key; it keeps each row's member map so later cells with the
            // same key can add their members to it.
            Map<String, Map<String, Set<String>>> rowsMap = new HashMap<>(16);
            int i = 0;
            for (int size = permCells.size(); i < size; ++i) {
                Object[] cell = permCells.get(i);
                // The slot is cleared as soon as the cell is taken, so large result sets can be
                // released during the scan rather than after it.
                permCells.set(i, null);
                // The check runs before a cell is handled, so up to floatRowCnt + 1 rows can be
                // built before the stop. It then either throws or breaks, and the truncated rows
                // found so far are still returned.
                if (rowCnt > olapFloatOption.getFloatRowCnt()) {
                    log.warn("浮动行数量超过系统限制：" + olapFloatOption.getFloatRowCnt());
                    if (olapFloatOption.isDataOverLimitThrowErr()) {
                        throw new KDBizException(ResManager.loadResFormat("浮动行数量超过系统限制“%1”。", "OlapReportService_0", "epm-eb-olap", new Object[]{olapFloatOption.getFloatRowCnt()}));
                    }
                    break;
                }

                // 判断当前单元格固定维成员号码
                fixedDimSb.setLength(0);
                // Builds this cell's fixed-column key in the same "!"-joined form used for
                // sections; the trailing "!" is cut afterwards.
                for (int dimIndex : fixDimIndex) {
                    fixedDimSb.append(cell[dimIndex]).append('!');
                }
                fixedDimSb.setLength(fixedDimSb.length() - 1);

                // 验证当前单元格的固定维成员是否与条件组合一致
                if (!sections.contains(fixedDimSb.toString())) {
                    continue;
                }

                // 构建查询出来的浮动维成员集合
                floatDimSb.setLength(0);
                // The floating key keeps its trailing "!"; it only needs to be consistent with
                // itself for deduplication.
                for (int dimIndex : floatDimIndex) {
                    floatDimSb.append(cell[dimIndex]).append('!');
                }

                // Example: floating members Dept01 and Prod9 give "Dept01!Prod9!"; any later cell
                // with the same pair falls into the merge branch.
                String uniqueKey = floatDimSb.toString();

                // Set.add returns false for a key already seen, which means this cell belongs to
                // an existing floating row.
                if (!contains.add(uniqueKey)) {
                    // 浮动行已存在时，合并该单元格的行成员信息
                    if (olapFloatOption.isCollectRowMemberInfo()) {
                        // Merges every non-fixed, non-leading column into the existing row's
                        // member sets, so a row accumulates, per dimension, every member it
                        // appears with.
                        Map<String, Set<String>> rowScopeMap = rowsMap.get(uniqueKey);
                        // Column j maps to dimension dims[j-1]; column 0 and the fixed-column
                        // positions are skipped.
                        for (int j = 0; j < cell.length; ++j) {
                            if (j != 0 && !fixDimSetIndex.contains(j)) {
                                String dim = dims.get(j - 1);
                                rowScopeMap.computeIfAbsent(dim, (v) -> new HashSet<>()).add(cell[j].toString());
                            }
                        }
                    }
                } else {
                    // The row's display items are the floating members in floatDims order, cast to
                    // String.
                    List<String> items = Lists.newArrayListWithExpectedSize(floatDimIndex.size());
                    for (int dimIndex : floatDimIndex) {
                        items.add((String) cell[dimIndex]);
                    }
                    FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                    floatRow.setColItems(items);
                    // The new row's member map is stored in rowsMap by the same key, so later
                    // duplicate cells add to this very map.
                    if (olapFloatOption.isCollectRowMemberInfo()) {
                        Map<String, Set<String>> rowScopeMap = Maps.newHashMapWithExpectedSize(dims.size());
                        rowsMap.put(uniqueKey, rowScopeMap);
                        for (int j = 0; j < cell.length; ++j) {
                            if (j != 0 && !fixDimSetIndex.contains(j)) {
                                String dim = dims.get(j - 1);
                                rowScopeMap.computeIfAbsent(dim, (v) -> new HashSet<>()).add(cell[j].toString());
                            }
                        }
                        floatRow.setRowMemberMap(rowScopeMap);
                    }

                    rows.add(floatRow);
                    // Only new distinct rows count towards the row limit; merged duplicates do
                    // not.
                    rowCnt++;
                }
            }
            // The permission-filtered list is emptied and shrunk so its backing array can be
            // collected before the next request.
            permCells.clear();
            permCells.trimToSize();
            log.info("getFloatMember filterPermRead cost:{}ms, floatRowSize:{}", stopwatch.elapsed(TimeUnit.MILLISECONDS), rows.size());
            floatRows.setFloatRows(rows);
            floatRowsList.add(floatRows);
            statItem.close();
        }
        stats.close();
        log.info(stats.toString("budget-olap-query:"));
        return floatRowsList;
    }


    private List<RuleDto> getRuleList(Long reportId, List<FloatQueryRequest> requests, OlapFloatOption olapFloatOption, IModelCacheHelper modelCache) {
        // The default list is empty but mutable. Rules are looked up only when rule calculation is
        // requested and at least one request has range type 1, since calcRule runs rules only for
        // that range type.
        List<RuleDto> rules = Lists.newArrayListWithExpectedSize(1);
        boolean hasGather = requests.stream().anyMatch((req) -> {
            return req.getRangeType() == 1;
        });
        if (olapFloatOption.isNeedCalcRule() && hasGather) {
            Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
            rules = this.queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());
        }
        return rules;
    }

    // 验证请求参数是否合理
    private boolean verifyRequest(@NotNull FloatQueryRequest request, @NotNull List<Dimension> dimensionList) {
        // An invalid member scope is logged and treated as a skip, not rethrown, so one bad float
        // area does not fail the batch.
        try {
            OlapManager.getInstance().checkDimension(request.getMemberInfo(), dimensionList);
        } catch (KDBizException e) {
            log.error(e);
            return true;
        }

        // A request with no floating dimensions is also skipped.
        return CollectionUtils.isEmpty(request.getFloatDims());
    }

    private Map<String, Long> getViewMap(@NotNull FloatQueryRequest request, @NotNull IModelCacheHelper modelCache) {
        // 获取权限视角
        Map<String, Long> viewMap = request.getViewMap();
        // Same fallback as the new path: the dataset's default views are used when the request has
        // none.
        if (viewMap == null || viewMap.isEmpty()) {
            viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        }
        return viewMap;
    }

    /**
     * 按依赖顺序计算浮动请求范围内的规则
     */
    private void calcRule(@NotNull FloatQueryRequest request, @NotNull Map<String, Long> viewMap, OlapFloatOption olapFloatOption,
                          List<RuleDto> rules, @NotNull QueryRequest req, @NotNull Options options, @NotNull IModelCacheHelper modelCache) {
        // Any non-empty view map switches the shared Options into analysis-view mode. The flag is
        // never cleared, so it carries over to later requests in the same loop.
        if (!MapUtils.isEmpty(viewMap)) {
            options.setAnalysisView(true);
        }

        // Rules are picked only for range type 1 and only those whose scope matches the request's
        // members at non-leaf level.
        List<RuleDto> ruleDtos = Collections.emptyList();
        if (olapFloatOption.isNeedCalcRule() && request.getRangeType() == 1) {
            ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, LeafFeature.NOTLEAF);
        }
        if (!ruleDtos.isEmpty()) {
            // Rules form a dependency graph. Each pass takes the nodes with no incoming edges,
            // calculates them and removes them, which frees their dependents for the next pass.
            // Example: with edges r1→r2 and r1→r3, pass one runs r1 and pass two runs r2 and r3.
            MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(ruleDtos);
            // Ends only when the graph is empty; each pass needs at least one zero-in-degree node
            // to make progress.
            while (!graph.nodes().isEmpty()) {
                Set<Long> zeroNodes = graph.nodes().stream().filter((node) -> {
                    return graph.inDegree(node) == 0;
                }).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(zeroNodes)) {
                    List<RuleDto> zeroRules = ruleDtos.stream().filter((ruleDto) -> {
                        return zeroNodes.contains(ruleDto.getId());
                    }).collect(Collectors.toList());

                    // Rule results are not used here; the float read after this sees the written
                    // data.
                    for (RuleDto ruleDto : zeroRules) {
                        this.calcRule(ruleDto, req, options, modelCache);
                        graph.removeNode(ruleDto.getId());
                    }
                }
            }
        }
    }

    /**
     * 过滤非顶级汇总点
     */
    private void filterTopItems(IModelCacheHelper modelCacheHelper, List<String> floatDims, Map<String, Set<String>> memberInfo, Map<String, Long> viewMap) {
        // Any null argument leaves memberInfo untouched. Dimensions with at most one member are
        // not changed.
        if (modelCacheHelper != null && floatDims != null && memberInfo != null) {
            Set<String> memNumbers = null;
            List<Member> members = null;

            // For each floating dimension the member set is replaced by its top-most members only:
            // sorted by long number, a member is kept unless its long number starts with the last
            // kept long number plus "!". Example: A, A!B, A!B!C, D keeps A and D.
            for (String dimNumber : floatDims) {
                // The view id for the dimension may be null when the view map has no entry for it.
                Long viewId = IDUtils.toLong(viewMap.get(dimNumber));
                memNumbers = memberInfo.get(dimNumber);
                if (memNumbers != null && memNumbers.size() > 1) {
                    Set<String> topMemNumbers = new HashSet<>(16);
                    // Copied into a new list because it is sorted in place next.
                    members = new ArrayList<>(modelCacheHelper.getMembers(dimNumber, viewId, memNumbers));
                    members.sort(Comparator.comparing(Member::getLongNumber));
                    // Starting from the empty prefix, the first member is kept unless its long
                    // number itself starts with "!".
                    String prevLongNum = "";

                    for (Member m : members) {
                        if (!m.getLongNumber().startsWith(prevLongNum + "!")) {
                            topMemNumbers.add(m.getNumber());
                            prevLongNum = m.getLongNumber();
                        }
                    }

                    // Writes straight into the caller's map, so the query request scope shrinks to
                    // the kept top members.
                    memberInfo.put(dimNumber, topMemNumbers);
                }
            }

        }
    }

    /**
     * 按规则id批量查询报表数据
     */
    public List<BGCell> reportQuery(Set<Long> bizruleIds, List<QueryRequest> requests) {
        // The whole request list is written to the log, so large batches give long log lines.
        log.info(StrUtils.format("reportQuery,bizruleIds: {},requests: {}", new Object[]{bizruleIds, requests.toString()}));
        // Model and dataset are taken from the first request; every request is assumed to share
        // them.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        List<RuleDto> rules = this.queryRuleList(modelCache, bizruleIds, requests.get(0).getDatasetId());
        // A null template info means the rule-binding check still runs, since a null info counts
        // as needing the check.
        return this.reportQuery(null, rules, requests);
    }

    /**
     * 根据规则id查询出规则列表(查询本地缓存的规则)
     */
    private List<RuleDto> queryRuleList(IModelCacheHelper modelCache, Set<Long> ruleIds, Long datasetId) {
        // Empty or null ids return an immutable empty list without touching the cache.
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyList();
        }
        // 从缓存中查出启用且指定的的预算规则
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // Rules are read from the local cache of the business model bound to the dataset.
        List<RuleDto> allRuleList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();

        // Keeps only enabled rules whose id is requested; the cache order is kept, and ids absent
        // from the cache are dropped without a warning.
        return allRuleList.stream()
                .filter(RuleDto::getStatus)
                .filter(rule -> ruleIds.contains(rule.getId()))
                .collect(Collectors.toList());
    }

    /**
     * 指定reportId
     **/
    public List<BGCell> reportQuery(long reportId, List<QueryRequest> requests, boolean needCalcRule) {
        // The request list is logged only when info logging and the OPEN_REPORT_LOG parameter are
        // both on.
        boolean open = log.isInfoEnabled() && BgParamUtils.loadBooleanParam("OPEN_REPORT_LOG");
        if (open) {
            log.info(StrUtils.format("reportQuery,reportId: {},requests: {}", new Object[]{reportId, requests.toString()}));
        }
        // When rules are needed, the template's directly bound rules are loaded; otherwise the
        // call goes through export, which runs no rules.
        if (needCalcRule) {
            Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
            Long modelId = requests.get(0).getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<RuleDto> rules = this.queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());
            RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId);
            return this.reportQuery(ruleTemplateInfo, rules, requests);
        } else {
            // The export path also skips the rule-binding check.
            return this.export(reportId, requests);
        }
    }

    /**
     * A plain read: no rules are passed and the binding check is switched off, so only permission
     * filtering, the dimension check, the read and the optional retry run.
     */
    public List<BGCell> export(long reportId, List<QueryRequest> requests) {
        log.info(StrUtils.format("export,reportId: {},requests size: {}", new Object[]{reportId, requests.size()}));
        Long modelId = requests.get(0).getModelId();
        RuleTemplateInfo ruleTemplateInfo = new RuleTemplateInfo(modelId, reportId);
        // With this false, reportQuery does not check for rules being published, even when the
        // template allows rule runs.
        ruleTemplateInfo.setCheckBindRuleToTemplate(false);
        return this.reportQuery(ruleTemplateInfo, Collections.emptyList(), requests);
    }

    public List<BGCell> reportQuery(RuleTemplateInfo ruleTemplateInfo, List<RuleDto> rules, List<QueryRequest> requests) {
        // Order matters here: the template switch, binding check, permission filter, option setup,
        // dimension check, rule runs, then the read. Reading last means returned cells include
        // values written by the rules.
        Long templateId = ruleTemplateInfo == null ? null : ruleTemplateInfo.getTemplateId();
        // When the template does not allow rule runs, the rule list is dropped and the binding
        // check is skipped as well.
        boolean runRuleBoolean = TemplateParamUtils.getRunRuleBoolean(templateId);
        if (!runRuleBoolean) {
            rules = Collections.emptyList();
        }

        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> bpMemberYearMap = modelCache.getBpMemberYearMap();
        // A null template info always triggers the check; otherwise the info's own flag decides.
        boolean checkBindRuleToTemplate = ruleTemplateInfo == null || ruleTemplateInfo.isCheckBindRuleToTemplate();
        if (checkBindRuleToTemplate && runRuleBoolean) {
            Long bizModelId = modelCache.getBusModelByDataSet(requests.get(0).getDatasetId());
            this.checkBindRuleToTemplate(modelId, bizModelId, templateId);
        }

        // The stats object gathers timings for this call and is logged on both normal exits.
        Stats stats = new Stats("reportQuery");
        List<Long> ruleIds = rules.stream().map(RuleDto::getId).collect(Collectors.toList());
        stats.appendMessage(StrUtils.format("bizruleIds: {},request size: {}", new Object[]{ruleIds, requests.size()}));
        Stats.StatItem statItem = stats.createStatItem(StrUtils.format("filterPermRead,request size: {}", new Object[]{requests.size()}));
        // 过滤成员权限
        requests = AlgoCalcUtils.filterPermRead(requests, modelCache);
        statItem.close();
        // When permission filtering leaves no request, the call returns an immutable empty list
        // before any rule runs or reads.
        if (requests.isEmpty()) {
            stats.appendMessage("all request is empty");
            log.info(stats.toString("budget-olap-log:"));
            return Collections.emptyList();
        }
        // Every request gets an Options object, created if missing. Rule pre-filtering is turned
        // off because rules are chosen here, and view-map keys are normalised before rules run.
        requests.forEach((request) -> {
            Options options = request.getOptions();
            if (options == null) {
                options = new Options();
                request.setOptions(options);
            }

            // This also overrides any value the caller set.
            options.setNeedFilterRule(false);
            // Must run before the rule loop: calcRule and calcChain read the normalised view map
            // from the request.
            this.dealSpecialViewMap(request, modelCache, options);
        });
        for (QueryRequest request : requests) {
            // The dimensions are looked up by dataset. An invalid scope throws here, after the
            // permission filtering above.
            Long datasetId = request.getDatasetId();
            // An invalid scope throws KDBizException here, before any rule is run or cell read.
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            OlapManager.getInstance().checkDimension(request.getMemberInfo(), dimensionList);
        }
        // 计算规则
        if (!rules.isEmpty()) {
            // Same dependency-order scheme as the float path: run rules with no unfinished
            // predecessors, remove them, repeat. Each rule runs against every request before its
            // node is removed.
            MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(rules);

            // Needs at least one zero-in-degree node per pass to make progress.
            while (!graph.nodes().isEmpty()) {

                Set<Long> zeroNodes = graph.nodes().stream().filter((node) -> {
                    return graph.inDegree(node) == 0;
                }).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(zeroNodes)) {
                    List<RuleDto> zeroRules = rules.stream().filter((ruleDto) -> {
                        return zeroNodes.contains(ruleDto.getId());
                    }).collect(Collectors.toList());
                    // Per pass: set when any rule in this pass changed cells, so one operation-log
                    // entry is written for the pass.
                    boolean isChange = false;
                    for (RuleDto ruleDto : zeroRules) {
                        // Every request runs with the same model-wide year map.
                        for (QueryRequest request : requests) {
                            Options options = request.getOptions();
                            options.setBpMemberYearMap(bpMemberYearMap);
                            // The rule writes its results and returns the changed cells; an empty
                            // list means nothing changed.
                            List<BGCell> changedCells = this.calcRule(ruleDto, request, options, modelCache);
                            if (!changedCells.isEmpty()) {
                                isChange = true;
                                // Changed cells go straight into the downstream rule chain before
                                // the next request or rule, so dependent rules see them.
                                this.calcChain(ruleTemplateInfo, modelCache, request, changedCells, options);
                                // The list is cleared after use because its cells have already
                                // been sent to the chain.
                                changedCells.clear();
                            }
                        }

                        // A rule leaves the graph only after it has run for all requests, so its
                        // dependents run in a later pass.
                        graph.removeNode(ruleDto.getId());
                    }
                    if (isChange) {
                        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("规则计算", "AbstractOlapServiceCaller_11", "epm-eb-olap");
                        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表刷新计算", "AbstractOlapServiceCaller_13", "epm-eb-olap");
                        OperationLogUtil.log("bgmd", "eb_bizruleset", "reportQuery", "reportQuery", opNameBridge, opDescBridge, null);
                    }
                }
            }
        }
        // The read happens after all rule runs. Each request's cells are filtered by read
        // permission with that request's own views.
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(100);
        for (QueryRequest request : requests) {
            List<BGCell> dbCells = OlapManager.getInstance().queryList(request);
            cells.addAll(AlgoCalcUtils.filterPermRead(dbCells, request.getDatasetId(), request.getViewMap(), modelCache));
        }
        // When the model's BG041 parameter is on, earlier failed calculations are retried for the
        // model after the read.
        boolean retryerrorcalc = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG041);
        if (retryerrorcalc) {
            RuleRetryService.getInstance().retryErrorCalc(modelId, modelCache);
        }
        log.info(stats.toString("budget-olap-log:"));
        return cells;
    }


    /**
     * Skipped when the model's BG076 parameter is false. Otherwise both the report-template key
     * and the apply-template key for the business model are checked, and either one can throw.
     */
    public void checkBindRuleToTemplate(Long modelId, Long bizModelId, Long templateId) {
        if (BooleanUtils.isFalse(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG076))) {
            return;
        }

        // Cache keys are built from a fixed prefix plus the business model id.
        this.checkBindRuleToTemplateByCacheKey(templateId, "CACHE_BIND_RULE_TO_TEMPLATE_" + bizModelId);
        this.checkBindRuleToTemplateByCacheKey(templateId, "CACHE_BIND_RULE_TO_APPLY_TEMPLATE_" + bizModelId);
    }


    /**
     * No cached value means nothing is being published. A value equal to the key itself blocks
     * every template. Any other value is read as a comma-separated list of template ids, and only
     * a listed template is blocked. Example: value "101,205" blocks template 205 but not 300.
     */
    public void checkBindRuleToTemplateByCacheKey(Long templateId, String cacheKey) {
        String cache = Cache.get().get(cacheKey);
        if (StringUtils.isNotEmpty(cache)) {

            if (cache.equals(cacheKey)) {
                throw new KDBizException(ResManager.loadKDString("业务规则正在发布中，为保证数据的准确性，请5分钟后再试。", "RuleExecutionService_3", "epm-eb-business", new Object[0]));
            } else {
                String[] split = cache.split(",");
                Set<String> templateStrSet = Arrays.stream(split).collect(Collectors.toSet());
                // A null or empty template id is never blocked by the list form.
                if (IDUtils.isNotEmptyLong(templateId) && templateStrSet.contains(IDUtils.toString(templateId))) {
                    throw new KDBizException(ResManager.loadKDString("业务规则正在发布中，为保证数据的准确性，请5分钟后再试。", "RuleExecutionService_3", "epm-eb-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Starts the downstream rule chain after a rule changed cells during a query. It needs an
     * Entity entry in the request scope, and the first entity member there gives the current
     * entity id.
     */
    private void calcChain(RuleTemplateInfo ruleTemplateInfo, IModelCacheHelper modelCache, QueryRequest request, List<BGCell> changedCells, Options options) {
        Map<String, Long> viewMap = request.getViewMap();
        Set<String> entityNumberSet = request.getMemberInfo().get(SysDimensionEnum.Entity.getNumber());
        // The entity member is looked up through the request's Entity view, so dealSpecialViewMap
        // must already have normalised the keys.
        Long currentEntityId = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()), entityNumberSet.iterator().next()).getId();
        Map<String, Set<String>> templateScope = Maps.newHashMap();
        // The request scope is merged into a new map used as the template scope, so the chain gets
        // a separate map from the request's own.
        kd.epm.eb.common.utils.MapUtils.mergeMap(request.getMemberInfo(), templateScope);
        // With a null template info the chain is still started, just without entity or scope set.
        if (ruleTemplateInfo != null) {
            ruleTemplateInfo.setCurrentEntityId(currentEntityId);
            ruleTemplateInfo.setTemplateScope(templateScope);
        }

        // Analysis mode in the options switches the chain from REFRESH to ANALYSIS execution.
        RuleExecuteTypeEnum ruleExecuteType = RuleExecuteTypeEnum.REFRESH;
        if (options != null && options.getUseAnalysis()) {
            ruleExecuteType = RuleExecuteTypeEnum.ANALYSIS;
        }

        String appId = "eb";
        // The target app id comes from the BCS_SERVICE_APPID parameter, default "eb".
        String serviceAppId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        if (options == null) {
            options = new Options();
        }

        // Writes the request's view map into the shared Options, so later rule runs with the same
        // Options also carry it.
        options.setViewMap(request.getViewMap());
        // Remote call; the template info, dataset, model id, changed cells, execute type and
        // options travel as arguments.
        DispatchServiceHelper.invokeBizService("epm", serviceAppId, "RuleExecutionService", "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), modelCache.getModelobj().getId(), changedCells, ruleExecuteType.getType(), options});
    }

    /**
     * Runs one rule over one request and returns the cells it changed. The rule's left-side
     * members narrow each dimension of the request scope; any dimension with no overlap means the
     * rule cannot apply, and an empty list is returned without calculating.
     */
    private List<BGCell> calcRule(RuleDto ruleDto, QueryRequest request, Options options, IModelCacheHelper modelCache) {
        Map<String, Set<String>> reqScope = request.getMemberInfo();
        Map<String, Long> viewMap = request.getViewMap();
        Long datasetId = request.getDatasetId();
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setReturnChangeData(true);
        List<BGCell> calcCells = Lists.newArrayList();
        // calcMap ends up with one entry per request dimension: the full request set where the
        // rule has no left-side members, otherwise the overlap. Example: request Account
        // {A1,A2,A3} and rule left {A2,A9} give {A2}.
        Map<String, Set<String>> calcMap = new HashMap<>(reqScope.size());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        for (Map.Entry<String, Set<String>> entry : reqScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> ruleScope = leftMembers.get(dimNumber);
            if (CollectionUtils.isEmpty(ruleScope)) {
                calcMap.put(dimNumber, entry.getValue());
            } else {
                Set<String> intersection = new HashSet<>(ruleScope);
                intersection.retainAll(entry.getValue());
                if (intersection.isEmpty()) {
                    return Collections.emptyList();
                }
                calcMap.put(dimNumber, new HashSet<>(intersection));
            }

        }
        // The cartesian product of calcMap's set sizes. Example: 100 × 10 × 20 members gives
        // 20000, which meets the 10000 threshold below.
        BigInteger cartesianSize = kd.epm.eb.common.utils.MapUtils.calcDescartes(calcMap);
        CheckResult checkRes = CheckRuleSimpleUtils.check(modelCache, ruleDto);
        // Large scopes are narrowed first unless the rule check says OlapCalc. Smaller scopes, or
        // OlapCalc rules, go to the calculation with calcMap unchanged.
        if (CheckResult.OlapCalc != checkRes && BigInteger.valueOf(10000L).compareTo(cartesianSize) <= 0) {
            log.info("大宽表范围优化start");
            // These stay empty unless the row-relation branch runs; the later isEmpty test uses
            // that to decide whether relations go into the request.
            List<String[]> rowRelList = new ArrayList<>(10);
            List<String[]> colRelList = new ArrayList<>(10);
            // Only AlgoCalc rules are narrowed. Any other non-OlapCalc result goes on with the
            // full calcMap.
            if (CheckResult.AlgoCalc == checkRes) {
                List<String> reportRowMemberRelDims = request.getRowMemberRelDims();
                List<String> reportColMemberRelDims = request.getColMemberRelDims();
                // Row-relation narrowing runs when the report gives row relation dimensions;
                // otherwise a relation page is built straight from calcMap.
                if (CollectionUtils.isNotEmpty(reportRowMemberRelDims)) {
                    log.info("行列维度优化");
                    // 只保留成员都在计算范围内的行成员关系
                    for (String[] row : request.getRowMemberRelList()) {
                        // A row relation is kept only if every member in it lies in calcMap for
                        // its dimension, so rows outside the rule's range are not calculated.
                        boolean contain = true;
                        for (int i = 0; i < row.length; ++i) {
                            if (!calcMap.get(reportRowMemberRelDims.get(i)).contains(row[i])) {
                                contain = false;
                                break;
                            }
                        }
                        if (contain) {
                            rowRelList.add(row);
                        }
                    }
                    // Removes duplicate relations by their printed content, keeping the first of
                    // each; the order of the kept rows is not preserved.
                    rowRelList = rowRelList.stream().collect(Collectors.collectingAndThen(Collectors.toMap(Arrays::toString, (array) -> {
                        return array;
                    }, (array1, array2) -> {
                        return array1;
                    }), (map) -> {
                        return new ArrayList<>(map.values());
                    }));
                    // No row relation inside the range means there is nothing to calculate, so an
                    // empty list is returned.
                    if (rowRelList.isEmpty()) {
                        log.info("行维成员关系为空，不计算");
                        return calcCells;
                    }
                    // calcMap for the relation dimensions is replaced by the members that occur in
                    // the kept relations.
                    Map<String, Set<String>> relMap = kd.epm.eb.common.utils.MapUtils.relRowToMap(rowRelList, reportRowMemberRelDims);
                    calcMap.putAll(relMap);
                    // A header row of dimension short numbers goes at index 0, so the relation
                    // list is one longer than its data rows; hasDimHead below marks this.
                    String[] rowHead = reportRowMemberRelDims.stream().map((e) -> {
                        return modelCache.getDimension(e).getShortNumber();
                    }).toArray(String[]::new);
                    rowRelList.add(0, rowHead);
                    // Column relations are narrowed the same way, but only inside the row-relation
                    // branch.
                    if (CollectionUtils.isNotEmpty(reportColMemberRelDims)) {
                        // 只保留成员都在计算范围内的列成员关系
                        for (String[] row : request.getColMemberRelList()) {
                            // Checked against calcMap after the row narrowing, so a column
                            // relation dimension that is also a row relation dimension is tested
                            // against the narrowed set.
                            boolean contain = true;
                            for (int i = 0; i < row.length; ++i) {
                                if (!calcMap.get(reportColMemberRelDims.get(i)).contains(row[i])) {
                                    contain = false;
                                    break;
                                }
                            }
                            if (contain) {
                                colRelList.add(row);
                            }
                        }
                        // Same duplicate removal as for rows: the first copy wins and order is not
                        // kept.
                        colRelList = colRelList.stream().collect(Collectors.collectingAndThen(Collectors.toMap(Arrays::toString, (array) -> {
                            return array;
                        }, (array1, array2) -> {
                            return array1;
                        }), (map) -> {
                            return new ArrayList<>(map.values());
                        }));
                        // An empty column set after narrowing also stops the calculation.
                        if (colRelList.isEmpty()) {
                            log.info("列维成员关系为空，不计算");
                            return calcCells;
                        }

                        // calcMap for the column dimensions is overwritten with the members found
                        // in the kept column relations.
                        Map<String, Set<String>> colMap = kd.epm.eb.common.utils.MapUtils.relRowToMap(colRelList, reportColMemberRelDims);
                        calcMap.putAll(colMap);
                        // A column header row of short numbers is added at index 0, as for rows.
                        String[] colHead = reportColMemberRelDims.stream().map((e) -> {
                            return modelCache.getDimension(e).getShortNumber();
                        }).toArray(String[]::new);
                        colRelList.add(0, colHead);
                    }

                    log.info("成员关系维度【" + reportRowMemberRelDims + "】，行成员关系数量：" + rowRelList.size() + "，列成员关系数量：" + colRelList.size());
                    // Tells the calculation that the relation lists begin with a header row.
                    options.setHasDimHead(true);
                } else {
                    log.info("algo 成员关系优化");
                    // With no row relation dimensions, this call works with calcMap, the rule, the
                    // model cache and the year map.
                    PageUtil.getOlapRelationPage(calcMap, ruleDto, modelCache, 1, options.getBpMemberYearMap());
                }
            }
            log.info("大宽表范围优化end");
            // An empty calcMap after narrowing gives an empty result with no calculation.
            if (MapUtils.isEmpty(calcMap)) {
                return calcCells;
            } else {
                // The calculation request carries just this one rule, the narrowed scope and the
                // shared options.
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), datasetId, viewMap, calcMap, Lists.newArrayList(new RuleDto[]{ruleDto}), options);
                // Row and column relations are attached only when the row-relation branch built
                // them; otherwise the calculation uses calcMap as a plain cartesian scope.
                if (!rowRelList.isEmpty()) {
                    calcRequest.setMemberInfo(calcMap);
                    calcRequest.setRowMemberRelDims(request.getRowMemberRelDims());
                    calcRequest.setRowMemberRelList(rowRelList);
                    calcRequest.setColMemberRelDims(request.getColMemberRelDims());
                    calcRequest.setColMemberRelList(colRelList);
                }
                // The template is set to return changed data, so the result is the list of cells
                // this rule changed.
                return calcBizTemplate.doService(calcRequest);
            }

        } else {
            // Small scopes and OlapCalc rules are calculated over the plain calcMap.
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), datasetId, viewMap, calcMap, Lists.newArrayList(new RuleDto[]{ruleDto}), options);
            return calcBizTemplate.doService(calcRequest);
        }
    }

    /**
     * With no view map the dataset's default views are set. Otherwise a key such as "Entity_2" is
     * cut to "Entity" and analysis-view mode is turned on.
     */
    private void dealSpecialViewMap(QueryRequest request, IModelCacheHelper modelCache, Options options) {
        Map<String, Long> viewMap = request.getViewMap();
        if (MapUtils.isEmpty(viewMap)) {
            request.setViewMap(modelCache.getViewsByDataSet(request.getDatasetId()));
        } else {
            // If two keys have the same prefix, such as "Entity_1" and "Entity_2", the one visited
            // later in the map's iteration overwrites the other.
            Map<String, Long> newViewMap = new HashMap<>(16);

            for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
                String key = entry.getKey();
                // Only the text before the first "_" is kept, so a dimension number with "_" in it
                // would also be cut.
                if (key.contains("_")) {
                    String[] s = key.split("_");
                    newViewMap.put(s[0], entry.getValue());
                } else {
                    newViewMap.put(key, entry.getValue());
                }
            }

            // The request keeps the rebuilt map; the caller's original map is not changed.
            request.setViewMap(newViewMap);
            // Set only in this branch; requests using default views keep whatever analysis flag
            // they had.
            options.setAnalysisView(true);
        }

    }

    /**
     * Saves each request in turn and starts the rule chain for any cells it changed. Returns every
     * changed cell from all requests. The publishing check runs first, so a blocked template saves
     * nothing.
     */
    public List<BGCell> reportSave(RuleTemplateInfo ruleTemplateInfo, List<SaveRequest> requests) {
        Long templateId = ruleTemplateInfo == null ? null : ruleTemplateInfo.getTemplateId();
        log.info(StrUtils.format("reportSave,reportId: {},requests: {}", new Object[]{templateId, requests.toString()}));
        Stats stats = new Stats("reportSave");
        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(requests.get(0).getDatasetId());
        // Throws when rules for this template are being published; with BG076 off it does nothing.
        this.checkBindRuleToTemplate(modelId, bizModelId, templateId);

        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        OlapWriteOption writeOption = new OlapWriteOption();
        // Permission validation for the whole batch follows the first request's flag.
        writeOption.setValidPerm(requests.get(0).isValidPerm());
        saveBizTemplate.setOlapWriteOption(writeOption);
        List<BGCell> allChangedCells = new ArrayList<>(16);
        // The BG082 save-zero parameter is read once per call and copied into each request's
        // options.
        boolean saveZero = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG082);
        // Requests are saved one by one. A failure part-way leaves earlier saves and their rule
        // chains done, since no rollback happens here.
        for (SaveRequest request : requests) {
            Stats.StatItem doSave = stats.createStatItem("do Save");
            Options options = new Options();
            // Fresh Options per request replace any options the caller set on it.
            options.setViewMap(request.getViewMap());
            options.setSaveZero(saveZero);
            request.setOptions(options);
            // Returns only the cells this save changed; these drive the dependent rule chain.
            List<BGCell> changedCells = saveBizTemplate.doService(request);
            doSave.close();
            Stats.StatItem executeRuleChain = stats.createStatItem("do executeRuleChain");
            // An unchanged save starts no rule chain.
            if (!changedCells.isEmpty()) {
                String appId = "eb";
                String serviceAppId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
                // The chain runs in DEPEN mode, unlike the REFRESH or ANALYSIS modes used after
                // query-time rule runs.
                this.executeRuleChain(ruleTemplateInfo, modelId, request, changedCells, serviceAppId, options);
            }

            executeRuleChain.close();
            // Changed cells are collected after the chain call, so the returned list holds what
            // the save changed, not what the chain changed.
            allChangedCells.addAll(changedCells);
        }

        log.info(stats.toString("budget-olap-query:"));
        return allChangedCells;
    }

    /**
     * Remote call to the rule execution service in DEPEN mode, with the template info, dataset,
     * model id, changed cells and options.
     */
    private void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long modelId, SaveRequest request, List<BGCell> changedCells, String serviceAppId, Options options) {
        DispatchServiceHelper.invokeBizService("epm", serviceAppId, "RuleExecutionService", "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), modelId, changedCells, RuleExecuteTypeEnum.DEPEN.getType(), options});
    }
}
