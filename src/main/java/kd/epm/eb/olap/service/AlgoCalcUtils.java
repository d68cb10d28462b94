/*
 * Static helpers for calculation on a cube. They pick fixed members and build MDX query text from
 * dimension-to-members maps, widen budget-period member sets by range, period offset or year
 * offset, convert and compare cells, filter requests, cells and rows by member read or write
 * permission, and inspect rule formulas. Both query builders use sortMembersByBp for period order,
 * and the year-offset helpers chain calcBpByYearOffsetVar to getNewBpMemSetByOffset to
 * getBpYearSet. The read filters for lists and calculation requests delegate to the QueryRequest
 * variant, and getEnlargeDimNumSet combines getRuleEnlargeEvaluator with getExpress. The class
 * keeps no state besides its logger; shared state lives in caller-supplied caches (the period
 * offset map and the descendant-member map) that some methods fill, and several filters modify the
 * requests and cells passed to them.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MathUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 算法计算相关
 */
public class AlgoCalcUtils {

    /**
     * Shared logger: the QueryRequest read filter logs a dimension with no readable member at info
     * level, and getEnlargeDimNumSet logs enlargement failures at error level.
     */
    private static final Log log = LogFactory.getLog(AlgoCalcUtils.class);

    /**
     * @param refPropMap    被引用成员属性的维度，不参与fix
     * @param ignoreDim     不参与fix的维度
     */
    public static List<FixMember> genFixMembers(String calcDimNumber,
                                                Map<String, Set<String>> memberMap,
                                                Map<String, Set<String>> refPropMap,
                                                List<String> ignoreDim) {

        // Delegates with an empty other-cube map, so the other-cube condition always passes and
        // every remaining dimension with exactly one queried member becomes a fix member.
        return genFixMembers(calcDimNumber,
                memberMap,
                new HashMap<>(1),
                refPropMap,
                ignoreDim);
    }

