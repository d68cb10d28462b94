/*
 * Builds the business-rule trace for one report cell: given the cell's dimension-to-member
 * numbers, it picks the first cached rule whose left-side members cover the cell and fills a
 * ReportShowBizRuleBo with the left member and every right-hand reference item, each carrying
 * values queried from the OLAP services. Right items whose aggregation type needs engine
 * calculation are evaluated by cutting the rule formula down to the sub-expression holding the
 * item and running one single calculation; the others are plain cell queries. When an
 * AnalysisContext is supplied, each query first sets a dataset-specific analysis context on
 * OlapContext and clears it in a finally block. The remaining static helpers check leaf members,
 * filter rules by scope, resolve right-item member maps, including budget-period offsets and rule
 * functions, and turn BGCell results into CellPojo lists.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.ruleFunction.AnalyzeRealMemContext;
import kd.epm.eb.common.rule.ruleFunction.MemberRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static methods and no fields; everything a call needs comes from its arguments, the
 * model cache obtained through ModelCacheContext, or the query services.
 */
public class ShowBizRuleUtils {

    /**
     * Derives the dataset from the cell's account member and then delegates to the dataset
     * overload. It returns null when the account number resolves to no member, or when the map's
     * entry count differs from the dataset's dimension count.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap,
                                                             Long modelIdLong,
                                                             AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // The member is looked up with a null view argument, using only the account number found
        // in the map.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        if (accountMember == null) {
            // 科目成员无
            return null;
        }
        // 如果维度和成员数量不匹配，返回null
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
        // Only the counts are compared, not the keys. A dataset with 8 dimensions and a map of 7
        // entries gives null, but 8 entries with one foreign dimension key still pass.
        if (dimensionList.size() != dimensionAndMemberNumberMap.size()) {
            return null;
        }
        return getReportShowBizRuleBo(dimensionAndMemberNumberMap, accountMember.getDatasetId(), modelIdLong, analysisContext);
    }

    /**
     * Returns the trace for the first rule, in the cached list's order, that relates to the cell.
     * It returns null when the budget period is "_" or when no rule qualifies.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap,
                                                             Long dataSetIdLong,
                                                             Long modelIdLong,
                                                             AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 预算期间为_时不走追溯
        String budgetPeriodMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // Only a budget period numbered exactly "_" stops the trace; a missing or blank period
        // number falls through and the rules are still searched.
        if (StringUtils.isNotBlank(budgetPeriodMemberNumberString) && budgetPeriodMemberNumberString.equals("_")) {
            return null;
        }

        // Rules are cached per business model, so the dataset is first mapped to its business
        // model and every rule of that model is a candidate.
        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataSetIdLong);
        // 1. 根据左侧取RuleDto
        // 2. 算出当前左侧的数据集
        // 3. 算出右侧取数项
        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(busModelIdLong).getRuleDtoList();

        // 判断成员是否均为叶子成员
        boolean leafBoolean = leafBoolean(dimensionAndMemberNumberMap, modelCacheHelper, busModelIdLong);

        for (RuleDto ruleDto : ruleDtoList) {
            // 获取是否叶子成员
            LeafFeature leafFeature = ruleDto.getLeafFeature();
            //所有维度的成员
            Map<String, Set<String>> leftDimensionAndMemberNumberMap = ruleDto.getLeftMembers();
            // The first rule that matches wins, so the order of the cached rule list decides which
            // rule is shown when several cover the same cell.
            if (hasRelationBoolean(dimensionAndMemberNumberMap, leftDimensionAndMemberNumberMap, leafBoolean, leafFeature)) {
                // 叶子成员规则不追溯轴上虚拟成员
                if (ruleDto.getLeafFeature() == LeafFeature.LEAF
                        && containVirtualMemberBoolean(dimensionAndMemberNumberMap, modelCacheHelper)) {
                    continue;
                }
                return createReportShowBizRuleBo(modelIdLong, null, dimensionAndMemberNumberMap, ruleDto, analysisContext);
            }
        }
        return null;
    }


    /**
     * 验证是否是轴上虚拟成员
     *
     * @param dimensionAndMemberNumberMap 轴-成员
     * @return True:存在虚拟成员 False:不存在虚拟成员
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> dimensionAndMemberNumberMap,
                                                      IModelCacheHelper modelCacheHelper) {
        // For each map entry it collects the numbers of the dimension's view members and checks
        // whether the cell's member is among them. It returns true at the first hit, and false for
        // an empty map. The set is rebuilt for every entry.
        for (Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            // 维度视图展示中存在的成员
            Set<String> virtualMemberNumberStringSet = modelCacheHelper.getDimension(entry.getKey())
                    .getViewMember()
                    .stream()
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toSet());
            if (virtualMemberNumberStringSet.contains(entry.getValue())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Copies the rule's header fields into a new trace object, resolves the left dataset and its
     * views from the cell's account member, and hands off to appendInMemberBo to build and value
     * the left and right members. templateId is only used when the left value is computed through
     * rules.
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(Long modelId,
                                                                Long templateId,
                                                                Map<String, String> leftMemberMap,
                                                                RuleDto ruleDto, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ReportShowBizRuleBo reportShowBizRuleBo = new ReportShowBizRuleBo();
        reportShowBizRuleBo.setId(ruleDto.getId());
        reportShowBizRuleBo.setName(ruleDto.getName());
        reportShowBizRuleBo.setFormulaString(ruleDto.getFormulaString());
        reportShowBizRuleBo.setNumber(ruleDto.getNumber());
        // The main dimension number must be set here, before appendInMemberBo, because convertToBo
        // calls equals on it for every dimension it walks.
        reportShowBizRuleBo.setMainDimensionNum(modelCacheHelper.getDimension(ruleDto.getMainDimensionId()).getNumber());
        reportShowBizRuleBo.setFunction(ruleDto.getFunctions());


        // Reads the left member key from the database on every call, not from the rule cache.
        String leftMemberKey = getLeftMemberKey(ruleDto);
        // Throws KDBizException when the cell's account number resolves to no member, so a trace
        // is never built without a left dataset.
        Long leftDataSetId = getCurrentDataSetId(modelCacheHelper, leftMemberMap);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(leftDataSetId);
        // 左侧和右侧member构建
        appendInMemberBo(ruleDto, reportShowBizRuleBo, templateId, modelCacheHelper, leftMemberKey, leftDataSetId, viewMap, leftMemberMap, analysisContext);

        return reportShowBizRuleBo;
    }

    /**
     * Builds the left member first, then one right member per rule reference item, in the order of
     * ruleRightItemDtoList. Each member gets its value from a cell query or from a single engine
     * calculation.
     */
    private static void appendInMemberBo(RuleDto ruleDto, ReportShowBizRuleBo reportShowBizRuleBo, Long templateId, IModelCacheHelper modelCache, String leftMemberKey, Long leftDataSetId, Map<String, Long> viewMap, Map<String, String> leftMemberMap, AnalysisContext analysisContext) {
        // 维度 -> 单成员集合
        Map<String, Set<String>> leftMemberCollect = leftMemberMap.entrySet().stream().collect(Collectors.toMap(Entry::getKey, v -> Sets.newHashSet(v.getValue())));
        reportShowBizRuleBo.setLeftMemberCollect(leftMemberCollect);
        reportShowBizRuleBo.setLeftDataSetId(leftDataSetId);
        reportShowBizRuleBo.setViewMap(viewMap);
        reportShowBizRuleBo.setAnalysisContext(analysisContext);
        // A null item marks this as the left member. convertToBo also stores the left data type on
        // reportShowBizRuleBo, and getRightItemDataType uses it as the default for the right
        // items, so this call has to come before the loop below.
        ReportShowBizRuleMemberBo leftMemberBo = convertToBo(leftDataSetId, reportShowBizRuleBo, modelCache, leftMemberKey, leftMemberCollect, null);
        Long modelId = modelCache.getModelobj().getId();
        Long bizCtrlRangeId = ruleDto.getBizCtrlRangeId();
        List<CellPojo> cellPojo;
        // When every left member is a leaf within the rule's control range, the stored value is
        // queried directly. Otherwise the value is fetched through the template's rules plus this
        // rule, so a non-leaf left cell shows its computed value.
        if (!leafBoolean(modelId, leftMemberBo.getDimNumberToMemberNumber(), bizCtrlRangeId)) {
            cellPojo = getCellPojo(modelId, templateId, ruleDto, viewMap, leftMemberBo.getDimToMemMap(), analysisContext);
            // Only the first returned cell's value is used for the left member.
            handleLeftMemValue(leftMemberBo, cellPojo);
        } else {
            cellPojo = getCellPojo(leftMemberBo.getDimToMemMap(), modelId, leftMemberBo.getDataSetId(), analysisContext);
            handleLeftMemValue(leftMemberBo, cellPojo);
        }


        reportShowBizRuleBo.setLeftMember(leftMemberBo);

        // Starts an empty list; right members are appended in item order, one per item, including
        // items whose query yields no value.
        reportShowBizRuleBo.setRightMembers(new ArrayList<>(16));

        List<RuleRightItemDto> ruleRightItemDtoList = ruleDto.getRuleRightItemDto();
        // Keyed by item member key; a non-null entry makes analyzeRealMemberMap shift the budget
        // period of that item.
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
        // key和函数的对应关系（用于查找函数信息中的时间偏移或者指标偏移值）
        Map<String, RuleFunction> functionMap = ruleDto.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));
        // Created once before the loop, so every engine calculation in this loop is handed the
        // same map instance.
        Map<String, String> bpOffsetMemMap = Maps.newHashMapWithExpectedSize(16);
        for (RuleRightItemDto itemDto : ruleRightItemDtoList) {
            // 优先使用过滤后的成员信息，没有则使用引用成员
            Map<String, Set<String>> dimToMemberPair = itemDto.getFilterRefMemberMap();
            if (dimToMemberPair == null) {
                dimToMemberPair = itemDto.getRefMemberMap();
            }
            // The item's dataset comes from its first account member when it names one; otherwise
            // the left dataset is used.
            Long currDataSetId = getCurrentDataSetId(modelCache, dimToMemberPair, leftDataSetId);
            Map<String, Set<String>> currMemberMap = analyzeRealMemberMap(modelCache, itemDto, offsetMap,
                    functionMap, currDataSetId, leftMemberMap, dimToMemberPair, leftDataSetId, ruleDto);
            // Passing itemDto marks the member as a right member, so it takes its aggregation type
            // and data type from the item.
            ReportShowBizRuleMemberBo rightMemberBo = convertToBo(currDataSetId, reportShowBizRuleBo, modelCache, itemDto.getMemberKey(), currMemberMap, itemDto);
            // Engine-calculated items are valued by running a reduced copy of the rule on the left
            // cell rather than by querying the item's own cells.
            if (AggType.needAlgoCalc(rightMemberBo.getAggType())) {
                try {
                    // 需要单独引擎计算
                    AlgoCalcRequest request = new AlgoCalcRequest();
                    request.setModelId(modelId);
                    // The left dataset is used, not currDataSetId, because the reduced formula is
                    // still assigned to the rule's left side and is evaluated at the left cell.
                    request.setDatasetId(leftDataSetId);

                    // Reduces the formula to "left = the smallest expression containing this
                    // item", so the calculated number shows this item's contribution; the full
                    // formula is kept when no such sub-expression is found.
                    String mockFormulaStr = getMockFormulaString(ruleDto.getFormulaString(), itemDto.getMemberKey(), functionMap);
                    // 用被动态代理过的ruleDto，拦截下重新解析公式的操作
                    RuleDto mockRuleDto = (RuleDto) new FormulaStrProxyHandler(ruleDto, mockFormulaStr).bind();
                    request.setRules(Lists.newArrayList(mockRuleDto));
                    // The calculation scope is the left cell, one member per dimension.
                    request.setMemberInfo(leftMemberCollect);
                    request.setViewMap(ruleDto.getViewMap());
                    // Analysis options and the OlapContext setting are applied only when the
                    // caller supplied an analysis context; the finally block below clears
                    // OlapContext in either case.
                    if (analysisContext != null) {
                        Options options = new Options();
                        options.setUseAnalysis(true);
                        options.setUseAlgoAgg(false);//单独计算不能用算法替换
                        request.setOptions(options);
                        AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, leftDataSetId);
                        OlapContext.setAnalysisContext(newAnalysisContext);
                    }

                    AlgoCalcRequest newRequest = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), request.getMemberInfo(), request.getRules(), request.getOptions());
                    // Range filtering runs on newRequest, while the fallback query below reads its
                    // member info from request.
                    OlapManager.getInstance().filterRulesRangeMember(newRequest, modelCache);
                    boolean hasEmptyMem = false;
                    // If range filtering left any dimension without members, the rule cannot apply
                    // to this cell, so the stored value is queried instead of calculated.
                    for (Entry<String, Set<String>> entry : newRequest.getMemberInfo().entrySet()) {
                        if (entry.getValue().isEmpty()) {//过滤掉后变空了
                            hasEmptyMem = true;
                            break;
                        }
                    }
                    List<BGCell> bgCells;
                    if (hasEmptyMem) {
                        //使用原始的维度成员来查询数据
                        QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
                        queryRequest.setOptions(new Options());
                        bgCells = OlapManager.getInstance().queryList(queryRequest);
                    } else {
                        // The budget-period offset map is attached only on the engine path, and to
                        // request rather than newRequest.
                        request.setBpOffsetMemMap(bpOffsetMemMap);
                        bgCells = OlapManager.getInstance().singleCalc(request);
                    }
                    List<CellPojo> calcCellPojoList = trans(bgCells);
                    if (!calcCellPojoList.isEmpty()) {
                        // A single calculation is expected to produce one cell; only the first
                        // result's value is added, and nothing is added when there is no result.
                        rightMemberBo.addValue(calcCellPojoList.get(0).getValueString());
                    }
                } finally {
                    // Runs even when the calculation throws, so no analysis context set above
                    // outlives this item.
                    OlapContext.clearAnalysisContext();
                }
            } else {
                // Non-engine items query their own dataset with their full member map, which may
                // hold several members per dimension; every returned cell adds one value.
                List<CellPojo> rightCellPojoList = getCellPojo(rightMemberBo.getDimToMemMap(), modelId, rightMemberBo.getDataSetId(), analysisContext);
                if (!rightCellPojoList.isEmpty()) {
                    for (CellPojo pojo : rightCellPojoList) {
                        // The item's Metric member decides whether values are shown as dates; with
                        // no Metric member in the set, the raw value string is used.
                        Optional<String> first = rightMemberBo.getDimToMemMap().get(SysDimensionEnum.Metric.getNumber()).stream().findFirst();
                        if (first.isPresent()){
                            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, first.get());
                            if (MetricDataTypeEnum.isDate(member.getDatatype())) {
                                // The value string is parsed to a date by ConvertUtils and then
                                // formatted back as a date string.
                                rightMemberBo.addValue(ConvertUtils.toDateString(ConvertUtils.from(pojo.getValueString())));
                            } else {
                                rightMemberBo.addValue(pojo.getValueString());
                            }
                        }else {
                            rightMemberBo.addValue(pojo.getValueString());
                        }

                    }
                }
            }
            reportShowBizRuleBo.getRightMembers().add(rightMemberBo);
        }
    }

    /**
     * Adds at most one value, taken from the first cell. A Date left type is reformatted as a date
     * string; every other type keeps the raw value string, and an empty list adds nothing.
     */
    private static void handleLeftMemValue(ReportShowBizRuleMemberBo leftMemberBo, List<CellPojo> cellPojo) {
        if (!cellPojo.isEmpty()) {
            if (RealDataType.isDate(leftMemberBo.getDataType())) {
                leftMemberBo.addValue(ConvertUtils.toDateString(ConvertUtils.from(cellPojo.get(0).getValueString())));
            } else {
                leftMemberBo.addValue(cellPojo.get(0).getValueString());
            }

        }
    }

    /**
     * Parses the formula, finds the first node on its right side that matches funKey, and rebuilds
     * "left = parent-of-match". The formula is returned unchanged when the formula or key is null,
     * nothing matches, or the match has no parent. For example, in "a = c" with key c, the match
     * is the whole right side, so no parent exists and "a = c" comes back.
     */
    private static String getMockFormulaString(String formulaString, String funKey, Map<String, RuleFunction> functionMap) {
        if (formulaString == null || funKey == null) {
            return formulaString;
        }
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        // parse must run before getExpr, which returns the parsed tree.
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        // The top-level expression is cast to BinaryExpr, so the formula must parse to a binary
        // left = right form; any other top node makes the cast throw ClassCastException.
        IExpress right = ((BinaryExpr) expr).getRight();
        IExpress currExpress = dfs(right, funKey, functionMap);
        if (currExpress == null) {
            return formulaString;
        }
        List<IExpress> parent = new ArrayList<>();
        // An OtherFun match is rendered itself rather than its parent, so only that function call
        // becomes the right side.
        if (currExpress instanceof OtherFun) {
            parent.add(currExpress);
        } else {
            getParent(right, currExpress, parent);
        }
        if (parent.isEmpty()) {
            return formulaString;
        }
        FormulaVisit formulaVisit = new FormulaVisit();
        // Each side is rendered with its own fresh FormulaVisitContext, and the two strings are
        // joined with " = ".
        FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr) expr).getLeft(), new FormulaVisitContext());
        // parent.get(0) is the match's direct parent, the only node getParent adds. For
        // "a = (b + c) * d" with key c, this yields "a = b + c".
        FormulaVisitResult rightResult = formulaVisit.visit(parent.get(0), new FormulaVisitContext());
        return leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
    }

    /**
     * Runs with an empty function map, so OtherFun nodes can match only through their base string,
     * never through an account member key.
     */
    public static String getMockFormulaString(String formulaString, String funKey) {
        return getMockFormulaString(formulaString, funKey, new HashMap<>(16));
    }

    /**
     * Adds the direct parent of needFindExpr under express to parent. It returns true only on the
     * identity match, so an ancestor's caller never adds its own node.
     */
    private static boolean getParent(IExpress express, IExpress needFindExpr, List<IExpress> parent) {
        // Identity comparison (==), not equals, so only the exact node instance returned by dfs
        // counts as the match.
        if (needFindExpr == express) {
            return true;
        }
        // Only BinaryExpr, IfExpr and AbstractFun nodes are descended into; every other node type
        // is a leaf here and cannot be a parent.
        if (express instanceof BinaryExpr) {
            if (getParent(((BinaryExpr) express).getLeft(), needFindExpr, parent) ||
                    getParent(((BinaryExpr) express).getRight(), needFindExpr, parent)) {
                parent.add(express);
            }
        } else if (express instanceof IfExpr) {
            // Checks the condition, then the left branch, then the right branch; the short-circuit
            // stops at the first branch that contains the match.
            if (getParent(((IfExpr) express).getCondition(), needFindExpr, parent) ||
                    getParent(((IfExpr) express).getLeft(), needFindExpr, parent) ||
                    getParent(((IfExpr) express).getRight(), needFindExpr, parent)) {
                parent.add(express);
            }
        } else if (express instanceof AbstractFun) {
            if (((AbstractFun) express).getChildren() != null) {
                for (IExpress child : ((AbstractFun) express).getChildren()) {
                    if (getParent(child, needFindExpr, parent)) {
                        parent.add(express);
                        // Stops at the first child containing the match, so the parent is added
                        // once even if later children hold the same instance.
                        break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Pre-order, depth-first search returning the first node that matches funKey: left before
     * right, then condition, then the two branches, then children in order. AbstractFun matches on
     * its function key before its children are searched, MdxMemberExpr on its name, and OtherFun
     * on its function's account member key or its base string.
     */
    private static IExpress dfs(IExpress express, String funKey, Map<String, RuleFunction> functionMap) {
        if (express instanceof BinaryExpr) {
            // The right subtree is searched only when the left subtree found nothing, so a key
            // present on both sides resolves to the left occurrence.
            return Optional.ofNullable(dfs(((BinaryExpr) express).getLeft(), funKey, functionMap)).orElseGet(() -> dfs(((BinaryExpr) express).getRight(), funKey, functionMap));
        } else if (express instanceof IfExpr) {
            return Optional.ofNullable(Optional.ofNullable(dfs(((IfExpr) express).getCondition(), funKey, functionMap)).orElseGet(() -> dfs(((IfExpr) express).getLeft(), funKey, functionMap)))
                    .orElseGet(() -> dfs(((IfExpr) express).getRight(), funKey, functionMap));
        } else if (express instanceof AbstractFun) {
            if (funKey.equals(((AbstractFun) express).getFunKey())) {
                return express;
            }
            if (((AbstractFun) express).getChildren() != null) {
                for (IExpress child : ((AbstractFun) express).getChildren()) {
                    IExpress ex = dfs(child, funKey, functionMap);
                    if (ex != null) {
                        return ex;
                    }
                }
            }
        } else if (express instanceof MdxMemberExpr) {
            if (funKey.equals(((MdxMemberExpr) express).getName())) {
                return express;
            }
        } else if (express instanceof OtherFun) {
            String functionKey = ((OtherFun) express).getFunctionKey();
            // The OtherFun's function key looks up the rule function, and its "accountmemberkey"
            // value is compared with funKey.
            RuleFunction ruleFunction = functionMap.get(functionKey);
            if (ruleFunction != null) {
                Map<String, Object> allVal = ruleFunction.getAllVals();
                String memberKey = (String) allVal.get("accountmemberkey");
                if (funKey.equals(memberKey)) {
                    return express;
                }
            }

            String baseStr = ((OtherFun) express).getBaseStr();
            // contains is a substring test, so key "k1" also matches a base string that holds
            // "k12".
            if (baseStr.contains(funKey)) {
                return express;
            }
        }
        return null;
    }

    /**
     * Returns the dimension-to-members map used to query one right item, in two passes over the
     * item's dataset dimensions. The first pass takes the offset budget period, the item's own
     * members, or the left cell's member. The second pass rewrites the dimensions in the item's
     * skip list through the item's rule function. A dimension can end up absent, and convertToBo
     * then marks the item as not traceable.
     */
    public static Map<String, Set<String>> analyzeRealMemberMap(IModelCacheHelper modelCache,
                                                                 RuleRightItemDto itemDto,
                                                                 Map<String, Integer> offsetMap,
                                                                 Map<String, RuleFunction> functionMap,
                                                                 Long currDataSetId,
                                                                 Map<String, String> leftMemberMap,
                                                                 Map<String, Set<String>> dimToMemberPair,
                                                                 Long leftDataSetId, RuleDto ruleDto) {
        Map<String, Long> viewMap = ruleDto.getViewMap();
        String memberKey = itemDto.getMemberKey();
        // A null offset means the budget period has no shift and is handled like any other
        // dimension.
        Integer offsetSize = offsetMap.get(memberKey);
        List<Dimension> currentDimensionList = modelCache.getDimensionList(currDataSetId);
        Map<String, Set<String>> currMemberMap = new HashMap<>(16);
        // A null skip list is treated as empty, so the item's own members are used wherever it
        // gives any.
        List<String> needAnalyzeDim = LambdaUtils.get(() -> {
            if (itemDto.getSkipDimList() == null) {
                return Collections.emptyList();
            }
            return itemDto.getSkipDimList();
        });

        String refFunctionKey = itemDto.getRefFunctionKey();
        RuleFunction ruleFunction = functionMap.get(refFunctionKey);
        for (Dimension dimension : currentDimensionList) {
            String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
            // The branch is entered only when the item has an offset entry; the offset is always
            // applied to the left cell's budget period.
            if (bpDimNumber.equals(dimension.getNumber()) && offsetSize != null) {
                String memberNumber = leftMemberMap.get(dimension.getNumber());
                Member memberOffset;
                // In the year-offset variant, offsetSize is not used for the lookup; the item's
                // period offset and defined period are passed instead, though a non-null
                // offsetSize is still needed to enter this branch.
                if (itemDto.isYearOffsetVar()) {
                    memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, memberNumber, itemDto.getPeriodOffset(), itemDto.getDefinePeriod());
                } else {
                    memberOffset = modelCache.getMemberOffset(bpDimNumber, memberNumber, offsetSize);
                }
                // When no offset member exists, the budget period is left out of the map, and
                // convertToBo later finds no member for it.
                if (memberOffset != null) {
                    currMemberMap.put(dimension.getNumber(), Sets.newHashSet(memberOffset.getNumber()));
                }
            } else {
                String dimensionNum = dimension.getNumber();
                Set<String> memberNumber = dimToMemberPair.get(dimensionNum);
                // The item's own members are used only for dimensions outside the skip list that
                // the item names; a child-function dimension is instead filled from formula
                // members.
                if (!needAnalyzeDim.contains(dimensionNum) && memberNumber != null) {
                    if (checkMemberChildFunctionDimNum(ruleFunction, dimensionNum)) {
                        setChildFuncOtherDimNumMem(itemDto, leftMemberMap, currMemberMap, dimension, dimensionNum);
                    } else {
                        currMemberMap.put(dimensionNum, new HashSet<>(memberNumber));
                    }

                } else {
                    // Skip-list dimensions and dimensions the item leaves open take the left
                    // cell's member, or the dimension's none member when the left cell has none.
                    String leftMember = leftMemberMap.get(dimensionNum);
                    if (StringUtils.isBlank(leftMember)) {
                        leftMember = dimension.getNoneNumber();
                    }
                    currMemberMap.put(dimensionNum, Sets.newHashSet(leftMember));
                }
            }
        }
        // Snapshot of the first-pass result with copied sets. The second pass writes only to
        // currMemberMap, so each function evaluation sees the first-pass members whatever the
        // dimension order.
        Map<String, Set<String>> newCurrMemberMap = new HashMap<>(16);
        currMemberMap.forEach((k, v) -> newCurrMemberMap.put(k, new HashSet<>(v)));

        Long modelId = modelCache.getModelobj().getId();
        // Queried once per call and looked up by dimension id inside the loop.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        for (Dimension dimension : currentDimensionList) {
            // Without a rule function the skip-list dimensions keep the left-cell members assigned
            // in the first pass.
            if (needAnalyzeDim.contains(dimension.getNumber()) && ruleFunction != null) {
                Map<String, Long> currViewMap;
                // When the item lives in the left dataset it uses the rule's view map; otherwise
                // it uses the views of its own dataset.
                if (currDataSetId.equals(leftDataSetId)) {
                    // 和左侧是一个数据集，则取左侧的视图
                    currViewMap = viewMap;
                } else {
                    currViewMap = modelCache.getViewsByDataSet(currDataSetId);
                }
                String dimensionNumber = dimension.getNumber();
                // 函数中已包含维度和成员取代左侧相应维度成员功能
                if (checkMemberChildFunctionDimNum(ruleFunction, dimensionNumber)) {
                    setChildFuncOtherDimNumMem(itemDto, leftMemberMap, currMemberMap, dimension, dimensionNumber);
                } else {
                    Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                    AnalyzeRealMemContext analyzeRealMemContext = new AnalyzeRealMemContext(modelCache, currViewMap, dimensionNumber,
                            newCurrMemberMap, leftMemberMap, currDataSetId, itemDto.isYvRelationHasMem(), viewNumberMap, ruleDto.getLeftMembers());
                    Set<String> analyzeRealMember = ruleFunction.analyzeRealMember(analyzeRealMemContext);
                    // An empty resolution removes the dimension entirely instead of leaving an
                    // empty set.
                    if (analyzeRealMember.isEmpty()) {
                        currMemberMap.remove(dimensionNumber);
                    } else {
                        currMemberMap.put(dimensionNumber, analyzeRealMember);
                    }
                }
            }
        }
        return currMemberMap;
    }

    /**
     * Sets the dimension from the item's formula member for that dimension when there is one;
     * otherwise from the left cell's member, or from the dimension's none member when the left
     * value is blank. toMap throws IllegalStateException if two formula members share a dimension
     * number.
     */
    private static void setChildFuncOtherDimNumMem(RuleRightItemDto itemDto, Map<String,
            String> leftMemberMap, Map<String, Set<String>> currMemberMap,
                                                   Dimension dimension, String dimensionNumber) {
        // 公式成员
        Map<String, FormulaMemberDto> formulaMemberMap =
                itemDto.getFormulaMemberList()
                        .stream()
                        .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, x -> x));
        FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimensionNumber);
        if (formulaMemberDto != null) {
            currMemberMap.put(dimensionNumber, Sets.newHashSet(formulaMemberDto.getNumber()));
        } else {
            String leftMember = leftMemberMap.get(dimensionNumber);
            if (StringUtils.isBlank(leftMember)) {
                leftMember = dimension.getNoneNumber();
            }
            currMemberMap.put(dimensionNumber, Sets.newHashSet(leftMember));
        }
    }


    /**
     * True only for a MemberRuleFunction whose nested string function works on dimNumber, when
     * dimNumber differs from the outer function's dimension and the two functions' dimensions
     * differ. For example, an outer Entity function wrapping a Metric function gives true for
     * Metric and false for Entity or Account.
     */
    private static boolean checkMemberChildFunctionDimNum(RuleFunction ruleFunction, String dimNumber) {
        if (!(ruleFunction instanceof MemberRuleFunction)) {
            return false;
        }

        Map<String, Object> allVals = ruleFunction.getAllVals();
        String memFuncDimNum = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (dimNumber.equals(memFuncDimNum)) {
            return false;
        }
        if (allVals.containsKey(FunctionItemEnum.STRINGFUN.getKey())) {

            String funStr = (String) allVals.get(FunctionItemEnum.STRINGFUN.getKey());
            // The nested function is parsed from its JSON string on every call.
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            Map<String, Object> childAllVals = childFun.getAllVals();

            String childFuncDimNum = (String) childAllVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            // 公式成员与其子函数中维度相同则不替换
            if (memFuncDimNum.equals(childFuncDimNum)) {
                return false;
            }
            if (dimNumber.equals(childFuncDimNum)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds one member bo from a dimension-to-members map. It walks the dataset's dimensions to
     * record the main-dimension member name, the account name and the single-member map, then
     * applies left or right settings depending on whether ruleRightItemDto is null.
     */
    private static ReportShowBizRuleMemberBo convertToBo(Long dataSetId,
                                                         ReportShowBizRuleBo reportShowBizRuleBo,
                                                         IModelCacheHelper modelCache,
                                                         String memberKey,
                                                         Map<String, Set<String>> memberMap,
                                                         RuleRightItemDto ruleRightItemDto) {
        ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = new ReportShowBizRuleMemberBo();
        reportShowBizRuleMemberBo.setDataSetId(dataSetId);
        reportShowBizRuleMemberBo.setDimensionNums(modelCache.getDimensionNums(dataSetId));
        HashMap<String, String> dimNumberToMemberNumber = new HashMap<>(16);
        Long busModelByDataSet = modelCache.getBusModelByDataSet(dataSetId);

        String mainDimensionNum = reportShowBizRuleBo.getMainDimensionNum();

        for (String dimensionNum : reportShowBizRuleMemberBo.getDimensionNums()) {
            Set<String> currentMemberNumberSet = memberMap.get(dimensionNum);
            if (mainDimensionNum.equals(dimensionNum) && CollectionUtils.isNotEmpty(currentMemberNumberSet)) {
                // A number no view resolves throws; a main dimension with no members is named
                // nothing, and the item cannot be traced (below).
                String memberName = modelCache.getMemberByAnyView(busModelByDataSet, dimensionNum, currentMemberNumberSet.iterator().next()).getName();
                reportShowBizRuleMemberBo.setName(memberName);
            } else if (SysDimensionEnum.Account.getNumber().equals(dimensionNum)) {
                if (currentMemberNumberSet != null && currentMemberNumberSet.size() > 0) {
                    // The account name is resolved without a view, from the first member of the
                    // set.
                    String memberName = modelCache.getMember(dimensionNum, null, currentMemberNumberSet.iterator().next()).getName();
                    reportShowBizRuleMemberBo.setAccountName(memberName);
                }
            }

            // Only dimensions with exactly one member enter the single-member map. For example,
            // Entity {E1, E2} or a missing Entity leaves Entity out and sets canTraceBack to
            // false, while the multi-member map is still kept for queries.
            if (currentMemberNumberSet != null && currentMemberNumberSet.size() == 1) {
                dimNumberToMemberNumber.put(dimensionNum, currentMemberNumberSet.iterator().next());
            } else {// 有多成员、空取值不允许追溯
                reportShowBizRuleMemberBo.setCanTraceBack(false);
            }

        }
        reportShowBizRuleMemberBo.setDimNumberToMemberNumber(dimNumberToMemberNumber);
        reportShowBizRuleMemberBo.setDimToMemMap(memberMap);
        reportShowBizRuleMemberBo.setMemberKey(memberKey);

        if (ruleRightItemDto != null) {
            AggType aggType = AggType.getByIndex(ruleRightItemDto.getAggType());
            // 如果是XRange函数的时候，特殊处理一下聚合方式
            String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
            // Any reference function key whose text contains the XRange function name forces the
            // XRANGE aggregation type, overriding the item's stored aggregation index.
            if (StringUtils.isNotEmpty(refFunctionKey) && refFunctionKey.contains(RuleFunctionEnum.XRange.getName())) {
                aggType = AggType.XRANGE;
            }
            reportShowBizRuleMemberBo.setAggType(aggType);
            // Reads the left data type from reportShowBizRuleBo, so the left member must already
            // have been built.
            reportShowBizRuleMemberBo.setDataType(getRightItemDataType(modelCache, ruleRightItemDto, reportShowBizRuleBo));

            reportShowBizRuleMemberBo.setRefFunctionKey(refFunctionKey);
        } else {
            // The left member always aggregates by SUM; its data type is derived from its Metric
            // member and also stored on the rule bo for the right items.
            reportShowBizRuleMemberBo.setLeft(true);
            reportShowBizRuleMemberBo.setAggType(AggType.SUM);
            RealDataType dataType = getLeftDataType(modelCache, reportShowBizRuleMemberBo);
            reportShowBizRuleMemberBo.setDataType(dataType);
            reportShowBizRuleBo.setLeftDataType(dataType);
        }
        return reportShowBizRuleMemberBo;
    }

    /**
     * Starts from BigDecimal, or from the left member's data type when it has been set. The first
     * Metric formula member of the item then overrides it with BigDecimal, String or Date
     * according to its datatype property; any other datatype keeps the default.
     */
    public static RealDataType getRightItemDataType(IModelCacheHelper modelCache, RuleRightItemDto ruleRightItemDto, ReportShowBizRuleBo reportShowBizRuleBo) {
        List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
        RealDataType dataType = RealDataType.BigDecimal;
        if (reportShowBizRuleBo.getLeftDataType() != null) {
            dataType = reportShowBizRuleBo.getLeftDataType();
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(formulaMemberList)) {
            // 取公式中指标维度的
            Optional<FormulaMemberDto> optional = formulaMemberList.stream().filter(dto -> SysDimensionEnum.Metric.getNumber().equals(dto.getDimNumber())).findFirst();
            if (optional.isPresent()) {
                FormulaMemberDto metricMemberDto = optional.get();
                Long metricId = metricMemberDto.getId();
                // The Metric member is looked up by id here, while getLeftDataType looks it up by
                // number.
                Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricId);
                if (metMember != null) {
                    String datatype = metMember.getPropertyValue("datatype");
                    if (MetricDataTypeEnum.isNumber(datatype)) {
                        dataType = RealDataType.BigDecimal;
                    } else if (MetricDataTypeEnum.isString(datatype)) {
                        dataType = RealDataType.String;
                    } else if (MetricDataTypeEnum.isDate(datatype)) {
                        dataType = RealDataType.Date;
                    }
                }
            }
        }
        return dataType;
    }

    /**
     * Uses the Metric member from the single-member map. A left member with no Metric member, or
     * with several, therefore defaults to BigDecimal, as does an unrecognised datatype property.
     */
    public static RealDataType getLeftDataType(IModelCacheHelper modelCache, ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        RealDataType dataType = RealDataType.BigDecimal;
        String metMemNum = reportShowBizRuleMemberBo.getDimNumberToMemberNumber().get(SysDimensionEnum.Metric.getNumber());
        if (StringUtils.isNotBlank(metMemNum)) {
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemNum);
            if (metMember != null) {
                String datatype = metMember.getPropertyValue("datatype");
                if (MetricDataTypeEnum.isNumber(datatype)) {
                    dataType = RealDataType.BigDecimal;
                } else if (MetricDataTypeEnum.isString(datatype)) {
                    dataType = RealDataType.String;
                } else if (MetricDataTypeEnum.isDate(datatype)) {
                    dataType = RealDataType.Date;
                }
            }
        }
        return dataType;
    }

    /**
     * Returns the dataset of the map's account member and throws KDBizException naming the account
     * number when no member resolves.
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, String> dimensionAndMemberNumberMap) {
        Member accountMemb = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        if (accountMemb == null) {
            throw new KDBizException(ResManager.loadResFormat("获取科目成员%1失败。", "BizRuleOptimizePlugin_2", "epm-eb-formplugin",
                    dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber())));
        }
        return accountMemb.getDatasetId();
    }


    /**
     * Returns the dataset of the first account member in the scope; a missing or empty account set
     * keeps leftDataSetId. With several account members, the one taken depends on the set's
     * iteration order.
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, Set<String>> cellScope, Long leftDataSetId) {
        Long currentDataSetId = leftDataSetId;
        Set<String> accountMembers = cellScope.get(SysDimensionEnum.Account.getNumber());
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(accountMembers)) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMembers.iterator().next());
            currentDataSetId = accountMember.getDatasetId();
        }
        return currentDataSetId;
    }

    private static String getLeftMemberKey(RuleDto ruleDto) {
        // Reads the memberkey of the rule's row in eb_bizrulesetacc that is flagged isleft.
        DynamicObject leftObj = QueryServiceHelper.queryOne(
                "eb_bizrulesetacc",
                "memberkey",
                new QFilter[]{new QFilter("isleft", "=", true), new QFilter("ruleid", "=", ruleDto.getId())});
        return leftObj.getString("memberkey");
    }


    /**
     * 是否叶子成员
     */
    public static boolean leafBoolean(Map<String, String> allDimensionAndMemberNumberMap,
                                      IModelCacheHelper modelCacheHelper,
                                      Long busModelIdLong) {
        // Returns false at the first member that no view resolves, that is not a leaf, or whose
        // source is COSMIC_INVISIBLE; an empty map gives true.
        for (Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            // 维度 成员 视图
            Member member = modelCacheHelper.getMemberByAnyView(busModelIdLong, entry.getKey(), entry.getValue());
            if (member == null || !member.isLeaf() || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Same walk as the other overload without the source check; bizCtrlRangeId is what is handed
     * to getMemberByAnyView as the first argument.
     */
    public static boolean leafBoolean(Long modelIdLong,
                                      Map<String, String> allDimensionAndMemberNumberMap,
                                      Long bizCtrlRangeId) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            // 维度 成员 视图
            Member member = modelCacheHelper.getMemberByAnyView(bizCtrlRangeId, entry.getKey(), entry.getValue());
            if (member == null || !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }


    /**
     * 验证是否跟左侧项有关系
     *
     * @param allDimensionAndMemberNumberMap       全维度成员
     * @param leftDimensionAndMemberNumberMap      可拆分维度和部分成员（仅指左侧相同维度成员）
     * @param leftLeafBoolean                      左侧叶子成员
     * @param leftLeafFeaure                       成员特征
     * @return true:有关系 false：没有关系
     */
    public static boolean hasRelationBoolean(Map<String, String> allDimensionAndMemberNumberMap,
                                             Map<String, Set<String>> leftDimensionAndMemberNumberMap,
                                             Boolean leftLeafBoolean,
                                             LeafFeature leftLeafFeaure) {
        // A LEAF rule with a non-leaf cell, or a NOTLEAF rule with an all-leaf cell, fails on the
        // first entry, so an empty map returns true whatever the leaf flags are. A dimension
        // restricts the match only when the rule lists members for it. For example, left {Account:
        // {A1, A2}} with cell Account A3 gives false.
        for (Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            if (!leftLeafBoolean && LeafFeature.LEAF == leftLeafFeaure) {
                return false;
            }

            if (leftLeafBoolean && LeafFeature.NOTLEAF == leftLeafFeaure) {
                return false;
            }
            // 验证维度的成员是否存在
            Set<String> formulaMemberStringSet = leftDimensionAndMemberNumberMap.get(entry.getKey());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(formulaMemberStringSet)
                    && !formulaMemberStringSet.contains(entry.getValue())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Queries one dataset for the given members without rules, returning an empty list when
     * checkDimensionNoError reports true for the dimension list and member map.
     */
    private static List<CellPojo> getCellPojo(Map<String, Set<String>> dimensionAndMemberStringSetMap, Long modelIdLong, Long dataSetId, AnalysisContext analysisContext) {
        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(dimensionAndMemberStringSetMap);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }
        List<BGCell> bgCellList;
        // Without an analysis context the query goes to queryList; with one it goes through
        // queryByRule, with no rules and no view map.
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                // The dataset-specific analysis context stays set on OlapContext only for this
                // query; the finally block clears it even when the query throws.
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong,
                        dataSetId, Collections.emptyMap(),
                        dimensionAndMemberStringSetMap, Collections.emptyList());
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    /**
     * Builds a context for one dataset from the canvas dataset's cube id and sequence, keeping the
     * caller's canvas and box ids. It returns null when the canvas box has no dataset for that id.
     */
    public static AnalysisContext getAnalysisContext(AnalysisContext analysisContext, long datasetId) {
        Long canvasId = analysisContext.getAnalysisCanvasId();
        Long boxId = analysisContext.getAnalysisBoxId();
        AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
        if (canvasDataset != null) {
            return new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasId, boxId, canvasDataset.getSeq());
        } else {
            return null;
        }
    }


    /**
     * Analysis options are attached only for a non-null context, so a null result from
     * getAnalysisContext yields a request without analysis options.
     */
    private static AlgoCalcRequest buildAnalysisRequest(AnalysisContext analysisContext, long modelId,
                                                        long datasetId, Map<String, Long> viewMap,
                                                        Map<String, Set<String>> queryDim, List<RuleDto> requestRules
    ) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setRules(requestRules);
        request.setMemberInfo(queryDim);
        request.setViewMap(viewMap);
        if (analysisContext != null) {
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            request.setOptions(options);
        }
        return request;
    }


    /**
     * Queries cells through the template's rules plus the traced rule. The dataset comes from the
     * first account member; an empty account set, or a true result from checkDimensionNoError,
     * gives an empty list.
     */
    public static List<CellPojo> getCellPojo(Long modelIdLong, Long templateIdLong, RuleDto ruleDto, Map<String, Long> viewMap,
                                             Map<String, Set<String>> dimensionAndMemberStringSetMap, AnalysisContext analysisContext) {
        Set<String> accountNums = dimensionAndMemberStringSetMap.get(SysDimensionEnum.Account.getNumber());
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(accountNums)) {
            return Collections.emptyList();
        }
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, accountNums.iterator().next());
        Long datasetId = dataset.getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }

        Set<Long> templateRuleIdLongSet = RuleService.getInstance().getDirectRuleByTempId(templateIdLong);

        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, true, templateRuleIdLongSet);
        // Keeps only the template rules whose left members overlap the query scope on every
        // dimension they list.
        ruleDtoList = ShowBizRuleUtils.filterRuleByScope(dimensionAndMemberStringSetMap, ruleDtoList);
        if (!templateRuleIdLongSet.contains(ruleDto.getId())) {
            // The traced rule is added only when it is not a template rule; a template rule that
            // the scope filter dropped is not added back. The list returned by filterRuleByScope
            // is a fresh ArrayList, so adding to it is allowed.
            ruleDtoList.add(ruleDto);
        }

        List<BGCell> bgCellList;
        if (analysisContext == null) {
            AlgoCalcRequest algoCalcRequest;
            // A null or empty view map uses the constructor without views.
            if (MapUtils.isNotEmpty(viewMap)) {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, viewMap,
                        dimensionAndMemberStringSetMap, ruleDtoList);
            } else {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId,
                        dimensionAndMemberStringSetMap, ruleDtoList);
            }
            bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, datasetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong,
                        datasetId, viewMap
                        , dimensionAndMemberStringSetMap, ruleDtoList);
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }


    /**
     * 根据OlapPojo获取CellPojo
     *
     * @param olapPojo 输入参数
     * @return 查询列表
     */
    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        Long modelIdLong = olapPojo.getModelIdLong();
        // 维度和成员的定义
        Map<String, Set<String>> dimensionAndMemberNumberSetMap = olapPojo.getDimensionAndMemberNumberSetMap();
        if (dimensionAndMemberNumberSetMap == null) {
            // The built set map is stored back on olapPojo, so the caller's object is changed and
            // later calls reuse it.
            dimensionAndMemberNumberSetMap = new LinkedHashMap<>(16);
            olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
            Map<String, String> dimensionAndMemberNumberMap = olapPojo.getDimensionAndMemberNumberMap();
            for (Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                Set<String> memberNumberStringSet = new LinkedHashSet<>(1);
                memberNumberStringSet.add(entry.getValue());
                dimensionAndMemberNumberSetMap.put(entry.getKey(), memberNumberStringSet);
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // 成员有效性验证
        Set<String> accountMemberSet = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(accountMemberSet)) {
            return Collections.emptyList();
        }
        String oneAccountMember = accountMemberSet.iterator().next();
        // 科目成员
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, oneAccountMember);
        if (accountMember == null) {
            return Collections.emptyList();
        }
        String oneMetricMember = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, oneMetricMember);
        // A Metric member without aggregation yields no cells.
        if (metricMember == null || !metricMember.hasAgg()) {
            return Collections.emptyList();
        }

        Long dataSetId = accountMember.getDatasetId();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);


        // 所有维度需要有成员
        for (Dimension dimension : dimensionList) {
            Set<String> memberNumbers = dimensionAndMemberNumberSetMap.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(memberNumbers)) {
                return Collections.emptyList();
            }
        }


        // 关联视图转换验证
        Map<String, Set<String>> memberInfo = new HashMap<>(dimensionList.size());
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(dataSetId);

        dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet) -> {

            Dimension dimensionObj = modelCacheHelper.getDimension(dimensionNumberString);
            // 返回叶子值
            if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean())) {
                Set<String> finalMemberNumberStringSet = new LinkedHashSet<>(16);
                for (String memberNumberString : memberNumberStringSet) {
                    Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNumberString, memberNumberString);
                    // Members that no view resolves are dropped silently; if all members of a
                    // dimension drop out, the dimension is absent from memberInfo.
                    if (member == null) {
                        continue;
                    }
                    if (dimensionObj.hasWeight()) {
                        getLeafExcludeSkipAggType(finalMemberNumberStringSet, member, member.getNumber());
                    } else {
                        addLeafMember(finalMemberNumberStringSet, member);
                    }
                }
                if (CollectionUtils.isNotEmpty(finalMemberNumberStringSet)) {
                    memberInfo.put(dimensionNumberString, finalMemberNumberStringSet);
                }
            } else {
                if (CollectionUtils.isNotEmpty(memberNumberStringSet)) {
                    memberInfo.put(dimensionNumberString, memberNumberStringSet);
                }
            }
        });
        // For example, 9 dimensions in the map where one dimension's members all drop out leave 8
        // in memberInfo, and the method returns an empty list.
        if (memberInfo.size() != dimensionAndMemberNumberSetMap.size()) {
            return Collections.emptyList();
        }

        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(memberInfo);

        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, memberInfo)) {
            return Collections.emptyList();
        }

        List<BGCell> bgCellList;
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong,
                        dataSetId, Collections.emptyMap(),
                        memberInfo, Collections.emptyList());
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    /**
     * Keeps every leaf in the member's getAllMembers list; a null or empty list adds nothing.
     */
    private static void addLeafMember(Set<String> finalMemberNumberStringSet, Member member) {
        List<Member> memberList = member.getAllMembers();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
            return;
        }
        for (Member itemMember : memberList) {
            if (itemMember.isLeaf()) {
                finalMemberNumberStringSet.add(itemMember.getNumber());
            }
        }
    }

    /**
     * 去除聚合方式为跳过节点的叶子成员
     *
     * @param finalMemberNumberStringSet 最终成员编码
     * @param member                     下钻的成员
     * @param number                     成员编码
     */
    public static void getLeafExcludeSkipAggType(Set<String> finalMemberNumberStringSet, Member member, String number) {
        // The starting member, recognised by its number, is always visited even if its aggregation
        // type is SKIP, while a SKIP descendant is pruned with its whole subtree. For example,
        // starting at R with children C1 (leaf) and C2 (SKIP, with leaf D), the result is {C1}.
        if (number.equals(member.getNumber()) || !AggOprtEnum.SKIP.getSign().equals(member.getAggType())) {
            if (member.isLeaf()) {
                finalMemberNumberStringSet.add(member.getNumber());
            } else {
                for (Member child : member.getChildren()) {
                    getLeafExcludeSkipAggType(finalMemberNumberStringSet, child, number);
                }
            }
        }
    }

    /**
     * Maps each BGCell, in order, to a CellPojo with its member map and its value as a string; an
     * empty input gives an empty list, never null.
     */
    @NotNull
    public static List<CellPojo> trans(List<BGCell> bgCellList) {
        List<CellPojo> cellPojoList = new ArrayList<>(16);
        for (BGCell bgCell : bgCellList) {
            CellPojo cellPojo = new CellPojo();
            cellPojo.setDimensionAndMemberStringMap(bgCell.getMemberMap());
            cellPojo.setValueString(ObjUtils.getString(bgCell.getValue()));
            cellPojoList.add(cellPojo);
        }
        return cellPojoList;
    }

    /**
     * Keeps a rule only when, for every dimension in its left members, those members intersect the
     * query scope. For example, left {Account: {A1}, Entity: {E1, E2}} against query {Account:
     * {A1}, Entity: {E3}} is dropped. A rule with no left members is always kept, and rule order
     * is preserved.
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules) {
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection;
                if (queryMembers != null) { // 查询范围中没有该维度时视为无交集
                    // Sets.intersection returns a view; only its emptiness is checked.
                    intersection = Sets.intersection(leftMembers, queryMembers);
                } else {
                    intersection = Sets.newHashSet();
                }
                if (intersection.isEmpty()) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }
        return newRules;
    }

}
