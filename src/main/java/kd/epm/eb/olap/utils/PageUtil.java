/*
 * Splits multidimensional member scopes into query pages, and narrows the cell range of
 * calculation rules before they run. For paging, each dimension's members become a list of member
 * pages (getPageMap, getTotalPageMapExcludeBp), and the cartesian product across dimensions turns
 * each combination into one page map, query request or iterator element. For range narrowing,
 * getOlapRelationPage picks one of three strategies for a rule's right-hand expression: IF
 * condition, multiply/divide, or member relation. Each strategy builds a member map per right
 * item, passes it to ShrekExecuteServiceHelper.analyzeRange, projects the result onto the rule's
 * left dimensions and intersects it with the raw range. Apart from the static logger no state is
 * shared, but several methods narrow sets inside analyzed maps in place with retainAll.
 */
package kd.epm.eb.olap.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.olap.entity.DimPage;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterThanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessthanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 分页 utils
 *
 */
public class PageUtil {

    private static final Log log = LogFactory.getLog(PageUtil.class);

    /**
     * @description 获取分页后的查询请求, 其中实体维度按orgPageSize切分
     *
     * @param sci
     * @param orgPageSize 分页的实体个数
     * @return List<kd.epm.eb.olap.service.request.QueryRequest>
     */
    public static List<QueryRequest> getSelectCommandInfoPage(SelectCommandInfo sci, final int orgPageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        // Only the Entity dimension is split; every other filter dimension arrives as a single
        // page, so the number of requests equals the number of Entity pages. Example: 25 entities
        // with orgPageSize 10 give three requests holding 10, 10 and 5 entities, each with the
        // same sets for the other dimensions.
        Map<String, List<List<String>>> dimPageMap = getTotalPageMapExcludeBp(sci, orgPageSize);
        List<QueryRequest> result = new ArrayList<>(16);
        List<List<List<String>>> allMembers = new ArrayList<>(dimPageMap.size());
        // The dimension order is fixed once here and used both to fill allMembers and to read
        // memberPage by index, so page lists and dimension names stay aligned at the same
        // positions.
        List<String> dimensions = new ArrayList<>(dimPageMap.keySet());
        for (String dimNumber : dimensions) {
            allMembers.add(dimPageMap.get(dimNumber));
        }
        // Caches the member set per dimension index for every dimension except Entity, so those
        // sets are built once instead of once per request.
        Map<Integer, Set<String>> dimIndexMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        // The callback receives memberPage, a list whose entry at each dimension index is that
        // dimension's member page, and appends one QueryRequest built from it to result.
        CommonServiceHelper.buildDescartes(allMembers, memberPage -> {
            QueryRequest request = new QueryRequest();
            Map<String, Set<String>> memberInfo = new HashMap<>(dimensions.size());
            for (int dimIndex = 0; dimIndex < dimensions.size(); dimIndex++) {
                final int _dimIndex = dimIndex;
                String dimNumber = dimensions.get(_dimIndex);
                Set<String> members;
                if (!StringUtils.equals(dimNumber, "Entity")) {
                    // Non-Entity dimensions have exactly one page, so the set built on the first
                    // callback is reused and the same Set instance goes into every request;
                    // changing it through one request's member info changes it for all of them.
                    members = dimIndexMap.computeIfAbsent(_dimIndex, f -> new HashSet<>(memberPage.get(_dimIndex)));
                } else {
                    // Entity gets a new set on each callback because its page differs from request
                    // to request.
                    members = new HashSet<>(memberPage.get(_dimIndex));
                }
                memberInfo.put(dimNumber, members);
            }
            request.setMemberInfo(memberInfo);
            result.add(request);
            return false;
        });
        log.info("分页数：" + result.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return result;
    }

    /**
     * @description 获取分页Iterator (预算期间维度不切分)
     *
     * @param memberScope 成员范围
     * @param pageSize 分页的点个数
     * @return kd.epm.eb.olap.utils.PageUtil.PageIterator
     */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>>memberScope, int pageSize) {
        // Passing null and 0 means BudgetPeriod is the only dimension kept whole and its member
        // count alone seeds the point product in getPageMap.
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, null, 0);
        // All page combinations are built up front as DimPage lists; only the conversion of each
        // combination into a map is deferred to PageIterator.next.
        List<List<DimPage>> list = getDimPage(dimPageMap);
        return new PageIterator<>(list);
    }

    /**
     * 获取分页Iterator (预算期间维度不切分)
     *
     * @param memberScope 公式范围
     * @param pageSize    分页大小
     * @param noPageDims  不进行分页切分的维度
     * @param noPageDataSize 不分页维度的数据点数量
     */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> memberScope, int pageSize, List<String> noPageDims, int noPageDataSize) {
        // Dimensions in noPageDims stay whole, and noPageDataSize (not the real size of those
        // dimensions) is multiplied into the starting point count, so a larger value makes the
        // remaining dimensions split into smaller pages.
        Map<String, List<List<String>>> dimPageMap = PageUtil.getPageMap(memberScope, pageSize, noPageDims, noPageDataSize);
        List<List<DimPage>> list = getDimPage(dimPageMap);
        return new PageIterator<>(list);
    }

    /**
     * 按实体分页
     *
     * @param memberScope
     * @param orgPageSize
     * @return
     */
    public static List<Map<String, Set<String>>> getPageByOrg(Map<String, Set<String>> memberScope, int orgPageSize) {
        // The scope must contain an Entity set. Its members are cut into chunks of orgPageSize in
        // the set's iteration order, so chunk membership follows hash order rather than a sorted
        // order. Example: 7 entities with size 3 give chunks of 3, 3 and 1. Guava's
        // Lists.partition rejects a size below 1 with IllegalArgumentException.
        Set<String> entitySet = memberScope.get(SysDimensionEnum.Entity.getNumber());
        List<List<String>> partition = Lists.partition(new ArrayList<>(entitySet), orgPageSize);
        List<Map<String, Set<String>>> orgPages = Lists.newArrayListWithExpectedSize(orgPageSize);
        for (List<String> orgPage : partition) {
            // Each page is a shallow copy of the scope. Only the Entity entry is replaced; every
            // other dimension's Set is the same instance as in memberScope and in all other pages.
            Map<String, Set<String>> sub = new HashMap<>(memberScope);
            sub.put(SysDimensionEnum.Entity.getNumber(), new HashSet<>(orgPage));
            orgPages.add(sub);
        }
        return orgPages;
    }

    /**
     * @description 获取分页后的范围 (预算期间维度不切分)
     *
     * @param memberScope 成员范围
     * @param pageSize 分页的点个数
     * @return List<Map<String, Set<String>>>
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>>memberScope, int pageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        // Splits the same way as getPageMapExcludeBpIterator, but builds every page map eagerly,
        // so memory grows with the number of combinations.
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, null, 0);
        List<Map<String, Set<String>>> pageList = getSubMap(dimPageMap);
        log.info("分页数：" + pageList.size() + ",分页耗时:"+ (System.currentTimeMillis() - st));
        return pageList;
    }

    /**
     * 切分partation
     * @param dimPageMap
     * @return
     */
    private static List<Map<String, Set<String>>> getSubMap(Map<String, List<List<String>>> dimPageMap) {
        // Each DimPage list from the cartesian product holds one page per dimension. It becomes a
        // map with a fresh HashSet per dimension, so the returned page maps share no sets with
        // each other.
        List<List<DimPage>> resultList = getDimPage(dimPageMap);

        List<Map<String, Set<String>>> scopeList = Lists.newArrayListWithExpectedSize(20);
        for (List<DimPage> dimPages : resultList) {
            Map<String, Set<String>> scopeMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                scopeMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            scopeList.add(scopeMap);
        }
        return scopeList;
    }

    /**
     * Wraps every page of every dimension in a DimPage and returns Guava's cartesian product of
     * the per-dimension lists, one inner list per combination, in entry-set order. Example: Entity
     * split into 3 pages and Account into 2 gives 6 combinations, each holding one Entity page and
     * one Account page. A dimension with no pages at all makes the product empty, so no page is
     * produced.
     */
    private static List<List<DimPage>> getDimPage(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> list = new ArrayList<>(dimPageMap.size());
        for (Map.Entry<String, List<List<String>>> entry : dimPageMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<List<String>> pageList = entry.getValue();
            List<DimPage> dimPageList = new ArrayList<>(pageList.size());
            for (List<String> page : pageList) {
                DimPage dimPage = new DimPage(dimNumber, page);
                dimPageList.add(dimPage);
            }
            list.add(dimPageList);
        }
        return Lists.cartesianProduct(list);
    }

    /**
     * 获取各维度的分页
     * 仅实体维度切分
     *
     * @param queryInfo
     * @param orgPageSize 每页的实体个数
     * @return
     */
    public static Map<String, List<List<String>>> getTotalPageMapExcludeBp(SelectCommandInfo queryInfo, final int orgPageSize) {
        // Entity members are cut into consecutive runs of orgPageSize in the filter's own order.
        // Every other dimension becomes a one-element page list holding the filter's value list
        // itself. Lists.partition returns views backed by that list and throws
        // IllegalArgumentException for an orgPageSize below 1. If a dimension name appears twice
        // in the filter, the later item replaces the earlier one.
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        for (DimensionFilterItem item : queryInfo.getFilter()) {
            String dimNumber = item.getName();
            List<String> members = item.getValues();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
            } else {
                List<List<String>> memberList = Lists.newArrayListWithExpectedSize(1);
                memberList.add(members);
                dimPageMap.put(dimNumber, memberList);
            }
        }
        return dimPageMap;
    }

   //优化

    /**
     * 成员关系优化后的范围
     * @param rawRange
     * @param ruleDto
     * @param modelCache
     * @param exePartition
     * @param bpMemberYearMap
     * @return
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getOlapRelationPage(Map<String, Set<String>> rawRange,
                                                                                                     RuleDto ruleDto, IModelCacheHelper modelCache, int exePartition, Map<String, String> bpMemberYearMap) {

        // hasUnion is filled by checkOperIsUnion from the parsed right expression; the
        // multiply/divide path below is taken only while it stays empty.
        IExpress rightExpress = AlgoCalcUtils.getRightExpress(ruleDto);
        Set<Boolean> hasUnion = Sets.newHashSetWithExpectedSize(1);
        AlgoCalcUtils.checkOperIsUnion(rightExpress,hasUnion);

        // use_muldivopt is read from eb_global_param with a supplier that yields true;
        // BooleanUtils.isTrue below treats a null result as false.
        Boolean useMulDivOpt = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "use_muldivopt", () -> true);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();

        boolean hasPeriodShift = ruleRightItemDto.stream().anyMatch(RuleRightItemDto::isPeriodshift);
        boolean canIfOpt = canIfOpt(rightExpress);

        // The order of tests decides the strategy. A qualifying IF expression wins even when a
        // right item has period shift. The multiply/divide path needs no period shift, the flag
        // on, a BinaryExpr at the root and an empty hasUnion. Everything else falls back to
        // member-relation decomposition, which is the only path that can return relation
        // dimensions and rows in the Triple; the other two return an empty list and null.
        if (canIfOpt) {
            IfExpr ifExpr = (IfExpr) rightExpress;
            return getIfOptRange(rawRange, ruleDto, modelCache, bpMemberYearMap, ifExpr);
        } else if (!hasPeriodShift && BooleanUtils.isTrue(useMulDivOpt) && rightExpress instanceof BinaryExpr && hasUnion.isEmpty()) {
            //乘法优化范围分解
            return getMulDivOlapRelationPage(rawRange, ruleDto, modelCache, bpMemberYearMap);
        } else {
            //成员关系优化范围分解
            return getRealOlapRelationPage(rawRange, ruleDto, modelCache, bpMemberYearMap);
        }
    }

    /**
     * 能否使用if表达式的优化
     *
     * @param right
     * @return
     */
    public static boolean canIfOpt(IExpress right) {
        // Accepted shapes all need one branch that prints as null. The first is a > or < condition
        // with a member on at least one side and 0 or null on the other, e.g. IF(m > 0, m * 2,
        // null). The second is an = condition with exactly one member side and a non-zero,
        // non-null, non-empty constant on the other, e.g. m = 1000. The third is a <> condition
        // with exactly one member side and 0, null or empty on the other, e.g. m <> 0. Any other
        // shape returns false.
        Boolean useIfOpt = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "use_ifopt", () -> true);
        if (!useIfOpt) {
            return false;
        }

        if (right instanceof IfExpr) {
            IfExpr ifExpr = (IfExpr) right;
            // 两个分支中必有一个是null
            boolean hasNull = StringUtils.equalsIgnoreCase(ifExpr.getLeft().toString(), "null") ||
                    StringUtils.equalsIgnoreCase(ifExpr.getRight().toString(), "null");
            if (!hasNull) {
                return false;
            }
            // A condition that is not a BinaryExpr, such as a single member or a function call,
            // skips every check and ends in false.
            if (ifExpr.getCondition() instanceof BinaryExpr) {
                BinaryExpr ifCondition = (BinaryExpr) ifExpr.getCondition();
                if (ifCondition.getOperType() instanceof GreaterThanOper || ifCondition.getOperType() instanceof LessthanOper) {
                    // p > 1000 条件中需有成员
                    boolean conditionHasMember = ifCondition.getLeft() instanceof MdxMemberExpr ||
                            ifCondition.getRight() instanceof MdxMemberExpr;
                    if (!conditionHasMember) {
                        return false;
                    }
                    // 非成员一侧须为0或null
                    if (!(ifCondition.getLeft() instanceof MdxMemberExpr)) {
                        // Only one of these two returns can fire. If the left side is not a
                        // member, the left text must be 0 or null; otherwise the right text is
                        // checked. When both sides are members, neither branch matches and the
                        // method falls through to false.
                        return StringUtils.equalsAnyIgnoreCase(ifCondition.getLeft().toString(),"0", "null");
                    } else if (!(ifCondition.getRight() instanceof MdxMemberExpr)) {
                        return StringUtils.equalsAnyIgnoreCase(ifCondition.getRight().toString(),"0", "null");
                    }
                } else if (ifCondition.getOperType() instanceof AssignmentOper) {
                    // p = 1000 条件中只能有一侧是成员
                    boolean conditionHasOneMember = (ifCondition.getLeft() instanceof MdxMemberExpr || ifCondition.getRight() instanceof MdxMemberExpr) &&
                            !(ifCondition.getLeft() instanceof MdxMemberExpr && ifCondition.getRight() instanceof MdxMemberExpr);
                    // Rejects both a condition with no member and one with members on both sides,
                    // e.g. a = b.
                    if (!conditionHasOneMember) {
                        return false;
                    }
                    // 非成员一侧非0非null非空
                    if (!(ifCondition.getLeft() instanceof MdxMemberExpr)) {
                        String str = ifCondition.getLeft().toString();
                        return !StringUtils.equalsIgnoreCase(str, "0") &&
                                !StringUtils.equalsIgnoreCase(str, "null") &&
                                !StringUtils.isEmpty(str);
                    } else if (!(ifCondition.getRight() instanceof MdxMemberExpr)) {
                        String str = ifCondition.getRight().toString();
                        return !StringUtils.equalsIgnoreCase(str, "0") &&
                                !StringUtils.equalsIgnoreCase(str, "null") &&
                                !StringUtils.isEmpty(str);
                    }
                } else if (ifCondition.getOperType() instanceof NotEqualOper) {
                    // p <> 1000 条件中只能有一侧是成员
                    boolean conditionHasOneMember = (ifCondition.getLeft() instanceof MdxMemberExpr || ifCondition.getRight() instanceof MdxMemberExpr) &&
                            !(ifCondition.getLeft() instanceof MdxMemberExpr && ifCondition.getRight() instanceof MdxMemberExpr);
                    if (!conditionHasOneMember) {
                        return false;
                    }
                    // 非成员一侧为0、null或空
                    if (!(ifCondition.getLeft() instanceof MdxMemberExpr)) {
                        // The test is the reverse of the = case: here the constant side must be 0,
                        // null or empty, so m <> 0 qualifies and m <> 5 does not.
                        String str = ifCondition.getLeft().toString();
                        return StringUtils.equalsIgnoreCase(str, "0") ||
                                StringUtils.equalsIgnoreCase(str, "null") ||
                                StringUtils.isEmpty(str);
                    } else if (!(ifCondition.getRight() instanceof MdxMemberExpr)) {
                        String str = ifCondition.getRight().toString();
                        return StringUtils.equalsIgnoreCase(str, "0") ||
                                StringUtils.equalsIgnoreCase(str, "null") ||
                                StringUtils.isEmpty(str);
                    }
                }
            }
        }

        return false;
    }

    /**
     * if表达式优化：根据条件中引用的成员项计算范围，与左侧范围合并后再与原始范围取交集
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getIfOptRange(Map<String, Set<String>> rawRange,
                                                                                               RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap, IfExpr ifExpr) {
        // Right items are keyed by member key, keeping the first item when two share a key. Every
        // member named in the condition must match one of these keys, because the item looked up
        // is passed to getOptMapFromRightItem and read there.
        List<RuleRightItemDto> ruleRightItems = ruleDto.getRuleRightItemDto();
        Map<String, Set<String>> rightOptMap = new HashMap<>(16);
        Map<String, RuleRightItemDto> rightItemMap = ruleRightItems.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, x -> x, (v1, v2) -> v1));

        if (ifExpr.getCondition() instanceof BinaryExpr) {
            BinaryExpr condition = (BinaryExpr) ifExpr.getCondition();
            // 条件左边是成员
            if (condition.getLeft() instanceof MdxMemberExpr) {
                MdxMemberExpr ifLeft = (MdxMemberExpr) condition.getLeft();
                RuleRightItemDto rightItemDto = rightItemMap.get(ifLeft.getName());
                // The range implied by each condition member is computed as if that member were a
                // right item on its own, and each result is combined with rightOptMap through
                // MapUtils.mergeMap.
                Map<String, Set<String>> itemOptMap = getOptMapFromRightItem(rightItemDto, rawRange, ruleDto, modelCache, bpMemberYearMap);
                MapUtils.mergeMap(itemOptMap, rightOptMap);
            }
            // 条件右边是成员
            if (condition.getRight() instanceof MdxMemberExpr) {
                MdxMemberExpr ifRight = (MdxMemberExpr) condition.getRight();
                RuleRightItemDto rightItemDto = rightItemMap.get(ifRight.getName());
                Map<String, Set<String>> itemOptMap = getOptMapFromRightItem(rightItemDto, rawRange, ruleDto, modelCache, bpMemberYearMap);
                MapUtils.mergeMap(itemOptMap, rightOptMap);
            }
        }
        // 进行fix和范围优化
        Map<String, Set<String>> leftOptMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                modelCache.getDataSet(ruleDto.getDataSetId()), null, rawRange);
        // The left range, analyzed over the raw range with no skipped dimension, is combined here
        // with the ranges gathered from the condition members.
        MapUtils.mergeMap(rightOptMap, leftOptMap);
        // leftOptMap 需要与 rawRange取交集
        // 任一维度为空时直接返回空
        for (Map.Entry<String, Set<String>> entry : rawRange.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memSet = entry.getValue();
            Set<String> optSet = leftOptMap.get(dimNumber);
            if (optSet == null) {
                continue;
            }
            // Narrows the set held in leftOptMap in place; dimensions missing from leftOptMap are
            // left out rather than filled from rawRange. Example: raw Entity {E1, E2} and
            // optimized Entity {E2, E3} leave {E2}. An empty intersection replaces the whole
            // result with an empty map.
            optSet.retainAll(memSet);
            if (optSet.isEmpty()) {
                log.warn("任一维度为空，则返回空集合");
                leftOptMap = new HashMap<>(0);
                break;
            }
        }
        // As on the multiply/divide path, no relation dimensions or rows are returned.
        return Triple.of(leftOptMap, new ArrayList<>(0), null);
    }

    /**
     * 获取单个子公式优化后的参照范围
     */
    public static Map<String, Set<String>> getOptMapFromRightItem(RuleRightItemDto rightItemDto, Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        // Returns an empty map in three cases: when the item fixes some dimension to an empty
        // member set, when leaf expansion leaves a dimension with nothing, or when the processed
        // analysis result is empty.
        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long ruleDataSetId = ruleDto.getDataSetId();
        // The rule's left side must name a Metric member, and only the first member of that set is
        // used; an item that names its own metric overrides it for the item.
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Dimension mainDim = modelCache.getDimension(ruleDto.getMainDimensionId());
        // 左侧的所有维度
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);
        // 1、数据集
        Long itemDataSetId = ruleDataSetId;
        // The item's dataset comes from the dataset of the first referenced Account member, so an
        // item pointing at another dataset's account is analyzed against that dataset's
        // dimensions. Without an Account reference, the rule's dataset is used.
        Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isNotEmpty(itemAccSet)) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
            itemDataSetId = accountMember.getDatasetId();
        }
        // 2、itemMet
        String itemMet = ruleMet;
        Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(itemMetSet)) {
            itemMet = itemMetSet.iterator().next();
        }
        Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
        // 获取 minuend 的维度
        List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
        // 要跳过的维度
        Map<String, Set<String>> rightItemHasMemMap = AlgoCalcUtils.getRightItemHasMemMap(ruleDto);
        // Dimensions the item fixes itself are excluded from the analysis. The set comes from
        // getRightItemHasMemMap, falls back to a new empty set when the item has no entry, and
        // gains BudgetPeriod below when the item has a period offset.
        Set<String> itemSkipDims = rightItemHasMemMap.get(rightItemDto.getMemberKey());
        if (itemSkipDims == null){
            itemSkipDims = new HashSet<>(0);
        }

        // Enlarged dimensions keep their raw range in the final projection, whatever the item
        // analysis returns for them.
        Set<String> enlargeDimNumSet = AlgoCalcUtils.getEnlargeDimNumSet(ruleDto);
        Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
        // True when the left metric is not aggregated but the item's metric is. In that case left
        // members are expanded to leaves here, and getOptRightItemMap lifts the analysis result
        // back to parents.
        boolean leftNotHasAggRightHasAgg = !ruleMetMember.hasAgg() && itemMetMember.hasAgg();

        for (Dimension itemDimension : itemDimList) {
            String dimNumber = itemDimension.getNumber();
            Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
            // A dimension that neither side restricts takes the whole raw set, and is left out
            // entirely when the raw range has no members for it.
            Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
            // 左侧没有对应维度且其余项没有对应维度的成员
            if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                // 取总体范围
                Set<String> rawSet = rawRange.get(dimNumber);
                if (CollectionUtils.isNotEmpty(rawSet)) {
                    itemDistinctMap.put(dimNumber, rawSet);
                }
                continue;
            }
            // 视图
            Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
            // Dimensions without a configured view use view id 0 for member lookups. Members the
            // item fixes take precedence over the left side's members.
            if (itemMemSet != null) {
                if (itemMemSet.isEmpty()) {
                    return optMap;
                }
                // Leaf expansion example: a parent P whose leaves are L1 and L2 contributes {L1,
                // L2}, and a leaf contributes its own number, so an aggregated item metric is
                // looked up on base members only.
                if (itemMetMember.hasAgg()){
                    // 如果itemMet是聚合的，则所有成员都转成最底层成员
                    Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                    for (String rightRefMember : itemMemSet) {
                        Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                        if (member.isLeaf()) {
                            leafMembers.add(member.getNumber());
                        } else {
                            leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                        }
                    }
                    itemDistinctMap.put(dimNumber, leafMembers);
                } else {
                    itemDistinctMap.put(dimNumber, itemMemSet);
                }
                continue;
            }else {
                // When the left side restricts nothing here, the raw set itself (not a copy) is
                // used; otherwise the left members are limited to the raw range.
                Set<String> leftSet;
                if (CollectionUtils.isEmpty(leftMemSet)){
                    leftSet = rawRange.get(dimNumber);
                }else {
                    leftSet = new HashSet<>(leftMemSet);
                    leftSet.retainAll(rawRange.get(dimNumber));
                }
                if (leftNotHasAggRightHasAgg) {
                    // 如果leftMet不是聚合的，rightMet是聚合的，则所有成员都转成最底层成员
                    Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftSet.size());
                    for (String leftMember : leftSet) {
                        Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                        if (member.isLeaf()) {
                            leafMembers.add(member.getNumber());
                        } else {
                            leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                        }
                    }
                    // An empty leaf set means the item cannot touch any cell, so an empty map is
                    // returned at once.
                    if (leafMembers.isEmpty()) {
                        return optMap;
                    }
                    itemDistinctMap.put(dimNumber, leafMembers);
                } else {
                    itemDistinctMap.put(dimNumber, leftSet);
                }
            }
        }
        // 时间维度是否存在偏移
        String memberKey = rightItemDto.getMemberKey();
        // Offsets are looked up by the item's member key, and a missing entry counts as no offset.
        // A nonzero offset exempts BudgetPeriod from the analysis and replaces the left budget
        // periods with shifted ones from getNewBpMemSetByOffset.
        Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
        Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
        String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
        // 取自定义参照时间
        boolean itemHasOffSet = itemOffset != null && itemOffset != 0 ;

        if (itemHasOffSet) {
            // 1、不需要进行fix
            itemSkipDims.add(bpDimNumber);
            // 2、获取时间维度的成员
            Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
            // With no budget periods gathered for the item, nothing is shifted, but BudgetPeriod
            // still stays in the skip set.
            if (CollectionUtils.isNotEmpty(leftBps)) {
                Set<String> realMembers = Sets.newHashSet();
                // 3、获取偏移后的预算期间成员
                realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod, leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                //4、更新
                itemDistinctMap.put(bpDimNumber, realMembers);
            }
        }
        // The item map is analyzed in the item's dataset with the skip set. getOptRightItemMap
        // then returns the result unchanged, unless the left/right aggregation rule applies.
        Map<String, Set<String>> analyzedItemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),modelCache.getDataSet(itemDataSetId), itemSkipDims, itemDistinctMap);
        Map<String, Set<String>> itemMap = getOptRightItemMap(rawRange, ruleDto, modelCache, mainDim, itemSkipDims, leftNotHasAggRightHasAgg, analyzedItemMap);
        if (org.apache.commons.collections4.MapUtils.isEmpty(itemMap)) {
            return optMap;
        }
        // 拼接
        for (Dimension leftDimension : leftDimensions) {
            // Several dimensions keep the raw range: a shifted BudgetPeriod, a skipped dimension
            // present in the item result, the main dimension and any enlarged dimension. Every
            // other left dimension takes the item result limited to the raw range.
            String dimNumber = leftDimension.getNumber();
            Set<String> rightRefMembers = itemMap.get(dimNumber);
            // 时间 有偏移时
            if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else if (rightRefMembers != null && itemSkipDims.contains(dimNumber)) {
                // 其余要跳过的维度
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else if (mainDim.getNumber().equals(dimNumber)) {
                // 主表维度
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else if (CollectionUtils.isNotEmpty(enlargeDimNumSet) && enlargeDimNumSet.contains(dimNumber)) {
                // 放大维度
                optMap.put(dimNumber, rawRange.get(dimNumber));
            } else {
                // 其余维度以itemMap为准
                Set<String> value = itemMap.get(dimNumber);
                // The item result is preferred, falling back to the raw set. The retainAll below
                // narrows whichever set was chosen in place; with the fallback it intersects the
                // raw set with itself and leaves it unchanged.
                if (value == null) {
                    value = rawRange.get(dimNumber);
                }
                if (value == null) {
                    // Only reached when the left dimension is missing from both the item result
                    // and the raw range; the rule is then stopped with KDBizException naming its
                    // number.
                    throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                }
                // 取交集
                value.retainAll(rawRange.get(dimNumber));
                optMap.put(dimNumber, value);
            }
        }
        return optMap;
    }

    /**
     * 乘法分解优化
     * @param rawRange
     * @param ruleDto
     * @param modelCache
     * @param bpMemberYearMap
     * @return
     */
    private static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getMulDivOlapRelationPage(Map<String, Set<String>> rawRange,
                                                                                                             RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        // Starts optMap from the left range analyzed over the raw range. Then it computes a
        // projected range for each right item, combines those across items, and merges the
        // combination with optMap.
        log.info("algo计算乘法优化");
        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long ruleDataSetId = ruleDto.getDataSetId();
        // 1、先进行fix，左侧范围
        Map<String, Set<String>> leftExecuteMap = ShrekExecuteServiceHelper.analyzeRange(
                modelCache.getModelobj(), modelCache.getDataSet(ruleDataSetId), null, rawRange);
        MapUtils.mergeMap(leftExecuteMap, optMap);
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();

        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);

        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();

        Map<String, Set<String>> rightItemHasMemMap = AlgoCalcUtils.getRightItemHasMemMap(ruleDto); //跳过的维度
        Set<String> enlargeDimNumSet = AlgoCalcUtils.getEnlargeDimNumSet(ruleDto);//放大维度
        Map<String, Set<String>> rightItemBackLeftRange = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension mainDim = modelCache.getDimension(mainDimensionId);
        boolean hasPeriodShift = ruleRightItemDto.stream().anyMatch(RuleRightItemDto::isPeriodshift);
        // 乘法优化
        l1:
        for (int i  = 0  ; i < ruleRightItemDto.size(); i++) {
            RuleRightItemDto rightItemDto = ruleRightItemDto.get(i);
            // 1-1、获取不同科目间的数据集
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }
            // 1-2、获取公式里面的辅助量信息
            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            // 2、获取 minuend 的维度信息
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            // itemDimSet limits the skipped dimensions to those the item's dataset actually has.
            Set<String> itemDimSet = itemDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // 3、判断哪些维度需要跳过fix
            String memberKey = rightItemDto.getMemberKey();
            Set<String> itemSkipDims = new HashSet<>(16);
            Set<String> rightItemHasMemSet = rightItemHasMemMap.get(memberKey);
            addItemSkipDims(itemDimSet, itemSkipDims, rightItemHasMemSet);
            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
            // Recomputed per item because each item may name a different metric.
            boolean leftNotHasAggRightHasAgg = !ruleMetMember.hasAgg() && itemMetMember.hasAgg();

            //   4、遍历构建 minuend 的列举成员
            for (int j = 0; j < itemDimList.size(); j++) {
                Dimension itemDimension = itemDimList.get(j);
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                Set<String> rawRangeMemSet = rawRange.get(dimNumber);
                // 左侧规则上没有则按原始范围取
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    // Unlike getRealOlapRelationPage, a dimension neither side restricts takes the
                    // raw set here, so the analysis sees every dimension that has raw members.
                    if (CollectionUtils.isNotEmpty(rawRangeMemSet)) {
                        itemDistinctMap.put(dimNumber, rawRangeMemSet);
                    }
                    continue;
                }
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                // 子项取自己的子项成员
                // 若子项成员为空，则跳过该子项
                if (itemMemSet != null) {
                    // An item that fixes a dimension to an empty member set is skipped entirely
                    // and contributes nothing to the combined range.
                    if (itemMemSet.isEmpty()){
                        continue l1;
                    }
                    // 如果itemMet是聚合的，则所有成员都转成最底层成员
                    if (itemMetMember.hasAgg()){
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                    }
                    continue;
                }
                // Left members are limited to the raw range before the optional leaf expansion; an
                // expansion that ends empty skips the whole item.
                Set<String> leftSet = new HashSet<>(leftMemSet);
                leftSet.retainAll(rawRangeMemSet);
                // 左侧不是聚合的，右侧是聚合的，则所有成员都转成最底层成员
                if (!leftNotHasAggRightHasAgg){
                    itemDistinctMap.put(dimNumber, leftSet);
                    continue;
                }
                Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                for (String leftMember : leftSet) {
                    Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                    if (member.isLeaf()) {
                        leafMembers.add(member.getNumber());
                    } else {
                        leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                    }
                }
                if (leafMembers.isEmpty()){
                    continue l1;
                }
                itemDistinctMap.put(dimNumber, leafMembers);
            }
            // 时间维度是否存在偏移
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
            // 取自定义参照时间
            boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
            // Offset and period shift both exempt BudgetPeriod from analysis. When an item has
            // both, the period-shift step runs second and reads the already shifted periods as its
            // input, so its result is what is kept.
            if (itemHasOffSet) {
                // 获取时间维度的成员
                itemSkipDims.add(bpDimNumber);
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                if (CollectionUtils.isNotEmpty(leftBps)) {
                    Set<String> realMembers = Sets.newHashSet();
                    // 获取偏移后的预算期间成员
                    realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod, leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                    itemDistinctMap.put(bpDimNumber, realMembers);
                }
            }
            //计算预算期间的偏移
            boolean periodShift = rightItemDto.isPeriodshift();
            // The window of -120 to 120 is passed to AlgoCalcUtils.calcBp together with the
            // gathered budget periods.
            if (periodShift) {
                // 时间偏移：预算期间不做fix，按前后120期扩展预算期间成员
                itemSkipDims.add(bpDimNumber);
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                if (CollectionUtils.isNotEmpty(leftBps)) {
                    Integer min = -120;
                    Integer max = 120;
                    Set<String> realMembers = Sets.newHashSet();
                    realMembers.addAll(AlgoCalcUtils.calcBp(modelCache, leftBps, min, max, null));
                    itemDistinctMap.put(bpDimNumber, realMembers);
                }
            }
            // 5、范围分解fix
            Map<String, Set<String>> analyzedItemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(itemDataSetId), new HashSet<>(itemSkipDims), itemDistinctMap);

            Map<String, Set<String>> itemMap = getOptRightItemMap(rawRange, ruleDto, modelCache, mainDim, itemSkipDims, leftNotHasAggRightHasAgg, analyzedItemMap);
            if (!org.apache.commons.collections4.MapUtils.isEmpty(itemMap)) {
                Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(rawRange.size());
                for (Dimension leftDimension : leftDimensions) {
                    String dimNumber = leftDimension.getNumber();
                    // A BudgetPeriod that is offset or period-shifted keeps the raw range. All
                    // other dimensions follow the same projection rules as in
                    // getOptMapFromRightItem, including the KDBizException when a dimension is
                    // missing everywhere.
                    Set<String> rightRefMembers = itemMap.get(dimNumber);
                    // 时间 有偏移时
                    if ((itemHasOffSet || periodShift) && bpDimNumber.equals(dimNumber)) {
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                    } else if (rightRefMembers != null && itemSkipDims.contains(dimNumber)) {
                        // 其余要跳过的维度
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                    } else if (mainDim.getNumber().equals(dimNumber)) {
                        // 主表维度
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                    } else if (CollectionUtils.isNotEmpty(enlargeDimNumSet) && enlargeDimNumSet.contains(dimNumber)) {
                        // 放大维度
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                    } else {
                        // 其余维度以itemMap为准
                        Set<String> value = itemMap.get(dimNumber);
                        if (value == null) {
                            value = rawRange.get(dimNumber);
                        }
                        if (value == null) {
                            throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                        }
                        // 取交集
                        value.retainAll(rawRange.get(dimNumber));
                        returnBackLeftTrimRange.put(dimNumber, value);
                    }
                }
                // Only the item at index 0 seeds rightItemBackLeftRange. With period shift, each
                // later item is merged in; otherwise each later item is intersected dimension by
                // dimension. Example: Entity {E1, E2, E3} from one item and {E2, E3, E4} from the
                // next leave {E2, E3}. An empty or missing set on either side leaves that
                // dimension empty.
                if (i == 0) {
                    // 第一次循环时赋值
                    MapUtils.mergeMap(returnBackLeftTrimRange, rightItemBackLeftRange);
                } else if (hasPeriodShift) {
                    // 有时间偏移公式 单纯合并
                    MapUtils.mergeMap(returnBackLeftTrimRange, rightItemBackLeftRange);
                } else {
                    // 重复时与已有的取交集
                    Map<String, Set<String>> resultMap = Maps.newHashMapWithExpectedSize(rawRange.size());
                    for (Map.Entry<String, Set<String>> entry : returnBackLeftTrimRange.entrySet()) {
                        String dim = entry.getKey();
                        Set<String> mems = entry.getValue();
                        if (CollectionUtils.isEmpty(mems)) {
                            resultMap.put(dim, Sets.newHashSetWithExpectedSize(0));
                            continue;
                        }
                        Set<String> intersection = new HashSet<>(mems);
                        Set<String> mems2 = rightItemBackLeftRange.get(dim);
                        if (CollectionUtils.isEmpty(mems2)) {
                            resultMap.put(dim, Sets.newHashSetWithExpectedSize(0));
                            continue;
                        }
                        intersection.retainAll(mems2);
                        resultMap.put(dim, intersection);
                    }
                    // The new map holds only the dimensions of the current item's projection,
                    // which are the rule's left dimensions.
                    rightItemBackLeftRange = resultMap;
                }
            }
        }
        // 6、fix得到的结果 与左侧范围合并
        MapUtils.mergeMap(rightItemBackLeftRange, optMap);
        // 任一维度为空时直接返回空
        for (Map.Entry<String, Set<String>> entry : rawRange.entrySet()) {
            // The combined item range has just been merged with the left analysis in optMap. This
            // final intersection with the raw range works as in getIfOptRange: one empty dimension
            // replaces the whole result with an empty map and logs the rule number and dimension.
            String dimNumber = entry.getKey();
            Set<String> memSet = entry.getValue();
            Set<String> optSet = optMap.get(dimNumber);
            if (optSet == null) {
                continue;
            }
            optSet.retainAll(memSet);
            if (optSet.isEmpty()){
                log.warn("规则：" + ruleDto.getNumber() + "乘除法优化与原始范围取交集后维度：" + entry.getKey() + "成员为空");
                optMap = new HashMap<>(0);
                break;
            }
        }

         return Triple.of(optMap, new ArrayList<>(0),null);
    }

    /**
     * 左侧指标非聚合、右侧指标聚合时，将子项范围转为其上级成员
     * @param rawRange
     * @param ruleDto
     * @param modelCache
     * @param mainDim
     * @param itemSkipDims
     * @param leftNotHasAggRightHasAgg
     * @param srcItemMap
     * @return
     */
    private static Map<String, Set<String>> getOptRightItemMap(Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache,
                                                               Dimension mainDim, Set<String> itemSkipDims, boolean leftNotHasAggRightHasAgg, Map<String, Set<String>> srcItemMap) {
        // When the left metric is non-aggregated and the item metric aggregated, analyzed members
        // are lifted to their parents. Each member's parents from getParents are gathered and, if
        // the raw range has members for that dimension, limited to them. Skipped dimensions and
        // the main dimension keep their analyzed sets. Example: leaves L1 and L2 under parent P
        // become whichever of their parents lie in the raw range. Otherwise the analyzed map
        // itself is returned, not a copy.
        Map<String, Set<String>> itemMap = Maps.newHashMapWithExpectedSize(16);
        if (leftNotHasAggRightHasAgg) {
            for (Map.Entry<String, Set<String>> entry : srcItemMap.entrySet()) {
                String dimNum = entry.getKey();
                Set<String> memSet = entry.getValue();
                if (itemSkipDims.contains(dimNum) || mainDim.getNumber().equals(dimNum)) {
                    itemMap.put(dimNum, memSet);
                    continue;
                }
                Set<String> parentMembers = Sets.newHashSetWithExpectedSize(16);
                for (String memberNum : memSet) {
                    // The view is looked up per member with default 0, matching the lookups used
                    // when the leaves were produced.
                    Long viewId = ruleDto.getViewMap().getOrDefault(dimNum, 0L);
                    Member member = modelCache.getMember(dimNum, viewId, memberNum);
                    parentMembers.addAll(modelCache.getParents(viewId, member, true).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                }
                Set<String> rawRangeSet = rawRange.get(dimNum);
                if (CollectionUtils.isNotEmpty(rawRangeSet)) {
                    parentMembers.retainAll(rawRangeSet);
                }
                itemMap.put(dimNum, parentMembers);
            }
        } else {
            //直接使用分解范围
            itemMap = srcItemMap;
        }
        return itemMap;
    }

    /**
     * Copies into itemSkipDims only those fixed dimensions that the item's dataset has; a null or
     * empty fixed set adds nothing. Example: fixed {Account, Product} with item dimensions
     * {Entity, Account} adds only Account.
     */
    private static void addItemSkipDims(Set<String> itemDimSet, Set<String> itemSkipDims, Set<String> itemHasMemDimSet) {
        if (CollectionUtils.isNotEmpty(itemHasMemDimSet)) {
            for (String s : itemHasMemDimSet) {
                if (itemDimSet.contains(s)) {
                    itemSkipDims.add(s);
                }
            }
        }
    }

    /**
     * 成员关系范围分解
     * @param rawRange
     * @param ruleDto
     * @param modelCache
     * @param bpMemberYearMap
     * @return
     */
    private static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getRealOlapRelationPage(Map<String, Set<String>> rawRange,
                                                                                                          RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        // 对维度按照成员的多少进行排序
        List<Pair<String, Set<String>>> rangeList = Lists.newArrayListWithExpectedSize(rawRange.size());
        // Dimensions are ordered by member count, largest first, so relDims lists bigger
        // dimensions first and the distinct rows use that column order.
        rawRange.forEach((dimNumber, leftR) ->
                rangeList.add(Pair.of(dimNumber, leftR))
        );
        // 降序排序
        rangeList.sort((o1, o2) -> Integer.compare(o2.getValue().size(), o1.getValue().size()));
        Long ruleDataSetId = ruleDto.getDataSetId();
        // 左侧公式仅为具体指标, 无公式
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        Set<String> leftMulDims = new HashSet<>(rangeList.size());
        // 1. 先从原始范围的获取成员关系切分
        List<String> relDims = Lists.newArrayListWithExpectedSize(5);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // 规则右侧没有, 即没有公式
        if (CollectionUtils.isEmpty(ruleRightItemDto)) {
            log.warn("无右式，直接跳过成员关系优化");
            return Triple.of(rawRange, new ArrayList<>(0), null);
        }
        // 获取右侧科目涉及其他数据集时，左侧多出的维度
        handleLeftMulDims(modelCache, ruleDataSetId, leftMulDims, ruleRightItemDto);

        // getXRangeDims returns either no dimension or the two dimensions of the qualifying XRange
        // functions.
        List<String> xRangeDims = getXRangeDims(ruleDto);
        // 获取规则实际不放大维度
        Set<String> actNoLargeDims = AlgoCalcUtils.getActNoLargeDims(ruleDto);
        // A dimension becomes a relation dimension only if several tests pass. It must not be
        // BudgetPeriod, must have at least 2 raw members, must be referenced by no right item, and
        // must exist in the dataset of every right item whose first Account formula member belongs
        // to another dataset.
        l1:
        for (Pair<String, Set<String>> dimRange : rangeList) {
            String dimNumber = dimRange.getLeft();
            // 排除时间维度及成员数少于2的维度
            if (bpDimNumber.equals(dimNumber) || dimRange.getRight().size() < 2) {
                continue;
            }
            for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
                // 子项引用了该维度成员，不做成员关系优化
                Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
                if (refMemberMap.containsKey(dimNumber)) {
                    continue l1;
                }
                // 科目是可能出现其他数据集的情况
                Optional<FormulaMemberDto> accountOptional = rightItemDto.getFormulaMemberList().stream()
                        .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();
                if (!accountOptional.isPresent()) {
                    continue;
                }
                FormulaMemberDto formulaMemberDto = accountOptional.get();
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
                Long currentDataSetId = accountMember.getDatasetId();
                if (ruleDataSetId.equals(currentDataSetId)) {
                    continue;
                }
                Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(currentDataSetId);
                if (!dimensionMap.containsKey(dimNumber)) {
                    continue l1;
                }
            }
            relDims.add(dimNumber);
        }
        // 加入xRange对应的维度，并和其他维度一起进行成员关系优化
        addActNoEnlargeDims2RelDims(leftMulDims, xRangeDims, relDims, ResManager.loadResFormat("XRange 维度【%1】","PageUtil_0","epm-eb-olap",xRangeDims));
        // 加入规则实际不放大维度
        addActNoEnlargeDims2RelDims(leftMulDims, actNoLargeDims, relDims, ResManager.loadResFormat("规则实际不放大 维度【%1】","PageUtil_1","epm-eb-olap",actNoLargeDims));
        // By now, XRange and actual-non-enlarged dimensions have been appended, except ones
        // already listed or found only in the left dataset. With exactly one relation dimension,
        // the left range is analyzed with every other raw dimension skipped and merged with
        // getRightAnalyzeRange for that dimension. With none, the raw range is returned as is.
        if (relDims.size() < 2) {
            log.warn("成员关系维度少于2个，不做成员关系优化");
            if (relDims.size() == 1) {
                log.warn("成员关系维度只有1个，单维度优化");
                Set<String> dimSet = new HashSet<>(rawRange.keySet());
                dimSet.remove(relDims.get(0));
                Map<String, Set<String>> optMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                        modelCache.getDataSet(ruleDataSetId), new HashSet<>(dimSet),
                        rawRange);
                Map<String, Set<String>> rightOptMap = getRightAnalyzeRange(rawRange, relDims, ruleDto, modelCache, bpMemberYearMap);
                MapUtils.mergeMap(rightOptMap, optMap);
                return Triple.of(optMap, new ArrayList<>(0), null);
            }
            return Triple.of(rawRange, new ArrayList<>(0), null);
        }
        log.info("成员关系维度【" + relDims + "】");

        // 获取左侧所有的维度
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);
        // 2. 对leftRule进行范围分解, 由于存在不同的科目可能交换成员，所以先收集所有类型的行
        Map<String, Set<String>> leftExecuteMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        // Reads distinct value rows for relDims from the left cube over the raw range; each row is
        // an array in relDims order. When rows exist, the left range is analyzed with relDims
        // skipped, and the relation dimensions' members are taken from the rows.
        List<String[]> leftRelRowList = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(),
                AlgoCalcUtils.getCubeNumber(ruleDataSetId), relDims, rawRange);
        if (!leftRelRowList.isEmpty()) {
            leftExecuteMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(ruleDataSetId), new HashSet<>(relDims), rawRange);
            Map<String, Set<String>> relMap = MapUtils.relRowToMap(leftRelRowList, relDims);
            MapUtils.mergeMap(relMap, leftExecuteMap);
        }
        // 外层循环 计算子项的范围
        l2:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            // 1、判断是否存在科目
            // 1-1、数据集
            Long itemDataSetId = ruleDataSetId;
            // Each right item reads its own distinct rows for relDims from its dataset's cube and
            // appends them to leftRelRowList. The final rows are therefore the union of left and
            // item combinations.
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }
            // 2-2、itemMet
            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            // 2、获取 minuend 的维度
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
            //   3、遍历构建 minuend 的列举成员
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                // A dimension neither side restricts is left out of the item map here, and left
                // members are not limited to the raw range, unlike in getOptMapFromRightItem.
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                // 左侧没有对应维度且其余项没有对应维度的成员
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    continue;
                }
                // 视图
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                // 子项取自己的公式成员
                if (itemMemSet != null) {
                    if (itemMemSet.isEmpty()) {
                        continue l2;
                    }
                    if (itemMetMember.hasAgg()){
                        // 如果itemMet是聚合的，则所有成员都转成最底层成员
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                    }
                    continue;
                }
                // 其余公式的维度，如果左侧不是聚合的，rightMet是聚合的，则所有成员都转成最底层成员
                if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) {
                    Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                    for (String leftMember : leftMemSet) {
                        Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                        if (member.isLeaf()) {
                            leafMembers.add(member.getNumber());
                        } else {
                            leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                        }
                    }
                    itemDistinctMap.put(dimNumber, leafMembers);
                } else {
                    itemDistinctMap.put(dimNumber, leftMemSet);
                }
            }
            // 时间维度是否存在偏移
            String memberKey = rightItemDto.getMemberKey();
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
            // 取自定义参照时间
            boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
            // 跳过维度
            List<String> itemSkipDims = new ArrayList<>(relDims);
            // Relation dimensions are always skipped in the item analysis, their members coming
            // from the distinct rows instead; a nonzero offset also skips BudgetPeriod.
            if (itemHasOffSet) {
                // 获取时间维度的成员
                itemSkipDims.add(bpDimNumber);
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                if (CollectionUtils.isNotEmpty(leftBps)) {
                    Set<String> realMembers = Sets.newHashSet();
                    // 获取偏移后的预算期间成员
                    realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod, leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                    itemDistinctMap.put(bpDimNumber, realMembers);
                }
            }
            // 子项的成员关系行
            List<String[]> itemRelRowList = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(),
                    AlgoCalcUtils.getCubeNumber(itemDataSetId), relDims, itemDistinctMap);
            // 4、获取结果列表
            if (!itemRelRowList.isEmpty()) {
                // Each item row is cloned and its two XRange columns swapped before joining the
                // left rows. Example: with relDims [Entity, Account] both from the XRange, row
                // [E1, A1] is added as [A1, E1]. Without XRange dimensions, rows are added
                // unchanged.
                if (!xRangeDims.isEmpty()) {
                    // 5、行坐标转化, 这里只支持两个坐标交换
                    int index1 = relDims.indexOf(xRangeDims.get(0));
                    int index2 = relDims.indexOf(xRangeDims.get(1));
                    List<String[]> newRowList = new ArrayList<>(itemRelRowList.size());
                    for (String[] row : itemRelRowList) {
                        String[] newRow = row.clone();
                        String temp = newRow[index1];
                        newRow[index1] = newRow[index2];
                        newRow[index2] = temp;
                        newRowList.add(newRow);
                    }
                    leftRelRowList.addAll(newRowList);
                } else {
                    leftRelRowList.addAll(itemRelRowList);
                }
                Map<String, Set<String>> itemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                        modelCache.getDataSet(itemDataSetId), new HashSet<>(itemSkipDims),
                        itemDistinctMap);
                // Members of the relation dimensions taken from the item's own, unswapped rows are
                // combined with the item analysis.
                Map<String, Set<String>> itemRelMap = MapUtils.relRowToMap(itemRelRowList, relDims);
                MapUtils.mergeMap(itemRelMap, itemMap);
                Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(rawRange.size());
                // Every left dimension here ends up with its raw set. A shifted BudgetPeriod or a
                // dimension present in the item result takes it directly, and an absent one falls
                // back to it. Only a dimension missing from the raw range as well raises
                // KDBizException.
                for (Dimension leftDimension : leftDimensions) {
                    String dimNumber = leftDimension.getNumber();
                    Set<String> rightRefMembers = itemMap.get(dimNumber);
                    // 时间 有偏移时
                    if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                        continue;
                    }
                    if (rightRefMembers != null) {
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                        continue;
                    }
                    Set<String> value = itemMap.get(dimNumber);
                    if (value == null) {
                        value = rawRange.get(dimNumber);
                    }
                    if (value == null) {
                        throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                    }
                    returnBackLeftTrimRange.put(dimNumber, value);
                }
                // The item projection is combined with leftExecuteMap; the relation dimensions
                // there are overwritten after the loop from the deduplicated rows.
                MapUtils.mergeMap(returnBackLeftTrimRange, leftExecuteMap);
            }
        }
        // 行去重
        leftRelRowList = leftRelRowList.stream().collect(Collectors.collectingAndThen(
                Collectors.toMap(Arrays::toString, array -> array, (array1, array2) -> array1),
                map -> new ArrayList<>(map.values())));

        // Rows were deduplicated just above by their Arrays.toString text, keeping the first array
        // of each. The members rebuilt from the final rows replace what leftExecuteMap held for
        // the relation dimensions. A header row of dimension short numbers is then inserted at
        // position 0, so the returned row list, and the logged count, has one more entry than the
        // distinct combinations.
        Map<String, Set<String>> relMap = MapUtils.relRowToMap(leftRelRowList, relDims);
        leftExecuteMap.putAll(relMap);
        // 首行放入维度头
        leftRelRowList.add(0, relDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));
        log.info("成员关系维度【" + relDims + "】，成员关系数量：" + leftRelRowList.size());
        return Triple.of(leftExecuteMap, relDims, leftRelRowList);
    }


    /**
     * 按规则实际不放大维度优化范围
     * @param rawRange
     * @return
     */
    public static Map<String, Set<String>> getOlapOptRange(Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache) {

            // Narrows only those actual-non-enlarged dimensions that the left dataset has. The
            // left range is analyzed with all other left dimensions skipped. Each right item
            // sharing one of those dimensions then adds its own analyzed members for them, as a
            // union rather than an intersection. Raw dimensions still missing afterwards are
            // copied over, except the non-enlarged ones.
            Long ruleDataSetId = ruleDto.getDataSetId();
            // 左侧公式仅为具体指标, 无公式
            String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
            Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
            Set<String> actNoLargeDims = new HashSet<>(16);
            Set<String> leftActNoLargeDims = new HashSet<>(16);
            List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
            // 规则右侧没有, 即没有公式
            if (CollectionUtils.isEmpty(ruleRightItemDto)) {
                log.warn("无右式，直接跳过成员关系优化");
                return rawRange;
            }

            // 获取规则实际不放大维度
            actNoLargeDims = AlgoCalcUtils.getActNoLargeDims(ruleDto);
            // Each left dimension goes either to leftActNoLargeDims or to skipDim, never both.
            Map<String, Dimension> leftDimensionMap = modelCache.getDimensionMap(ruleDataSetId);

            Set<String> skipDim = new HashSet<>(16);
            Set<String> finalActNoLargeDims = actNoLargeDims;
            leftDimensionMap.forEach((k, v) -> {
                if (finalActNoLargeDims.contains(k)){
                    // 左侧涉及的规则实际不放大维度
                    leftActNoLargeDims.add(k);
                } else {
                    // 其余左侧维度跳过
                    if (leftDimensionMap.containsKey(k)) {
                        skipDim.add(k);
                    }
                }
            });

            // When no actual-non-enlarged dimension is on the left, rawRange itself is returned.
            if (CollectionUtils.isEmpty(leftActNoLargeDims)){
                log.warn("不做范围优化");
                return rawRange;
            }
            Map<String, Set<String>> leftOptRange = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(ruleDataSetId), skipDim, rawRange);

            l1:
            for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
                // 1、判断是否存在科目
                // 1-1、数据集
                Long itemDataSetId = ruleDataSetId;
                Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
                if (CollectionUtils.isNotEmpty(itemAccSet)) {
                    Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                    itemDataSetId = accountMember.getDatasetId();
                }
                // 2-2、itemMet
                String itemMet = ruleMet;
                Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
                if (CollectionUtils.isNotEmpty(itemMetSet)) {
                    itemMet = itemMetSet.iterator().next();
                }
                Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
                // 获取 minuend 的维度
                List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
                // Items whose dataset has none of the non-enlarged left dimensions cannot change
                // them, so they are skipped before any member work.
                Map<String, Dimension> itemDimMap = modelCache.getDimensionMap(itemDataSetId);
                // 与不放大维度无交集，则直接跳过
                if (Collections.disjoint(itemDimMap.keySet(), leftActNoLargeDims)) {
                    continue;
                }
                Map<String, Set<String>> itemMemberMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
                //   遍历构建 minuend 的列举成员
                for (Dimension itemDimension : itemDimList) {
                    String dimNumber = itemDimension.getNumber();
                    Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                    Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                    // 左侧没有对应维度且其余项没有对应维度的成员
                    if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                        continue;
                    }
                    // 视图
                    Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                    // 子项取自己的公式成员
                    if (itemMemSet != null) {
                        // An item that fixes a dimension to an empty member set is skipped and
                        // adds nothing to the union.
                        if (itemMemSet.isEmpty()) {
                            continue l1;
                        }
                        if (itemMetMember.hasAgg()){
                            // 如果itemMet是聚合的，则所有成员都转成最底层成员
                            Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                            for (String rightRefMember : itemMemSet) {
                                Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                                if (member.isLeaf()) {
                                    leafMembers.add(member.getNumber());
                                } else {
                                    leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                                }
                            }
                            itemMemberMap.put(dimNumber, leafMembers);
                        } else {
                            itemMemberMap.put(dimNumber, itemMemSet);
                        }
                        continue;
                    }
                    // 其余公式的维度，如果左侧不是聚合的，rightMet是聚合的，则所有成员都转成最底层成员
                    if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) {
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                        for (String leftMember : leftMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemMemberMap.put(dimNumber, leafMembers);
                    } else {
                        itemMemberMap.put(dimNumber, leftMemSet);
                    }
                }
                // 计算范围
                Map<String, Set<String>> itemOptRange = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                        modelCache.getDataSet(itemDataSetId), null, itemMemberMap);
                // 合并范围
                itemOptRange.forEach((k,v) -> {
                    // Only non-enlarged dimensions are merged. computeIfAbsent adds a dimension
                    // the left analysis did not return, and addAll widens the set held in
                    // leftOptRange in place.
                    if (leftActNoLargeDims.contains(k)){
                        leftOptRange.computeIfAbsent(k, v1 -> Sets.newHashSetWithExpectedSize(v.size())).addAll(v);
                    }
                });
            }

            // 补齐其余维度的原始范围
            rawRange.forEach((k, v) -> {
                // Dimensions still unset receive the raw Set instance itself, not a copy.
                if (!leftOptRange.containsKey(k) && !leftActNoLargeDims.contains(k)){
                    leftOptRange.put(k, v);
                }
            });


            return leftOptRange;
    }


    /**
     * 右侧科目属于其他数据集时，收集左侧数据集中该数据集没有的维度
     * @param modelCache
     * @param ruleDataSetId
     * @param leftMulDims
     * @param ruleRightItemDto
     */
    public static void handleLeftMulDims(IModelCacheHelper modelCache, Long ruleDataSetId, Set<String> leftMulDims,
                                         List<RuleRightItemDto> ruleRightItemDto) {
        // Example: with left dimensions {Entity, Account, Product} and an item whose first Account
        // formula member belongs to a dataset with {Entity, Account}, Product is added. Items with
        // no Account formula member, or whose account lies in the rule's dataset, add nothing.
        // Results accumulate in the caller's leftMulDims.
        Set<String> leftDimNumSet = modelCache.getDimensionList(ruleDataSetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            // 科目是可能出现其他数据集的情况
            Optional<FormulaMemberDto> accountOptional = rightItemDto.getFormulaMemberList().stream()
                    .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();
            if (!accountOptional.isPresent()) {
                continue;
            }
            FormulaMemberDto formulaMemberDto = accountOptional.get();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
            Long currentDataSetId = accountMember.getDatasetId();
            if (ruleDataSetId.equals(currentDataSetId)) {
                continue;
            }
            Set<String> leftOnlyDimNumSet = new HashSet<>(leftDimNumSet);
            Set<String> rightDimNumSet = modelCache.getDimensionList(currentDataSetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            leftOnlyDimNumSet.removeAll(rightDimNumSet);
            if (CollectionUtils.isEmpty(leftOnlyDimNumSet)) {
                continue;
            }
            leftMulDims.addAll(leftOnlyDimNumSet);
        }
    }

    /**
     * 加入规则实际不放大 维度
     * @param leftMulDims
     * @param noLargeDims
     * @param relDims
     * @param logMessage
     */
    public static void addActNoEnlargeDims2RelDims(Set<String> leftMulDims, Collection<String> noLargeDims, List<String> relDims, String logMessage) {
        // Appends to relDims in the collection's iteration order. Dimensions already in relDims
        // and dimensions only the left dataset has are skipped, so relDims stays free of
        // duplicates. A null or empty collection changes nothing and logs nothing.
        if(noLargeDims == null){
            return;
        }
        if (!noLargeDims.isEmpty()) {
            log.info(logMessage);
            log.info("leftMulDims:"+leftMulDims);
            noLargeDims.forEach(dimNumber -> {
                // 排除已加入的维度及左侧多出的维度
                if (!relDims.contains(dimNumber) && !leftMulDims.contains(dimNumber)) {
                    relDims.add(dimNumber);
                }
            });
        }
    }


    /**
     * 获取XRange涉及的维度
     * @param ruleDto
     * @return
     */
    private static List<String> getXRangeDims(RuleDto ruleDto) {
        List<String> xRangeDims = Lists.newArrayListWithExpectedSize(2);
        Set<String> fixMemberDims = Sets.newHashSetWithExpectedSize(8);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Collectors.toMap throws IllegalStateException if two functions share a key.
        Map<String, RuleFunction> funMap = ruleDto.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, e -> e));
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            List<String> functionRefDimList = rightItemDto.getFunctionRefDimList();
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            boolean currMbrCount2 = false;
            if (StringUtils.isNotBlank(rightItemDto.getRefFunctionKey())) {
                RuleFunction ruleFunction = funMap.get(rightItemDto.getRefFunctionKey());
                if (ruleFunction != null) {
                    String functionShowStr = ruleFunction.getFunctionShowStr();
                    // Counting is case-sensitive and needs exactly two matches; one or three
                    // occurrences leave the item unqualified.
                    currMbrCount2 = StringUtils.countMatches(functionShowStr, "@CurrMBR") == 2;
                }
            }

            // 只支持引用2个维度的XRange，且各处维度相同
            if (StringUtils.containsIgnoreCase(rightItemDto.getRefFunctionKey(), "xrange")
                    && functionRefDimList != null
                    && functionRefDimList.size() == 2 && currMbrCount2 ) {
                if (xRangeDims.isEmpty()) {
                    xRangeDims.addAll(functionRefDimList);
                } else {
                    // 维度不一致则清空
                    if (!functionRefDimList.containsAll(xRangeDims)) {
                        // Returning at once discards the dimensions collected so far, whatever the
                        // remaining items hold.
                        xRangeDims.clear();
                        return xRangeDims;
                    }
                }
            // 其余子项记录固定成员的维度
            } else if (refMemberMap != null) {
                fixMemberDims.addAll(refMemberMap.keySet());
            }

            // 与固定成员维度冲突则清空
            if (!Collections.disjoint(xRangeDims, fixMemberDims)){
                xRangeDims.clear();
                break;
            }
        }
        return xRangeDims;
    }


    /**
     * 成员关系优化下的科目范围分解
     * @param rawRange
     * @param optDims
     * @param ruleDto
     * @param modelCache
     * @param bpMemberYearMap
     * @return
     */
    public static Map<String, Set<String>> getRightAnalyzeRange(Map<String, Set<String>> rawRange, List<String> optDims, RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {

        // getRealOlapRelationPage calls this with its single relation dimension. For each right
        // item, every item dimension except optDims is skipped in the analysis, so only optDims
        // are narrowed. Items with an empty fixed member set, or whose analysis returns an empty
        // map, contribute nothing. Each item's projection is merged into optMap, and finally every
        // set is limited to the raw range.
        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long ruleDataSetId = ruleDto.getDataSetId();
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);

        l1:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            // 1、判断是否存在科目
            // 1-1、数据集
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }
            // 2-2、itemMet
            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            // 2、获取 minuend 的维度
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            // Removing optDims from the item's own dimensions leaves the skip set. Example:
            // optDims [Entity] with item dimensions {Entity, Account, Product} skips Account and
            // Product and analyzes Entity freely.
            Set<String> itemDimSet = itemDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // 跳过的维度
            Set<String> itemSkipDims = new HashSet<>(itemDimSet);
            // 减去要优化的维度
            optDims.forEach(dim -> itemSkipDims.remove(dim));

            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());
            //   3、遍历构建 minuend 的列举成员
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);
                // 左侧没有对应维度且其余项没有对应维度的成员
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    continue;
                }
                // 视图
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);
                // 子项取自己的公式成员
                if (itemMemSet != null) {
                    if (itemMemSet.isEmpty()) {
                        continue l1;
                    }
                    if (itemMetMember.hasAgg()){
                        // 如果itemMet是聚合的，则所有成员都转成最底层成员
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                    }
                    continue;
                }
                // 其余公式的维度
                Set<String> leftSet = new HashSet<>(leftMemSet);
                // Left members are limited to the raw range before leaf expansion here, as in
                // getMulDivOlapRelationPage.
                leftSet.retainAll(rawRange.get(dimNumber));

                // 如果左侧不是聚合的，rightMet是聚合的，则所有成员都转成最底层成员
                if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) {
                    Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                    for (String leftMember : leftSet) {
                        Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                        if (member.isLeaf()) {
                            leafMembers.add(member.getNumber());
                        } else {
                            leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                        }
                    }
                    itemDistinctMap.put(dimNumber, leafMembers);
                } else {
                    itemDistinctMap.put(dimNumber, leftSet);
                }
            }
            // 时间维度是否存在偏移
            String memberKey = rightItemDto.getMemberKey();
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);
            // 取自定义参照时间
            boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
            // As elsewhere, a nonzero offset also adds BudgetPeriod to the skip set and replaces
            // the gathered budget periods with shifted ones.
            if (itemHasOffSet) {
                // 获取时间维度的成员
                itemSkipDims.add(bpDimNumber);
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                if (CollectionUtils.isNotEmpty(leftBps)) {
                    Set<String> realMembers = Sets.newHashSet();
                    // 获取偏移后的预算期间成员
                    realMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset, definePeriod, leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0), null));
                    itemDistinctMap.put(bpDimNumber, realMembers);
                }
            }
            Map<String, Set<String>> itemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(itemDataSetId), new HashSet<>(itemSkipDims),
                    itemDistinctMap);
            // 分析结果为空时跳过该子项
            if (!org.apache.commons.collections4.MapUtils.isEmpty(itemMap)) {
                Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(rawRange.size());
                for (Dimension leftDimension : leftDimensions) {
                    String dimNumber = leftDimension.getNumber();
                    // A dimension in the item result but outside optDims keeps the raw range.
                    // optDims take the item result narrowed to the raw range, or the raw set when
                    // the item result lacks them.
                    Set<String> rightRefMembers = itemMap.get(dimNumber);
                    // 时间 有偏移时
                    if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                    } else if (rightRefMembers != null && !optDims.contains(dimNumber)) {
                        // 非优化维度取原始范围
                        returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                    } else {
                        // 其余维度以itemMap为准
                        Set<String> value = itemMap.get(dimNumber);
                        if (value == null) {
                            value = rawRange.get(dimNumber);
                        }
                        if (value == null) {
                            throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                        }
                        // 取交集
                        value.retainAll(rawRange.get(dimNumber));
                        returnBackLeftTrimRange.put(dimNumber, value);
                    }
                }
                // 结果合并
                MapUtils.mergeMap(returnBackLeftTrimRange, optMap);
            }
        }
        // 与原始范围取交集
        rawRange.forEach((dimNumber, rawSet) -> {
            // The final intersection narrows each merged set in place; unlike the other paths, an
            // empty dimension does not empty the whole map.
            Set<String> optSet = optMap.get(dimNumber);
            if (optSet != null) {
                optSet.retainAll(rawSet);
            }
        });
        return optMap;
    }


    /**
     * 获取各维度的分页
     * 可指定不进行分页的维度
     *
     * @param queryInfo 成员范围
     * @param pageSize 分页大小
     * @param noPageDims 不进行分页的维度
     * @param noPageDataSize 不进行分页维度的数据点数量
     * @return
     */
    public static Map<String, List<List<String>>> getPageMap(Map<String, Set<String>> queryInfo, int pageSize, List<String> noPageDims,  int noPageDataSize) {
        // Walks dimensions in the map's iteration order, keeping currDescar as the product of
        // member counts fixed so far. The product starts from the BudgetPeriod count, times
        // noPageDataSize when noPageDims is given. Dimensions stay whole until the product would
        // pass pageSize; the dimension that crosses it is cut, and every later splittable
        // dimension goes one member per page. The map must contain BudgetPeriod, and an empty
        // BudgetPeriod set makes the product 0, so the division below throws ArithmeticException.
        int currDescar = 1;
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        // 不进行分页的
        currDescar *= queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()).size();
        // noPageDataSize is applied only when noPageDims is non-empty and the size is positive;
        // otherwise only the BudgetPeriod count seeds the product.
        if (CollectionUtils.isNotEmpty(noPageDims) && noPageDataSize > 0){
            currDescar *= noPageDataSize;
        }
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> members = new ArrayList<>(entry.getValue());
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 预算期间维度不切分
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
            }else if (CollectionUtils.isNotEmpty(noPageDims) && noPageDims.contains(dimNumber)){
                // 不分页维度
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
            }else{
                if (currDescar > pageSize) {
                    // 已超过分页大小，每个成员单独一页
                    List<List<String>> memberPageList = Lists.partition(members, 1);
                    // Every later splittable dimension lands here, so the page count multiplies by
                    // each of their member counts.
                    dimPageMap.put(dimNumber, memberPageList);
                } else {
                    // 防止点数乘积溢出
                    int maxMemberCount = Integer.MAX_VALUE / currDescar;
                    List<List<String>> memberPageList = new ArrayList<>(16);
                    // maxMemberCount is the largest member count that can be multiplied into
                    // currDescar without passing Integer.MAX_VALUE.
                    if (maxMemberCount >= members.size()) {
                        currDescar *= members.size();
                        // Example: BudgetPeriod 12 and pageSize 1000. A dimension of 5 raises the
                        // product to 60 and stays whole. A next one of 30 raises it to 1800, so
                        // partSize is 1000 / 60 = 16, giving pages of 16 and 14. The earlier
                        // product is at most pageSize, so partSize is at least 1.
                        if (currDescar > pageSize) {
                            // 乘上当前维度点数后超过pageSize，按之前维度的点数乘积切分
                            int partSize = pageSize / (currDescar / members.size());
                            // currDescar keeps the full product including this dimension, so the
                            // next dimension that is neither BudgetPeriod nor in noPageDims always
                            // takes the single-member branch.
                            memberPageList = Lists.partition(members, partSize);
                        } else {
                            // 乘上当前维度点数后的点数未超过pageSize
                            memberPageList.add(members);
                        }
                    } else {
                        // 乘积会溢出，按当前点数乘积切分
                        int partSize = pageSize / currDescar;
                        // Reached only when multiplying would overflow. currDescar is at most
                        // pageSize here, so partSize is at least 1, and currDescar is not
                        // multiplied, so the next dimension is sized against the same product.
                        memberPageList = Lists.partition(members, partSize);
                    }
                    dimPageMap.put(dimNumber, memberPageList);
                }
            }
        }
        return dimPageMap;
    }

    /**
     * Converts each DimPage combination into a page map only when next is called, with a fresh
     * HashSet per dimension. Calling next past the end throws NoSuchElementException from the
     * underlying list iterator.
     */
    public static class PageIterator<E> implements Iterator<Map<String, Set<String>>> {

        private Iterator<List<DimPage> > dataIterator;
        private int page;

        public PageIterator(List<List<DimPage>> list) {
            log.info("PageIterator分页数量：" + list.size());
            // page is the total number of combinations fixed at construction; getPage does not
            // shrink as pages are consumed.
            page = list.size();
            dataIterator = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return dataIterator.hasNext();
        }

        @Override
        public Map<String, Set<String>> next() {
            List<DimPage> dimPages = dataIterator.next();
            Map<String, Set<String>> pageMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                pageMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            return pageMap;
        }

        public int getPage() {
            return page;
        }
    }
}