    /**
     * A dimension becomes a fix member only when it is not skipped below, has exactly one queried
     * member, and the other cube has no entry or at most one member for it. Example: memberMap
     * {Entity:{E1}, Account:{A1,A2}, Version:{V1}} with calc dimension Account and
     * otherCubeAllMembers {Version:{V1,V2}} gives just Entity -> E1, because Account is the calc
     * dimension and Version has two members elsewhere.
     */
    public static List<FixMember> genFixMembers(String calcDimNumber,
                                                Map<String, Set<String>> memberMap,
                                                Map<String, Set<String>> otherCubeAllMembers,
                                                Map<String, Set<String>> refPropMap,
                                                List<String> ignoreDim) {

        List<FixMember> fixMembers = Lists.newArrayList();
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            String dimNumber = entry.getKey();
            // The calculation dimension, budget period, metric, dimensions referenced through
            // member properties and explicitly ignored ones are never fixed, whatever their member
            // count.
            if (calcDimNumber.equals(dimNumber)
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Metric.getNumber().equals(dimNumber)
                    || refPropMap.containsKey(dimNumber)
                    || ignoreDim.contains(dimNumber)
            ) {
                continue;
            }

            Set<String> queryMembers = entry.getValue();
            Set<String> otherCubeMember = otherCubeAllMembers.get(dimNumber);

            // queryMembers must not be null for a listed dimension, since size() is called on it
            // directly; an empty member set is never fixed.
            if (queryMembers.size() == 1 && (otherCubeMember == null || otherCubeMember.size() <= 1)) {
                fixMembers.add(new FixMember(dimNumber, queryMembers.iterator().next()));
            }
        }
        return fixMembers;
    }

    /**
     * 生成MDX查询语句
     *
     * @param bizModelSelectDim 查询维度，多成员维度按此顺序交替放到行和列上
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache,
                                        String mdxCubeName,
                                        Map<String, Set<String>> memberInfo,
                                        List<FixMember> fixMemberList,
                                        List<String> bizModelSelectDim) {

        // Dimensions are split in bizModelSelectDim order: those with several members go to the
        // axis list, those with one or no member go to the where list, and a dimension absent from
        // memberInfo is queried with its none member. Every dimension in bizModelSelectDim must
        // exist in modelCache.
        List<String> rowColDims = Lists.newArrayListWithExpectedSize(16);
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);
        Map<String, Set<String>> queryInfo = new HashMap<>();

        for (String dimNumber : bizModelSelectDim) {
            Set<String> members = memberInfo.get(dimNumber);
            if (members == null || memberInfo.isEmpty() || members.size() == 1) {
                whereDims.add(dimNumber);
            } else {
                rowColDims.add(dimNumber);
            }
            if (members == null || memberInfo.isEmpty()) {
                queryInfo.put(dimNumber, Sets.newHashSet(modelCache.getDimension(dimNumber).getNoneNumber()));
            } else {
                queryInfo.put(dimNumber, members);
            }
        }
        //行列至少需要两个维度，不足时依次从where维度中补充
        while (rowColDims.size() < 2) {
            // Rows and columns each need at least one set, so where dimensions are promoted in
            // selection order until two are on the axes. bizModelSelectDim must therefore hold at
            // least two dimensions, or remove(0) throws IndexOutOfBoundsException.
            String luckyDim = whereDims.remove(0);
            rowColDims.add(luckyDim);
        }
        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();
        // Axis dimensions alternate by position: even indexes go to rows and odd ones to columns,
        // each joined by ' * ' as a cross join. With axes [Entity, Account, Product], rows get
        // Entity * Product and columns get Account.
        for (int i = 0; i < rowColDims.size(); i++) {
            String dimNumber = rowColDims.get(i);

            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<String> members = queryInfo.get(dimNumber);
            // Each member is written as `short dimension number` -> `member number`. Budget period
            // members are reordered first so the period set comes out in calendar order.
            String dimHeadStr = "`" + dimension.getShortNumber() + "`";

            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                members = sortMembersByBp(members);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String member : members) {
                sb.append(dimHeadStr).append(" -> ").append("`").append(member).append("`").append(",");
            }
            // The trailing comma after the last member is overwritten with the closing brace,
            // which relies on the set having at least one member.
            sb.setCharAt(sb.length() - 1, '}');

            if (i % 2 == 0) {
                rowTubles.append(sb).append(" * ");
            } else {
                colTubles.append(sb).append(" * ");
            }
        }

        // Drops the final ' * ' (three characters) from each axis. Both axes are non-empty because
        // at least two axis dimensions exist, one at an even index and one at an odd index.
        rowTubles.setLength(rowTubles.length() - 3);
        colTubles.setLength(colTubles.length() - 3);

        if (CollectionUtils.isNotEmpty(whereDims)) {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {

                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                // Where dimensions carry one member each, so only the first from the set is used.
                // A promoted dimension never reaches here because it was removed from whereDims.
                String memberNumber = members.iterator().next();
                String memberMdxString = "`" + dimension.getShortNumber() + "` -> `" + memberNumber + "`";
                whereTubles.append(memberMdxString).append(",");
            }

            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }

        // The measure set is cross-joined onto the rows, giving: select <row sets> * {measures.va}
        // on rows,<column sets> on columns from <cube>, plus where (<slicer>) when any where
        // dimension remains.
        String sql = "select " + rowTubles + " * {measures.va} on rows," + colTubles
                + " on columns from " + mdxCubeName;

        if (whereTubles.length() > 0) {
            sql = sql + " where " + whereTubles;
        }

        return sql;
    }


    /**
     * Builds the same kind of query but places dimensions by the request's member relations.
     * Dimensions named in rowMemberRelDims go to rows, and those in colMemberRelDims go to columns
     * only when row relations are also given. The rest split by member count as in genMdxQuerySql,
     * with multi-member ones on columns. The measure set is joined onto the columns here instead
     * of the rows.
     */
    public static String genMemberRelMdxQuerySql(IModelCacheHelper modelCache,
                                                 String mdxCubeName,
                                                 AlgoCalcRequest request,
                                                 List<String> bizModelSelectDim) {

        List<String> rowDims = Lists.newArrayListWithExpectedSize(16);
        List<String> colDims = Lists.newArrayListWithExpectedSize(16);
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        Map<String, Set<String>> queryInfo = new HashMap<>();

        for (String dimNumber : bizModelSelectDim) {
            Set<String> members = memberInfo.get(dimNumber);
            List<String> rowMemberRelDims = request.getRowMemberRelDims();
            List<String> colMemberRelDims = request.getColMemberRelDims();
            // The relation lists are read per dimension inside the loop; a dimension named in both
            // lists ends up on rows because that test comes first.
            if (CollectionUtils.isNotEmpty(rowMemberRelDims) && rowMemberRelDims.contains(dimNumber)) {
                rowDims.add(dimNumber);
            } else if (CollectionUtils.isNotEmpty(rowMemberRelDims) && CollectionUtils.isNotEmpty(colMemberRelDims) && colMemberRelDims.contains(dimNumber)) {
                colDims.add(dimNumber);
            } else if (members == null || memberInfo.isEmpty() || members.size() == 1) {
                whereDims.add(dimNumber);
            } else {
                colDims.add(dimNumber);
            }
            if (members == null || memberInfo.isEmpty()) {
                queryInfo.put(dimNumber, Sets.newHashSet(modelCache.getDimension(dimNumber).getNoneNumber()));
            } else {
                queryInfo.put(dimNumber, members);
            }
        }

        // If no dimension lands on columns, where dimensions are moved there one at a time; with
        // none left to move, a KDBizException is thrown.
        while (colDims.size() == 0) {
            if (whereDims.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("计算维度错误，请检查。", "AlgoCalcUtils_0", "epm-eb-olap", new Object[0]));
            }
            //列上没有维度时，取第一个where维度放到列上
            String luckyDim = whereDims.remove(0);
            colDims.add(luckyDim);
        }

        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();
        // Sets are emitted in bizModelSelectDim order, so a dimension's position on its axis
        // follows the selection order. Where dimensions are skipped here and written into the
        // slicer afterwards.
        for (int i = 0; i < bizModelSelectDim.size(); i++) {
            String dimNumber = bizModelSelectDim.get(i);
            if (whereDims.contains(dimNumber)) {
                continue;
            } else {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Collection<String> members = queryInfo.get(dimNumber);
                String dimHeadStr = "`" + dimension.getShortNumber() + "`";

                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    members = sortMembersByBp(members);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                for (String member : members) {
                    sb.append(dimHeadStr).append(" -> ").append("`").append(member).append("`").append(",");
                }
                sb.setCharAt(sb.length() - 1, '}');

                if (rowDims.contains(dimNumber)) {
                    rowTubles.append(sb).append(" * ");
                } else if (colDims.contains(dimNumber)) {
                    colTubles.append(sb).append(" * ");
                }
            }
        }

        // The row string is trimmed unconditionally, so at least one selected dimension has to be
        // in rowMemberRelDims; with an empty row string, setLength(-3) throws.
        rowTubles.setLength(rowTubles.length() - 3);
        if (colTubles.length() > 3) {
            colTubles.setLength(colTubles.length() - 3);
        }

        if (CollectionUtils.isNotEmpty(whereDims)) {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                String memberNumber = members.iterator().next();
                String memberMdxString = "`" + dimension.getShortNumber() + "` -> `" + memberNumber + "`";
                whereTubles.append(memberMdxString).append(",");
            }
            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }
        String sql = "";

        // Two query shapes: when column sets are present the measure is cross-joined after them;
        // otherwise the measure set alone forms the columns.
        if (colTubles.length() > 3) {
            sql = "select " + rowTubles + " on rows," + colTubles
                    + " * {measures.va} on columns from " + mdxCubeName;
        } else {
            sql = "select " + rowTubles + " on rows, {measures.va} on columns from " + mdxCubeName;
        }

        if (whereTubles.length() > 0) {
            sql = sql + " where " + whereTubles;
        }

        return sql;
    }

    /**
     * 对预算期间成员集合排序
     * 排序方式：按年、季、月递增排序，年成员排在当年其他期间之后，BudgetPeriod及无法识别的成员排在最后
     */
    public static List<String> sortMembersByBp(Collection<String> members) {
        // Members are grouped by extractKey, so members with the same key (all unrecognized
        // members share Integer.MAX_VALUE) are all kept, next to each other.
        Map<Integer, List<String>> bgMap = Maps.newHashMapWithExpectedSize(members.size());
        for (String member : members) {
            bgMap.computeIfAbsent(extractKey(member), key -> new ArrayList<>()).add(member);
        }

        // Groups are emitted in ascending key order, and members sharing a key keep the order in
        // which the input collection yielded them. Example: {FY2024, FY2024.Q1, FY2024.M02,
        // FY2024.M01, BudgetPeriod} sorts to FY2024.M01, FY2024.M02, FY2024.Q1, FY2024,
        // BudgetPeriod.
        List<String> sortBp = bgMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toList());

        return sortBp;
    }

    /**
     * Maps a period number to a sort key of year * 100 plus a slot. Months of quarter q take slots
     * (q-1)*10 + 0..2, quarter q takes (q-1)*10 + 4, half-year h takes 20h - 5, and the bare year
     * takes 99. Numbers are read as FY, four year digits, one separator character, then the period
     * code; the character at index 6 is never read.
     */
    private static int extractKey(String element) {
        if (element.startsWith("BudgetPeriod")) {
            return Integer.MAX_VALUE;
        }
        if (element.startsWith("FY")) {
            // A number starting with FY must have digits at positions 2 to 5. Otherwise substring
            // or parseInt throws, rather than the number falling back to the last-place key.
            int year = Integer.parseInt(element.substring(2, 6));

            if (element.length() < 7) {
                return year * 100 + 99;
            }

            String type = element.substring(7);
            if (type.startsWith("M")) {
                int month = Integer.parseInt(type.substring(1));
                // Example: FY2024.M05 gives month 5, quarter index (5-1)/3 = 1 and position
                // (5-1)%3 = 1. The key is 202400 + 10 + 1 = 202411, between FY2024.M04 (202410)
                // and FY2024.M06 (202412).
                return year * 100 + ((month - 1) / 3) * 10 + ((month - 1) % 3);
            }
            if (type.startsWith("Q")) {
                int qu = Integer.parseInt(type.substring(1).replace("._inv", ""));
                // The ._inv suffix is stripped before parsing, so FY2024.Q2 and FY2024.Q2._inv
                // both give 202400 + 10 + 4 = 202414. This places the quarter right after its last
                // month (202412).
                return year * 100 + (qu - 1) * 10 + 4;
            }
            if (type.startsWith("HF")) {
                int hf = Integer.parseInt(type.substring(2).replace("._inv", ""));
                // Half-year h gets 20h - 5. HF1 gives 202415, after Q2 (202414) and before
                // FY2024.M07 (202420); HF2 gives 202435, after Q4 (202434) and before the bare
                // year (202499).
                return year * 100 + hf * 20 - 10 + 5;
            }

        }
        // FY numbers with any other period code, and numbers not starting with FY, sort last
        // together with the BudgetPeriod root.
        return Integer.MAX_VALUE;
    }

    /**
     * 原始期间、同层级最小与最大期间之间的期间、前N期间、后M期间
     *
     * @param originBpSet    原始取数维度的预算期间成员集合，按层级分组计算
     * @param min            负数 表示 前N期间
     * @param max            正数 表示 后M期间
     * @param bpOffsetMemMap 成员偏移缓存，key：成员!偏移值，value：偏移成员，无偏移成员时为空串
     */
    public static Set<String> calcBp(IModelCacheHelper modelCache,
                                     Set<String> originBpSet,
                                     Integer min,
                                     Integer max,
                                     Map<String, String> bpOffsetMemMap) {
        // The result always contains the original set. Every member passed in must exist in the
        // budget period dimension, since its level is read without a null check. min and max must
        // be non-null because they are unboxed.
        Set<String> calcBp = new HashSet<>(originBpSet);

        Map<Integer, List<String>> bpMemberForLevel = new HashMap<>(16);

        // Members are grouped by level so that filling between a smallest and a largest member
        // stays within one level, for example months with months and quarters with quarters.
        for (String bpNumber : originBpSet) {
            Member bpMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bpNumber);
            int level = bpMember.getLevel();
            List<String> bpMembers = bpMemberForLevel.computeIfAbsent(level, v -> new ArrayList<>(16));
            bpMembers.add(bpNumber);
        }

        Set<String> fillSet = Sets.newHashSet();

        for (Map.Entry<Integer, List<String>> entry : bpMemberForLevel.entrySet()) {
            List<String> leafBpMembers = entry.getValue();
            // The smallest and largest members are chosen by string comparison, so the range
            // matches time order only when member numbers at one level sort lexically in time
            // order. Every member the cache reports between them is added.
            String minLeafBpNumber = leafBpMembers.stream().min(String::compareTo).get();
            String maxLeafBpNumber = leafBpMembers.stream().max(String::compareTo).get();
            fillSet.addAll(
                    modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, maxLeafBpNumber, true)
                            .stream().
                            map(BaseCache::getNumber)
                            .collect(Collectors.toList())
            );

            // Example: level members {FY2024.M03, FY2024.M05} with min -2 and max 1 add the
            // members between M03 and M05, the members at offsets -2 and -1 from M03, and the
            // member at offset +1 from M05. A zero or positive min, or a zero or negative max,
            // adds no offsets on that side.
            if (min < 0) {
                for (int i = min; i < 0; i++) {
                    addOffsetMember(modelCache, bpOffsetMemMap, fillSet, minLeafBpNumber, i);
                }
            }

            if (max > 0) {
                for (int i = 1; i <= max; i++) {
                    addOffsetMember(modelCache, bpOffsetMemMap, fillSet, maxLeafBpNumber, i);
                }
            }
        }

        calcBp.addAll(fillSet);
        return calcBp;
    }

    /**
     * Resolves one offset member into fillSet. A null bpOffsetMemMap disables caching, and
     * modelCache is queried on every call.
     */
    private static void addOffsetMember(IModelCacheHelper modelCache, Map<String, String> bpOffsetMemMap, Set<String> fillSet, String bpMemNumber, int offset) {
        if (bpOffsetMemMap == null) {
            Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemNumber, offset);

            if (memberOffset != null) {
                fillSet.add(memberOffset.getNumber());
            } else {
                //没有偏移成员时保留原成员
                fillSet.add(bpMemNumber);
            }
        } else {
            // The cache key is the member number, '!', then the offset, for example FY2024.M03!-2.
            // An empty-string entry records a lookup that found nothing, which is different from a
            // key never looked up (null), so the failed lookup is not repeated.
            String cacheKey = bpMemNumber + '!' + offset;
            String result = bpOffsetMemMap.get(cacheKey);
            if (result == null) {
                Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemNumber, offset);
                if (memberOffset != null) {
                    bpOffsetMemMap.put(cacheKey, memberOffset.getNumber());
                    fillSet.add(memberOffset.getNumber());
                } else {
                    bpOffsetMemMap.put(cacheKey, "");
                    //没有偏移成员时保留原成员
                    fillSet.add(bpMemNumber);
                }
            } else if ("".equals(result)) {
                fillSet.add(bpMemNumber);
            } else {
                fillSet.add(result);
            }
        }
    }


    /**
     * 年份偏移
     *
     * @param originBpSet         原始取数维度的预算期间集合
     * @param offset              负数 表示 前N年
     *                            正数 表示 后M年
     * @param hasOriginBpSet      结果是否包含原始期间
     * @param bpMemberYearMap     预算期间成员 - 预算期间所属年份成员
     */
    public static Set<String> calcBpByYearOffsetVar(IModelCacheHelper modelCache,
                                                    Set<String> originBpSet,
                                                    Integer offset,
                                                    String definePeriod,
                                                    boolean hasOriginBpSet,
                                                    Map<String, String> bpMemberYearMap) {
        // With hasOriginBpSet false, the result holds only the year-offset members.
        Set<String> calcBp;
        if (hasOriginBpSet) {
            calcBp = new HashSet<>(originBpSet);
        } else {
            calcBp = new HashSet<>(16);
        }
        // Delegates to the year-offset path of getNewBpMemSetByOffset without child expansion. The
        // fresh empty map only satisfies that method's non-null check for the descendant cache,
        // which is not read when needChildren is false. An empty originBpSet or a null
        // bpMemberYearMap makes the callee throw KDBizException.
        calcBp.addAll(getNewBpMemSetByOffset(
                modelCache,
                true,
                offset,
                definePeriod,
                originBpSet,
                bpMemberYearMap,
                false,
                false,
                Maps.newHashMapWithExpectedSize(0),
                null));
        return calcBp;
    }


    /**
     * 按偏移值计算预算期间成员，无偏移成员的忽略
     *
     * @param cellMembers 原始维度的预算期间成员集合
     */
    public static Set<String> calcBp(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
        // Unlike the range variant, members with no member at the offset are dropped instead of
        // kept, so the result may be smaller than the input or empty.
        Set<String> realMembers = Sets.newHashSet();
        for (final String member : cellMembers) {
            Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
            if (offsetMember != null) {
                realMembers.add(offsetMember.getNumber());
            }
        }
        return realMembers;
    }

    /**
     * If every rule shares one main dimension id, that dimension's number is returned. Mixed main
     * dimensions, and an empty rule list, fall back to Account.
     */
    public static String genCalcDimNumber(IModelCacheHelper modelCache, List<RuleDto> rules) {
        Set<Long> dimSet = rules.stream().map(RuleDto::getMainDimensionId).collect(Collectors.toSet());
        if (dimSet.size() == 1) {
            return modelCache.getDimension(dimSet.iterator().next()).getNumber();
        } else {
            return SysDimensionEnum.Account.getNumber();
        }
    }

    /**
     * fix成员是否包含非末级
     *
     * @param fixMembers 依赖维度成员（fix维度）
     * @param viewMap    视图
     */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers,
                                              Set<String> datasetContainsDim,
                                              Map<String, Long> viewMap,
                                              IModelCacheHelper modelCache) {

        // A null view map becomes an empty one, so members are then looked up with a null view id.
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }

        for (FixMember fixMember : fixMembers) {
            String dimNumber = fixMember.getDimNumber(); // 维度
            if (!datasetContainsDim.contains(dimNumber)) {
                continue;
            }

            // Fix members of dimensions outside the dataset, and members the cache cannot find,
            // are ignored. The first non-leaf member found ends the scan with true.
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), fixMember.getMemberNumber());
            if (member != null && !member.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cell's member numbers are placed in the order the BGCell member map iterates them, and
     * the raw value is wrapped with KDValue.
     */
    public static IKDCell toKDCell(BGCell bgCell) {
        String[] meta = bgCell.getMemberMap().values().toArray(new String[0]);
        IKDValue value = KDValue.valueOf(bgCell.getValue());
        IKDCell cell = KDCell.of(meta);
        cell.setValue(value);
        return cell;
    }

    /**
     * Each cell is converted with its own view map from kdCellViewMap. kdCellViewMap itself must
     * be non-null, and a cell with no entry is converted using raw member numbers. The dimension
     * list is fetched once for the business model and shared by all conversions.
     */
    public static List<BGCell> toBGCell(List<IKDCell> kdCells, IModelCacheHelper modelCache, Long bizModelId,
                                        Map<IKDCell, Map<String, Long>> kdCellViewMap) {
        List<BGCell> cells = new ArrayList<>(kdCells.size());
        List<Dimension> dimensions = modelCache.getDimensionList(bizModelId);
        for (IKDCell kdCell : kdCells) {
            BGCell cell = toBGCell(kdCell, modelCache, dimensions, kdCellViewMap.get(kdCell));
            cells.add(cell);
        }
        return cells;
    }

    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions) {
        return toBGCell(kdCell, modelCache, dimensions, null);
    }

    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions,
                                  Map<String, Long> dimViewMap) {
        // Position i of the cell's member numbers is paired with dimension i, so the cell meta
        // must follow the order of the dimension list.
        String[] number = kdCell.getMeta().getNumber();
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (int i = 0; i < dimensions.size(); i++) {
            String dimNumber = dimensions.get(i).getNumber();
            // With a view map, each number is resolved through that dimension's view and the
            // cached member's number is stored; a dimension whose member is not found is left out
            // of the map. Without a view map, the raw number is stored for every dimension.
            if (dimViewMap != null) {
                Long viewId = dimViewMap.get(dimNumber);
                Member member = modelCache.getMember(dimNumber, viewId, number[i]);
                if (member != null) {
                    memberMap.put(dimNumber, member.getNumber());
                }
            } else {
                memberMap.put(dimNumber, number[i]);
            }
        }
        return new BGCell(memberMap, kdCell.getValue().getValue());
    }

    /**
     * 按查询范围过滤规则，保留左侧各维度成员与查询范围都有交集的规则
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope,
                                                  List<RuleDto> rules,
                                                  LeafFeature leafFeature) {
        // A rule is kept only if each dimension on its left side shares at least one member with
        // the query scope. Example: left side {Account:{A1}, Entity:{E1,E2}} and scope
        // {Account:{A1,A3}, Entity:{E2}} keeps the rule, while a scope with no Entity entry drops
        // it. A rule with no left-side dimensions is always kept.
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            // Leaf-feature filtering applies only when a feature is requested. Rules marked ALL,
            // or any rule when leafFeature is null, go straight to the scope test; otherwise
            // isEquals must match.
            LeafFeature newLeafFeature = rule.getNewLeafFeature();
            //不同规则类型不计算
            if (newLeafFeature != LeafFeature.ALL && leafFeature != null && !leafFeature.isEquals(newLeafFeature)) {
                continue;
            }
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                // A dimension missing from the scope leaves the intersection empty, which rejects
                // the rule and stops checking its other dimensions.
                if (queryMembers != null) {
                    intersection = leftMembers.stream().filter(queryMembers::contains).collect(Collectors.toSet());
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

    /**
     * 取出New中值与Old不同的单元格
     *
     * @param oldCells      原单元格列表
     * @param newCells      计算后的单元格列表，键相同时取更新时间较晚的
     * @param dimensionList Cube 维度
     * @return 有变化的新单元格
     */
    public static LinkedList<BGCell> getOnlyNewChangeCell(List<BGCell> oldCells, List<BGCell> newCells,
                                                          List<Dimension> dimensionList, boolean saveZero) {
        // Cells are keyed by getKey2 over the cube dimensions. Among old cells with the same key
        // the first one wins; among new cells the one with the larger update time wins, and on
        // equal times the later one in the list wins.
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(
                Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(
                Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1.getUpdateTime() > v2.getUpdateTime() ? v1 : v2));

        LinkedList<BGCell> changeCells = Lists.newLinkedList();

        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet()) {
            // Each matched old cell is removed from oldCellMap, and cells present only in the old
            // list are not returned by this method. A zero new value against a missing old value
            // counts as a change only when saveZero is true.
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            // Example: old 5 and new null is a change, and because the new value is null, the old
            // value 5 is recorded on the new cell. Old null and new 0 is a change only with
            // saveZero. A new 0 is not treated as empty here because zeroIsNull is false.
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            Object newValue = newCell.getValue();

            //new != old
            if (!equalsMetricValue(oldValue, newValue, false, saveZero)) {
                changeCells.add(newCell);
                //新值为空时记录旧值
                if (equalsMetricValue(newValue, null, false, saveZero)) {
                    newCell.setOldValue(oldValue);
                }
            }
        }
        return changeCells;
    }

    /**
     * 对比新旧单元格，返回值有变化的新单元格；只在Old中存在的单元格置空后一并返回
     *
     * @param oldCells      原单元格列表
     * @param newCells      计算后的单元格列表
     * @param dimensionList Cube 维度
     * @return 有变化的单元格
     */
    public static List<BGCell> getChangeCell(List<BGCell> oldCells, List<BGCell> newCells, List<Dimension> dimensionList) {
        // Old cells with duplicate keys keep the first. New cells are not de-duplicated: when two
        // new cells share a key, only the first is compared with the old cell, and the second is
        // compared against null.
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(
                Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));

        List<BGCell> changeCells = Lists.newArrayListWithExpectedSize(oldCells.size() / 2);

        for (BGCell newCell : newCells) {
            String cellKey = newCell.getKey2(dimensionList);
            // Removing the matched old cell is what leaves oldCellMap holding only cells that have
            // no new counterpart.
            BGCell oldCell = oldCellMap.remove(cellKey);
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            // Zero counts as empty here. Old 0 with new null is no change, and when a change has a
            // new value of 0 or null, the old value is recorded on the new cell.
            Object newValue = newCell.getValue();

            //new != old
            if (!equalsMetricValue(oldValue, newValue, true, false)) {
                changeCells.add(newCell);
                //新值为空时记录旧值
                if (equalsMetricValue(newValue, null, true, false)) {
                    newCell.setOldValue(oldValue);
                }
            }
        }
        //只在Old中存在的单元格置空
        if (MapUtils.isNotEmpty(oldCellMap)) {
            // Old-only cells are changed in place: their value moves to the old value and the
            // value becomes null, so they are returned as clearings. The passed-in old BGCell
            // objects are modified.
            oldCellMap.values().forEach(cell -> {
                cell.setOldValue(cell.getValue());
                cell.setValue(null);
                changeCells.add(cell);
            });
        }
        return changeCells;
    }


    /**
     * 以Old单元格的键为准，数据库中存在的取数据库单元格，否则保留Old单元格
     */
    public static LinkedList<BGCell> getTrustCell(List<BGCell> oldCells, List<BGCell> dbCells, List<Dimension> dimensionList) {
        // The result has one cell per distinct old key, in hash-map iteration order rather than
        // input order. A key present in the database list yields the first database cell for it;
        // otherwise the old cell is used.
        Map<String, BGCell> dbCellMap = dbCells.stream().collect(
                Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(
                Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        LinkedList<BGCell> updateCells = Lists.newLinkedList();

        for (Map.Entry<String, BGCell> entry : oldCellMap.entrySet()) {
            String key = entry.getKey();
            BGCell oldCell = entry.getValue();
            BGCell dbCell = dbCellMap.get(key);
            if (dbCellMap.containsKey(key)) {
                updateCells.add(dbCell);
            } else {
                updateCells.add(oldCell);
            }
        }
        return updateCells;
    }

    /**
     * Decides whether two metric values count as equal. Two nulls are equal, numbers are compared
     * by numeric value (so 1.0 equals 1.00), and other non-null pairs use Objects.equals. When one
     * side is missing, zero may count as empty: a missing old value equals a new 0 unless saveZero
     * is set, and a missing new value equals an old 0 only when zeroIsNull is set.
     */
    public static boolean equalsMetricValue(Object oldValue, Object newValue, boolean zeroIsNull, boolean saveZero) {
        if (oldValue == null && newValue == null) {
            return true;
        }
        if (oldValue == null) {
            //保存时，新老值一个有一个没有，有的数值是0且需要保存时不相等
            if (newValue instanceof Number) {
                // A missing old value against a non-numeric new value, such as null against a text
                // value, is always a change.
                boolean isZero = MathUtils.isZero(transToBigDecimal(newValue));
                //需要保存时可以返回false；不需要保存时说明相等
                if (saveZero && isZero) {
                    return false;
                } else {
                    //老值null，新值0，不保存就相等；不为0有变化
                    return isZero;
                }
            } else {
                return false;
            }
        } else if (newValue == null) {
            // The check is not symmetric: saveZero only matters when the old side is null, and
            // zeroIsNull only when the new side is null. Example: (null, 0, false, false) is
            // equal, but (0, null, false, false) is not.
            if (zeroIsNull && oldValue instanceof Number) {
                return MathUtils.isZero(transToBigDecimal(oldValue));
            } else {
                return false;
            }
        } else {
            // A Number paired with a non-Number, such as an Integer and a String, falls to
            // Objects.equals and is unequal.
            if (oldValue instanceof Number && newValue instanceof Number) {
                BigDecimal oldDecimal = transToBigDecimal(oldValue);
                BigDecimal newDecimal = transToBigDecimal(newValue);
                return oldDecimal.compareTo(newDecimal) == 0;
            } else {
                return Objects.equals(oldValue, newValue);
            }
        }
    }

    /**
     * Non-BigDecimal values are parsed from their toString text, so a Double 0.1 becomes exactly
     * 0.1 rather than its binary expansion. Values with more than 15 decimals are rounded half-up
     * to 15, so 0.1234567890123456 becomes 0.123456789012346, and numbers differing only past the
     * 15th decimal compare as equal.
     */
    private static BigDecimal transToBigDecimal(Object value) {
        BigDecimal result;
        if (value instanceof BigDecimal) {
            result = (BigDecimal) value;
        } else {
            result = new BigDecimal(value.toString());
        }
        if(result.scale() > 15){
            result = result.setScale(15, RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * A request that has some dimension with no readable member comes back null and is dropped.
     * Kept requests are the same objects, with their member info replaced.
     */
    public static List<QueryRequest> filterPermRead(List<QueryRequest> requests, IModelCacheHelper modelCache) {
        List<QueryRequest> reqs = new ArrayList<>(requests.size());
        for (QueryRequest request : requests) {
            QueryRequest req = filterPermRead(request, modelCache);
            if (req != null) {
                reqs.add(req);
            }
        }
        return reqs;
    }

    /**
     * Wraps the calculation request's model, dataset, view map and member info in a QueryRequest
     * to reuse the read filter, then copies the filtered member info back into the original
     * request. Returns null when some dimension keeps no readable member.
     */
    public static AlgoCalcRequest filterPermRead(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        QueryRequest req = new QueryRequest(request.getModelId(),
                request.getDatasetId(),
                request.getViewMap(),
                request.getMemberInfo(),
                null);
        QueryRequest filterRequest = filterPermRead(req, modelCache);
        if (filterRequest == null) {
            return null;
        }
        request.setMemberInfo(filterRequest.getMemberInfo());
        return request;
    }

    /**
     * 根据读权限过滤数据
     */
    public static List<BGCell> filterPermRead(List<BGCell> cells, long datasetId, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // Keeps the cells whose members pass the read permission check for the dataset. The same
        // list is returned unchanged when the dataset has no permission dimension groups or the
        // user holds full permission.
        Long modelId = modelCache.getModelobj().getId();
        List<PermDimGroup> permDimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
        if (CollectionUtils.isEmpty(permDimGroups)) {
            return cells;
        }
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        //拥有全部权限时无需过滤
        if (readPermChecker.hasAllPerm()) {
            return cells;
        }
        readPermChecker.setFixDimGroup(true);
        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(cells.size());
        for (BGCell cell : cells) {
            Map<String, PermMemberItem> memberGroup = Maps.newHashMap();
            cell.getMemberMap().forEach((dim, mem) -> {
                // The view id defaults to 0 for dimensions absent from the view map. The check is
                // then made on the members that could be resolved, one item per dimension.
                Long viewId = 0L;
                if (viewMap != null && viewMap.containsKey(dim)) {
                    viewId = viewMap.get(dim);
                }
                //找不到成员的维度不参与权限检查
                Member member = modelCache.getMember(dim, viewId, mem);
                if (member != null) {
                    PermMemberItem mi = new PermMemberItem(true, member);
                    memberGroup.put(dim, mi);
                }
            });
            if (readPermChecker.checkPerm(memberGroup)) {
                permDatas.add(cell);
            }
        }
        return permDatas;
    }

    public static ArrayList<Object[]> filterPermRead(ArrayList<Object[]> objects, List<String> dims, long datasetId,
                                                     Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // Rows are Object arrays whose member numbers start at index 1, one per entry in dims and
        // in that order; index 0 is not a member. The early returns hand back the input list
        // unchanged.
        if (objects.isEmpty()) {
            return objects;
        }
        Long modelId = modelCache.getModelobj().getId();
        List<PermDimGroup> permDimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
        if (CollectionUtils.isEmpty(permDimGroups)) {
            return objects;
        }
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        //拥有全部权限时无需过滤
        if (readPermChecker.hasAllPerm()) {
            return objects;
        }
        readPermChecker.setFixDimGroup(true);
        Map<String, PermMemberItem> memberGroup = Maps.newHashMapWithExpectedSize(dims.size());
        ArrayList<Object[]> permDatas = Lists.newArrayListWithExpectedSize(objects.size());
        int rowCount = objects.size();
        for (int i = 0; i < rowCount; i++) {
            Object[] cell = objects.get(i);
            // Each input row slot is nulled as soon as it is read, and the input list is cleared
            // and trimmed at the end. After filtering, the input list is left empty and only the
            // returned list holds the kept rows.
            objects.set(i, null);
            // memberGroup is reused across rows but cleared for each one, so no member from a
            // previous row takes part in the next check.
            memberGroup.clear();
            int index = 1;//维度成员从第1列开始
            for (String dimNumber : dims) {
                Long viewId = MapUtils.getLong(viewMap, dimNumber, 0L);
                Member member = modelCache.getMember(dimNumber, viewId, (String) cell[index]);
                if (member != null) {
                    memberGroup.put(dimNumber, new PermMemberItem(true, member));
                }
                index++;
            }
            if (readPermChecker.checkPerm(memberGroup)) {
                permDatas.add(cell);
            }
        }
        objects.clear();
        objects.trimToSize();
        return permDatas;
    }

    /**
     * 当指定查询依赖数据时：
     * 读权限检查逻辑：
     * 1.每行都是独立的检查，有读权限的行保留；
     * 2.安全组条件是多个包含的维度，每个都是额外的条件；
     * 3.如果指定查询依赖数据，需要将过滤列每一列都独立检查，有读权限的列成员替换到每一个基础行上参与检查；
     * 3和2是同时成立的；
     */
    public static List<String[]> filterPermRead(
            @NotNull final List<String> floatDims,
            @NotNull final List<String[]> floatMembers,
            final List<String> filterDims,
            final List<String[]> filterMembers,
            @NotNull final Map<String, String> fixMembers,
            @NotNull final List<String> dims,
            long datasetId,
            final Map<String, Long> viewMap,
            @NotNull final IModelCacheHelper modelCache) {

        // Filters floating rows by read permission, combining each row's floating members with the
        // fixed members and, when filter dimensions are given, with each filter column. Only
        // dimensions that appear in some permission group are checked; the rest count as
        // permitted. An empty floatMembers list, no permission groups, or full permission returns
        // floatMembers as given.
        if (CollectionUtils.isEmpty(floatMembers)) {
            return floatMembers;
        }
        Long modelId = modelCache.getModelobj().getId();
        List<PermDimGroup> permDimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
        if (CollectionUtils.isEmpty(permDimGroups)) {
            return floatMembers;
        }
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        //拥有全部权限时无需过滤
        if (readPermChecker.hasAllPerm()) {
            return floatMembers;
        }
        readPermChecker.setFixDimGroup(true);
        //检查维度
        Set<String> allGroupCheckDims = Sets.newHashSetWithExpectedSize(16);
        // allGroupCheckDims is the union of dimensions named by all permission groups. The flags
        // below record whether the floating, fixed and filter dimensions touch that union.
        permDimGroups.forEach(permDimGroup -> allGroupCheckDims.addAll(permDimGroup.getDimNums()));
        Set<String> fixDimSet = new HashSet<>(fixMembers.keySet());

        Map<String, PermMemberItem> memberGroup = Maps.newHashMapWithExpectedSize(dims.size());
        Map<String, PermMemberItem> fixMemberGroup = Maps.newHashMapWithExpectedSize(dims.size());
        Map<String, PermMemberItem> colMemberGroup = Maps.newHashMapWithExpectedSize(dims.size());
        List<String[]> permDatas = Lists.newArrayListWithExpectedSize(floatDims.size());
        boolean hasFloat = !Collections.disjoint(floatDims, allGroupCheckDims);
        boolean hasFix = !Collections.disjoint(fixDimSet, allGroupCheckDims);
        boolean hasAllFix = fixDimSet.containsAll(allGroupCheckDims);//权限维度是否全部为固定维度
        boolean hasFilter = filterDims != null && filterMembers != null && !Collections.disjoint(filterDims, allGroupCheckDims);
        for (Map.Entry<String, String> entry : fixMembers.entrySet()) {
            if (allGroupCheckDims.contains(entry.getKey())) {
                Long viewId = MapUtils.getLong(viewMap, entry.getKey(), 0L);
                Member member = modelCache.getMember(entry.getKey(), viewId, entry.getValue());
                if (member != null) {
                    fixMemberGroup.put(entry.getKey(), new PermMemberItem(true, member));
                }
            }
        }
        if (hasAllFix) {
            //权限维度都已固定，只需检查固定成员
            if (readPermChecker.checkPerm(fixMemberGroup)) {
                return floatMembers;
            } else {
                return new ArrayList<>();
            }
        }
        //是否需要继续将固定元素写入检查
        boolean pushFix = true;
        if (hasFloat) {
            // memberGroup is shared across rows and never cleared. Each row overwrites its checked
            // floating dimensions and removes those whose member is not found. The fixed members,
            // added once on the first row, stay in the map for later rows unless a floating
            // dimension overwrites them.
            for (String[] floatMember : floatMembers) {
                int index = 0;
                for (String dimNumber : floatDims) {
                    //权限组未包含的维度可认作有权限
                    if (allGroupCheckDims.contains(dimNumber)) {
                        Long viewId = MapUtils.getLong(viewMap, dimNumber, 0L);
                        Member member = modelCache.getMember(dimNumber, viewId, floatMember[index]);
                        if (member != null) {
                            memberGroup.put(dimNumber, new PermMemberItem(true, member));
                        } else {
                            memberGroup.remove(dimNumber);
                        }
                    }
                    index++;
                }
                //将固定元素替换到行元素上
                if (pushFix && hasFix) {
                    memberGroup.putAll(fixMemberGroup);
                    //关闭替换
                    pushFix = false;
                }
                // With filter columns, the row is kept as soon as one filter column passes
                // together with the row's members. colMemberGroup is reloaded from memberGroup
                // before each column, and filter dimensions with a found member overwrite the
                // row's values.
                if (hasFilter) {
                    //只要有一个过滤列有权限就显示这行数据
                    for (String[] filterMember : filterMembers) {
                        int filterIndex = 0;
                        colMemberGroup.putAll(memberGroup);//先拷贝行依赖
                        for (String dimNumber : filterDims) {
                            if (allGroupCheckDims.contains(dimNumber)) {
                                Long viewId = MapUtils.getLong(viewMap, dimNumber, 0L);
                                Member member = modelCache.getMember(dimNumber, viewId, filterMember[filterIndex]);
                                if (member != null) {
                                    //colMemberGroup有则覆盖
                                    colMemberGroup.put(dimNumber, new PermMemberItem(true, member));
                                }
                            }
                            filterIndex++;
                        }
                        //过滤列存在一个有权限
                        if (readPermChecker.checkPerm(colMemberGroup)) {
                            permDatas.add(floatMember);
                            //只要有一个过滤列有权限就显示这行数据
                            break;
                        }
                    }
                } else {
                    //行成员（含固定成员）有权限则保留
                    if (readPermChecker.checkPerm(memberGroup)) {
                        permDatas.add(floatMember);
                    }
                }
            }
        } else {
            //只有过滤列参与检查
            if (hasFilter) {
                // When no floating dimension is checked, the filter columns alone decide, with the
                // fixed members added on the first column. One passing column keeps every row, and
                // no passing column keeps none. If no filter dimension is checked either, the
                // returned list is empty.
                for (String[] filterMember : filterMembers) {
                    int filterIndex = 0;
                    for (String dimNumber : filterDims) {
                        if (allGroupCheckDims.contains(dimNumber)) {
                            Long viewId = MapUtils.getLong(viewMap, dimNumber, 0L);
                            Member member = modelCache.getMember(dimNumber, viewId, filterMember[filterIndex]);
                            if (member != null) {
                                //colMemberGroup有则覆盖
                                colMemberGroup.put(dimNumber, new PermMemberItem(true, member));
                            }
                        }
                        filterIndex++;
                    }
                    //将固定元素替换到列元素上
                    if (pushFix && hasFix) {
                        colMemberGroup.putAll(fixMemberGroup);
                        //关闭替换
                        pushFix = false;
                    }
                    //过滤列存在一个有权限
                    if (readPermChecker.checkPerm(colMemberGroup)) {
                        //只要有一个过滤列有权限就保留全部行
                        permDatas.addAll(floatMembers);
                        break;
                    }
                }
            }
        }
        return permDatas;
    }

    /**
     * Narrows each dimension's members to those the current user may read. A null permission set
     * means the dimension is not controlled, and its members stay as given. If any controlled
     * dimension keeps no member, the method logs it and returns null without changing the request;
     * otherwise the member info is replaced and the same request is returned. Example: Entity {E1,
     * E2} with readable {E2, E3} becomes {E2}.
     */
    public static QueryRequest filterPermRead(QueryRequest request, IModelCacheHelper modelCache) {
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        for (String dimNumber : request.getMemberInfo().keySet()) {
            // The business model id depends only on the dataset, so it is the same for every
            // dimension in this loop. The view id defaults to 0 when the request has no view for
            // the dimension.
            Long bizCtrlRangeId = modelCache.getBusModelByDataSet(request.getDatasetId());
            Long viewId = 0L;
            if (request.getViewMap() != null && request.getViewMap().containsKey(dimNumber)) {
                viewId = request.getViewMap().get(dimNumber);
            }
            //只允许取有读权限的成员
            Set<String> permMemberNumbers = EpmThreadLocalUtils.getPermMembNumbers(dimNumber,
                    request.getModelId(),
                    bizCtrlRangeId,
                    viewId,
                    DimMembPermType.READ,
                    true);
            permissionMap.put(dimNumber, permMemberNumbers);
        }
        Map<String, Set<String>> newQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memberNumbers = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // null 代表没有权限控制，所有成员查看
            if (permMembNumbers == null) {
                newQueryInfo.put(dimNumber, memberNumbers);
                continue;
            }
            Set<String> hasPermSet = memberNumbers.stream().filter(permMembNumbers::contains).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(hasPermSet)) {
                log.info("当前用户没有(" + dimNumber + ")维度的成员读取权限");
                return null;
            }
            newQueryInfo.put(dimNumber, hasPermSet);
        }
        request.setMemberInfo(newQueryInfo);
        return request;
    }

    /**
     * Drops save cells the user may not write, using the thread-local write checker for the model
     * and dataset. Members are identified by id here, and dimensions whose member cannot be found
     * are left out of the check. With full permission the request is returned untouched; otherwise
     * its data list is replaced by the permitted cells.
     */
    public static SaveRequest filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        DimMemberPermChecker writePermChecker = EpmThreadLocalUtils.getWritePermChecker(modelId, request.getDatasetId());
        if (writePermChecker.hasAllPerm()) {
            return request;
        }
        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(request.getDatas().size());
        for (BGCell data : request.getDatas()) {
            Map<String, MemberItem> memberGroup = Maps.newHashMap();
            data.getMemberMap().forEach((dim, mem) -> {
                Long viewId = 0L;
                if (request.getViewMap() != null && request.getViewMap().containsKey(dim)) {
                    viewId = request.getViewMap().get(dim);
                }
                Member member = modelCache.getMember(dim, viewId, mem);
                if (member != null) {
                    //找不到成员的维度不参与权限检查
                    MemberItem mi = new MemberItem(true, member.getId());
                    memberGroup.put(dim, mi);
                }
            });
            if (writePermChecker.check(memberGroup)) {
                permDatas.add(data);
            }
        }
        request.setDatas(permDatas);
        return request;
    }

    public static String getCubeNumber(Long bizModelId) {
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(bizModelId);
        return getCubeNumber(dataSet);
    }

    /**
     * The cube number joins CUBE, the dataset number and the dataset id with no separator; for
     * example, number DS01 and id 42 give CUBEDS0142.
     */
    public static String getCubeNumber(Dataset dataSet) {
        return "CUBE" + dataSet.getNumber() + dataSet.getId();
    }

    /**
     * @param yearOffsetVar          是否年份偏移
     * @param periodOffset           周期偏移值（年、期间）
     * @param definePeriod           年份偏移时的定制期间
     * @param bpSet                  原始期间成员集合
     * @param bpMemberYearMap        期间成员所属年份map
     * @param dimAllMemberMap        非末级期间成员的所有下级成员缓存
     * @param viewId                 视图id
     */
    public static Set<String> getNewBpMemSetByOffset(IModelCacheHelper modelCache, boolean yearOffsetVar, Integer periodOffset, String definePeriod, Set<String> bpSet, Map<String, String> bpMemberYearMap,
                                                     boolean needChildren, boolean metHasAgg, Map<String, Set<String>> dimAllMemberMap, Long viewId) {
        // A null or empty period set, or a null descendant cache, is rejected with KDBizException
        // before any lookup.
        if (bpSet == null || bpSet.isEmpty() || dimAllMemberMap == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Set<String> bpNewSet = Sets.newHashSetWithExpectedSize(bpSet.size());
        // On the year-offset path, each period is first mapped to its year through bpMemberYearMap
        // and duplicate years collapse. Each distinct year is then shifted by periodOffset, with
        // definePeriod passed along. Periods without a year entry contribute nothing, so two
        // months of one year lead to a single lookup.
        if (yearOffsetVar) {
            Set<String> bpYearSet = getBpYearSet(bpSet, bpMemberYearMap);
            for (String bpYear : bpYearSet) {
                Member bpMember = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, bpYear, periodOffset, definePeriod);
                if (bpMember != null) {
                    //解析层级和聚合后的成员全部列出
                    if (needChildren && metHasAgg && !bpMember.isLeaf()) {
                        //获取所有子孙级成员,区分视图 key：维度_视图_成员
                        String key = bpDimNumber + "_" + viewId + "_" + bpMember.getNumber();
                        // When the result is non-leaf and both needChildren and metHasAgg are set,
                        // its ALL-range members are cached under dimension number_view id_member
                        // number. Each view is therefore cached separately, and later calls
                        // sharing the map reuse the entry. The direct children are added as well.
                        Set<String> allMember = dimAllMemberMap.computeIfAbsent(key,
                                v -> modelCache.getMember(bpDimNumber, viewId, bpMember.getNumber(), RangeEnum.ALL.getIndex()).stream()
                                        .map(BaseCache::getNumber)
                                        .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
                        bpNewSet.addAll(allMember);
                        //加入直接子级成员
                        bpMember.getChildren().forEach(child -> {
                            bpNewSet.add(child.getNumber());
                        });
                    } else {
                        bpNewSet.add(bpMember.getNumber());
                    }
                }


            }
        } else {
            // On the plain offset path, each period is shifted by periodOffset within the budget
            // period dimension, and periods with no member at that offset are skipped. viewId,
            // definePeriod and the cache are not consulted here.
            for (String bp : bpSet) {
                Member bpMember = modelCache.getMemberOffset(bpDimNumber, bp, periodOffset);
                if (bpMember != null) {
                    bpNewSet.add(bpMember.getNumber());
                }
            }
        }
        return bpNewSet;
    }


    /**
     * 获取预算期间成员所属年份
     *
     * @param bpMemberYearMap 预算期间成员 - 预算期间所属年份成员
     */
    public static Set<String> getBpYearSet(Set<String> bpMemSet, Map<String, String> bpMemberYearMap) {
        // Collects the distinct year members of the given periods. Periods mapped to null or to an
        // empty string are skipped, so the result can be smaller than the input or empty.
        if (bpMemSet == null || bpMemberYearMap == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        Set<String> bpYearMemSet = new HashSet<>(bpMemSet.size());
        for (String bpMem : bpMemSet) {
            String yearMem = bpMemberYearMap.get(bpMem);
            //yearMem可能为null
            if (StringUtils.isNotEmpty(yearMem)) {
                bpYearMemSet.add(yearMem);
            }
        }
        return bpYearMemSet;
    }

    /**
     * 始终返回空集合
     */
    public static Set<String> getActNoLargeDims(RuleDto ruleDto) {
        return Collections.emptySet();
    }

    /**
     * 获取规则项涉及的非主维度
     */
    public static Map<String, Set<String>> getRightItemHasMemMap(RuleDto ruleDto) {
        // A null rule yields an immutable empty map; for a non-null rule, the returned map is a
        // mutable HashMap.
        Map<String, Set<String>> emptyMap = Collections.emptyMap();
        if (ruleDto == null) {
            return emptyMap;
        }
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        Long mainDimensionId = ruleDto.getMainDimensionId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleDto.getModelId());
        Dimension mainDimension = modelCacheHelper.getDimension(mainDimensionId);
        Map<String, Set<String>> rightItemHasMemMap = new HashMap<>(ruleRightItemDto.size());
        // For each right-side item, the non-main dimensions it references are recorded under its
        // member key. Items that reference only the main dimension get no entry, and a later item
        // with the same member key replaces an earlier one.
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            String memberKey = rightItemDto.getMemberKey();
            Set<String> rightItemHasMemSet = new HashSet<>(16);
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap(); //非主维引用的成员集合
            for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
                String dimNum = entry.getKey();
                if (dimNum.equals(mainDimension.getNumber())) {
                    continue;
                }
                rightItemHasMemSet.add(dimNum);
            }

            if (!rightItemHasMemSet.isEmpty()) {
                rightItemHasMemMap.put(memberKey, rightItemHasMemSet);
            }
        }
        return rightItemHasMemMap;
    }

    /**
     * A new parser is built on every call, so no parse state is shared between formulas.
     */
    public static IExpress getExpress(String formulaString) {
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        return parse2RPN.getExpr();
    }

    /**
     * Returns null for a null rule or when the rule's left side has no Account member. The dataset
     * comes from the first left Account member the set yields, and that dataset's dimension
     * numbers go to the evaluator. That member must exist in the model, because its dataset id is
     * read without a null check.
     */
    public static RuleEnlargeEvaluator getRuleEnlargeEvaluator(RuleDto ruleDto) {
        if (ruleDto == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(leftAccountMembers)) {
            return null;
        }
        String leftAccountNumber = leftAccountMembers.iterator().next();
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumber);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
        Set<String> dimNumbers = dimensionMap.keySet();

        return new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
    }

    /**
     * 返回放大维度编码集合
     */
    public static Set<String> getEnlargeDimNumSet(RuleDto ruleDto) {
        // Enlargement dimensions are found by evaluating the right operand of the formula's
        // top-level binary expression. A null rule, a null evaluator or a null parse result gives
        // an immutable empty set.
        Set<String> emptySet = Collections.emptySet();
        if (ruleDto == null) {
            return emptySet;
        }

        String formulaString = ruleDto.getFormulaString();
        RuleEnlargeEvaluator evaluator = getRuleEnlargeEvaluator(ruleDto);

        if (evaluator == null) {
            return emptySet;
        }
        IExpress expr = getExpress(formulaString);
        if (expr == null) {
            return emptySet;
        }
        // Any failure inside is logged with the rule number and rethrown as a KDBizException. This
        // includes a formula whose top node is not a BinaryExpr and so fails the cast.
        try {
            Set<String> enlargeDimNumbers = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            return enlargeDimNumbers;
        } catch (Exception e) {
            log.error("checkRuleEnlarge:" + ruleDto.getNumber(), e);
            throw new KDBizException(ResManager.loadKDString("校验规则是否放大出错，请联系管理员。", "RuleUtils_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 获取规则的公式右侧部分
     */
    public static IExpress getRightExpress(RuleDto ruleDto) {
        // The formula's top node must be a BinaryExpr. Unlike getEnlargeDimNumSet there is no
        // catch, so any other node type surfaces as a ClassCastException, and a null rule as a
        // NullPointerException.
        String formulaString = ruleDto.getFormulaString();
        IExpress expr = getExpress(formulaString);
        return ((BinaryExpr) expr).getRight();
    }


    /**
     * 检验运算符是否是union
     */
    public static void checkOperIsUnion(IExpress iExpress, Set<Boolean> hasUnion) {
        //运算符节点
        if (iExpress instanceof BinaryExpr) {
            // Walks the expression tree depth first through binary nodes only; any other node ends
            // that branch. hasUnion works as an out parameter: after the call, a non-empty set
            // means at least one union operator was found.
            if (((BinaryExpr) iExpress).getOperType().isUnion()) {
                hasUnion.add(true);
            }
            BinaryExpr binaryExpr = (BinaryExpr) iExpress;

            // Both subtrees are visited even after a union is found; adding true again leaves the
            // set unchanged.
            IExpress left = binaryExpr.getLeft();
            checkOperIsUnion(left, hasUnion);
            IExpress right = binaryExpr.getRight();
            checkOperIsUnion(right, hasUnion);
        }
    }

}
