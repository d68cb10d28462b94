/*
 * Splits a starting business rule into one execution node per combination of members on its offset
 * dimensions, then traces which candidate rules each split node feeds and the member scope each
 * must run on. findExecuteRules gathers the split members per dimension, plus the position-ordered
 * source lists for prior offsets, and stores them in a RuleTraceContext. It then forms the
 * Cartesian product, builds a request scope for each combination and calls findRightRules, which
 * walks the candidate rules in dependency order through matchRules. The context carries state
 * between these steps: the current combination string used in node ids, the split dimensions, the
 * prior source orderings and the ids of nodes already created. Each resulting row begins with the
 * split start node and is stored back on the context.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.RuleGraphUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; all per-trace state lives in the RuleTraceContext passed in by the
 * caller.
 */
public class RuleTraceHelper {

   private static final Log log = LogFactory.getLog(RuleTraceHelper.class);

   private static final String LOG_PREFIX = "ruleExecution_";

   /**
    * Precondition: the context's left scope must hold at least one Account member, because each
    * request's dataset id is read from the first one. If no split dimension collects any members,
    * the method returns before setting the row list, so the context keeps the list it already had.
    */
   public static void findExecuteRules(RuleTraceContext ctx) {
      log.info("拆分规则start");
      List<List<RuleNodeBo>> rowRuleList = Lists.newArrayListWithExpectedSize(12);
      RuleBo startRule =ctx.getStartRule();
      List<RuleDto> beMatchRules = ctx.getBeMatchRules();
      Map<String, Set<String>> offsetDimMemSetMap=new HashMap<>(16);
      Map<String, Boolean> offsetDimReverseMap=new HashMap<>(16);
      String bpDimNum=SysDimensionEnum.BudgetPeriod.getNumber();
      IModelCacheHelper modelCache = ctx.getModelCache();
      /**
       * 先处理规则的偏移维度成员
       * 整理相关维度对应的要拆分的成员
       * 业务规则中有偏移/动态偏移都算拆分
       */
      Map<Long, Map<String, List<String>>> priorOffsetMembersMap = Maps.newHashMapWithExpectedSize(16);
      // Rules with an offset map entry, or whose formula text contains PeriodShift, split on the
      // budget-period dimension. Other rules that declare a prior offset dimension split on that
      // dimension instead. They also get ordered source lists so matchRules can shift a member by
      // its position.
      for (RuleDto beMatchRule : beMatchRules) {
         boolean hasOffset = MapUtils.isNotEmpty(beMatchRule.getOffsetMap()) || beMatchRule.getFormulaString().contains("PeriodShift");
         if (hasOffset) {
            handleOffsetDimMemSet(ctx, offsetDimMemSetMap, offsetDimReverseMap, beMatchRule, bpDimNum, beMatchRule.getOffsetMap());
         } else {
            String priorOffsetDim = beMatchRule.getPriorOffsetDim();
            if (StringUtils.isNotEmpty(priorOffsetDim)) {
               handleOffsetDimMemSet(ctx, offsetDimMemSetMap, offsetDimReverseMap, beMatchRule, priorOffsetDim, beMatchRule.getPriorOffsetMap());
               handlePriorSrcSortMember(modelCache, priorOffsetMembersMap, beMatchRule, priorOffsetDim);
            }
         }
      }
      // Stored before findRightRules runs, because matchRules reads it from the context for
      // prior-offset rules.
      ctx.setPriorOffsetSrcMembersMap(priorOffsetMembersMap);
      //放入list中 便于下一步迭代排序
      List<String> offsetDims = new ArrayList<>(16);
      List<List<String>> offsetMembers = new ArrayList<>(16);
      // Fills offsetDims and offsetMembers in parallel: the dimension at index i in one list owns
      // the ordered member list at index i in the other.
      handleOffsetDimMemList(ctx, startRule, offsetDimMemSetMap, offsetDimReverseMap, modelCache, offsetDims, offsetMembers);

      // The LinkedHashSet keeps the dataset's dimension order; matchRules checks every dimension
      // against this set.
      ctx.setOffsetDims(new LinkedHashSet<>(offsetDims));
      if (offsetMembers.isEmpty()) {
         return;
      }
      // Base scope for every combination; each combination copies its sets at the forEach below,
      // so one combination's narrowing does not affect another.
      Map<String,Set<String>> mergeScope= Maps.newLinkedHashMap();
      kd.epm.eb.common.utils.MapUtils.mergeMap(ctx.getLeftScope(), mergeScope);
      //只保留当前年份前后允许范围内的预算周期
      if(ctx.getOffsetDims().contains(bpDimNum)){
         int index = offsetDims.indexOf(bpDimNum);
         List<String> sortedBpSet = offsetMembers.get(index);
         subSortedBpSet(sortedBpSet,ctx);
      }

      // The product of the list sizes, for example 3 periods times 4 members of another split
      // dimension gives 12 combinations; an empty list gives 0.
      long cartesianSize = 1L;
      for (List<String> offsetMember : offsetMembers) {
         cartesianSize *= offsetMember.size();
      }
      // The limit comes from the global parameter, with 1000 as the supplied default. Exceeding it
      // aborts the whole trace with an error naming the start rule and every candidate rule.
      Integer exeOffsetMemMax = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "exeoffsetmem_max", () -> 1000);
      if (cartesianSize > exeOffsetMemMax) {
         String ruleNum = startRule.getNumber();
         List<String> beMatchRuleNumList = beMatchRules.stream().map(RuleDto::getNumber).collect(Collectors.toList());
         log.info(LOG_PREFIX + ruleNum+"拆分成员偏移规则的笛卡尔积："+cartesianSize);
         throw new KDBizException(ResManager.loadResFormat("规则%1拆分成员偏移规则的笛卡尔积%2超过限制值%3，请调整相关规则%4。","RuleTraceHelper_0","epm-eb-olap"
                 ,new Object[]{ruleNum,cartesianSize,exeOffsetMemMax,StringUtils.join(beMatchRuleNumList,",")}));
      }
      // Each combination holds one member per split dimension, in the same order as offsetDims.
      // Because of this, offsetDimIndex below can be used to pick the member for a scope dimension.
      List<List<String>> cartesianOffsetMemList = Lists.cartesianProduct(offsetMembers);
      // One start node per combination. Every scope dimension keeps its left-scope members, except
      // split dimensions, which are narrowed to this combination's single member.
      for (List<String> members : cartesianOffsetMemList) {
         Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
         mergeScope.forEach((k, v) -> {
            exeScope.put(k, new HashSet<>(v));
            int offsetDimIndex = offsetDims.indexOf(k);
            //如果发现当前维度需要拆分之后要进行偏移的成员 替换掉此次的成员值
            if (offsetDimIndex >= 0) {
               HashSet<String> minStartOffsetSet = new HashSet<>();
               minStartOffsetSet.add(members.get(offsetDimIndex));
               exeScope.put(k, minStartOffsetSet);
            }
         });
         // Dataset id of the first Account member in the original left scope, not in the narrowed
         // exeScope.
         Long dsId = ctx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, ctx.getLeftScope().get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
         AlgoCalcRequest calcRequest = new AlgoCalcRequest(ctx.getModelCache().getModelobj().getId(), dsId, ctx.getViewMap(), exeScope, Collections.singletonList(startRule.getRuleDto()));
         // For example, start rule id 7 and combination [A, B] give the string A_B and node id
         // 7_A_B. The string must be on the context before findRightRules, so that downstream node
         // ids get the same suffix.
         String currOffsetMemStr = StringUtils.join(members, "_");
         ctx.setCurrOffsetMemStr(currOffsetMemStr);
         String ruleId = startRule.getId().toString() + "_" + currOffsetMemStr;
         RuleNodeBo beginRule =new RuleNodeBo(ruleId,startRule.getRuleDto(),calcRequest);
         List<RuleNodeBo> rightRules = Lists.newArrayListWithExpectedSize(10);
         findRightRules(ctx, beginRule, rightRules);
            // The start node is appended only when its id is not already in readyRuleSet.
            if (!ctx.getReadyRuleSet().contains(beginRule.getRuleId())) {
               rightRules.add(beginRule);
            }
         // A row is kept when it has downstream nodes or an unmarked start node. Any copy of the
         // start node is removed and one is put first, so the row reads: start node, then matched
         // rules in matchRules order.
         if (!rightRules.isEmpty()) {
            rightRules.removeIf(e -> e.getRuleId().equals(beginRule.getRuleId()));
            rightRules.add(0, beginRule);
            rowRuleList.add(rightRules);
         }
      }
      ctx.setRowRuleList(rowRuleList);
      log.info("拆分规则end");
   }

   /**
    * Produces the parallel dimension and member lists used for the Cartesian product. It visits
    * dimensions in the start rule's dataset order, so dimensions gathered by offset rules but
    * absent from that dataset are never split on. Each collected member set is widened with the
    * left-scope members of the same dimension; this changes the set held in offsetDimMemSetMap
    * itself.
    */
   private static void handleOffsetDimMemList(RuleTraceContext ctx, RuleBo startRule, Map<String, Set<String>> offsetDimMemSetMap, Map<String, Boolean> offsetDimReverseMap, IModelCacheHelper modelCache, List<String> offsetDims, List<List<String>> offsetMembers) {
      String bpDimNum = SysDimensionEnum.BudgetPeriod.getNumber();
      Map<String, Long> viewMap = startRule.getRuleDto().getViewMap();
      List<String> dimNumList = modelCache.getDimensionList(startRule.getDataSetId()).stream().map(BaseCache::getNumber).collect(Collectors.toList());
      for (String dim : dimNumList) {
         Set<String> members = offsetDimMemSetMap.get(dim);
         if (CollectionUtils.isEmpty(members)) {
            continue;
         }
         //并入左侧范围的成员
         Set<String> leftMemberSet = ctx.getLeftScope().get(dim);
         if(CollectionUtils.isNotEmpty(leftMemberSet)){
            members.addAll(leftMemberSet);
         }
         Boolean isReverse = offsetDimReverseMap.getOrDefault(dim, false);
         offsetDims.add(dim);
         if (dim.equals(bpDimNum)) {
            // Budget periods are ordered by plain string comparison of member numbers, not by tree
            // position. A reversed dimension turns [P1, P2, P3] into [P3, P2, P1].
            List<String> sortedBpSet = members.stream().sorted(String::compareTo).collect(Collectors.toList());
            if (BooleanUtils.isTrue(isReverse)) {
               Collections.reverse(sortedBpSet);
            }
            offsetMembers.add(sortedBpSet);
         } else {
            // Other dimensions are ordered by a pre-order walk from the root for the start rule's
            // view, then filtered to the gathered members. Gathered numbers not found in that tree
            // are dropped.
            Member rootMember = modelCache.getRootMember(dim, viewMap.get(dim));
            Dimension dimension = modelCache.getDimension(dim);
            List<Member> allSortMembers = dimension.sortMembersPreOrder(rootMember);
            List<String> sortMembers = allSortMembers.stream().map(BaseCache::getNumber).filter(members::contains).collect(Collectors.toList());
            if (BooleanUtils.isTrue(isReverse)) {
               Collections.reverse(sortMembers);
            }
            offsetMembers.add(sortMembers);
         }
      }
   }

   /**
    * For one rule, maps each right item's member key to the ordered list of prior-dimension
    * members its Prior function may draw from; matchRules later shifts members by their position
    * in this list. Items whose referenced function key matches no function get no entry. The map
    * is stored under the rule id.
    */
   private static void handlePriorSrcSortMember(IModelCacheHelper modelCache, Map<Long, Map<String, List<String>>> priorOffsetMembersMap, RuleDto beMatchRule, String priorOffsetDim) {
      Map<String, List<String>> currPriorOffsetMembers = new HashMap<>(16);
      // Function keys that occur twice keep the first function.
      Map<String, RuleFunction> ruleFunctionMap = beMatchRule.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v ->v, (v1, v2) -> v1));
      // A dimension missing from the rule's view map falls back to view id 0.
      Long viewId = beMatchRule.getViewMap().getOrDefault(priorOffsetDim, 0L);
      for (RuleRightItemDto ruleRightItemDto : beMatchRule.getRuleRightItemDto()) {
         String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
         RuleFunction ruleFunction = ruleFunctionMap.get(refFunctionKey);
         if(ruleFunction==null){
            continue;
         }
         Set<String> rangeMembers=null;
         // A right item may call Prior directly or nest it inside another function; in the nested
         // case only the first Prior found is used.
         if(RuleFunctionEnum.Prior.getName().equals(ruleFunction.getFunctionName())){
            rangeMembers = RuleFunctionUtils.getRangeMembers(modelCache, viewId, priorOffsetDim, ruleFunction);
         }else{
            List<RuleFunction> priorFunctions = new ArrayList<>(16);
            RuleFunctionUtils.getFunctionsByChildFun(priorFunctions, ruleFunction, RuleFunctionEnum.Prior.getName());
            if(CollectionUtils.isNotEmpty(priorFunctions)){
               RuleFunction priorRuleFunction = priorFunctions.get(0);
               rangeMembers = RuleFunctionUtils.getRangeMembers(modelCache, viewId, priorOffsetDim, priorRuleFunction);
            }
         }
         //如果获取不到  暂定去左侧取
         if(CollectionUtils.isEmpty(rangeMembers)){
            // This fallback can also be null: the left side does not restrict the dimension, so
            // all its members are kept.
            rangeMembers = beMatchRule.getLeftMembers().get(priorOffsetDim);
         }
         // Same tree order as the split lists. A null range lets every member of the tree through.
         Member rootMember = modelCache.getRootMember(priorOffsetDim, viewId);
         Dimension dimension = modelCache.getDimension(priorOffsetDim);
         List<Member> allSortMembers = dimension.sortMembersPreOrder(rootMember);
         List<String> sortMembers = allSortMembers.stream().map(BaseCache::getNumber).filter(rangeMembers == null ? number -> true : rangeMembers::contains).collect(Collectors.toList());
         currPriorOffsetMembers.put(ruleRightItemDto.getMemberKey(), sortMembers);
      }
      priorOffsetMembersMap.put(beMatchRule.getId(), currPriorOffsetMembers);
   }

   /**
    * Adds one rule's candidate members on offsetDim to the shared per-dimension union. When the
    * rule's left side leaves that dimension empty, it uses all members of the dimension, cached on
    * the context. The dimension is marked reversed once any rule has a positive offset on it. A
    * flag already set stays set, and a null or all non-positive offset map leaves it unchanged.
    */
   public static void handleOffsetDimMemSet(RuleTraceContext ctx, Map<String, Set<String>> offsetDimMemSetMap, Map<String, Boolean> offsetDimReverseMap, RuleDto beMatchRule, String offsetDim, Map<String, Integer> offsetMap) {
      //当前是否有点数据范围 没有就取全部
      Set<String> memSet = beMatchRule.getLeftMembers().get(offsetDim);
      if (CollectionUtils.isEmpty(memSet)) {
         memSet = ctx.getAllMemCache(offsetDim);
      }
      Set<String> allMember = offsetDimMemSetMap.computeIfAbsent(offsetDim, f -> Sets.newHashSetWithExpectedSize(16));
      allMember.addAll(memSet);

      boolean reverse = offsetDimReverseMap.getOrDefault(offsetDim, false);
      if (!reverse) {
         if (offsetMap != null) {
            if (offsetMap.values().stream().anyMatch(offset -> offset > 0)) {
               offsetDimReverseMap.put(offsetDim, true);
            }
         }
      }
   }

   /**
    * Keeps budget periods whose year, parsed from characters 2 to 5 of the member number, lies
    * between ruleBpMin years before and ruleBpMax years after the current year. With the defaults
    * 1 and 3 and current year N, years N-1 to N+3 are kept. Each number needs at least six
    * characters with digits in those places, otherwise parsing throws.
    */
   private static void subSortedBpSet(List<String> sortedBpSet, RuleTraceContext ctx){
      LocalDate now = LocalDate.now();
      int nowYear = now.getYear();
      int minYear=(nowYear-ctx.getRuleBpMin());
      int maxYear=(nowYear+ctx.getRuleBpMax());
      Iterator<String> ite = sortedBpSet.iterator();
      while(ite.hasNext()) {
         String bp = ite.next();
         int bpYear = Integer.parseInt(bp.substring(2,6));
         if(bpYear<minYear||bpYear>maxYear){
            ite.remove();
         }
      }
   }



   /**
    * Treats the scope of the current node's request as the upstream scope and appends every
    * downstream node matchRules creates, in dependency order.
    */
   public static void findRightRules(RuleTraceContext ctx, RuleNodeBo currRule, List<RuleNodeBo> rightRules) {
      Map<String, Set<String>> leftScope = currRule.getCalcRequest().getMemberInfo();
      List<RuleNodeBo> matchRules = matchRules(leftScope, ctx, currRule);
      if (!matchRules.isEmpty()) {
         rightRules.addAll(matchRules);
      }
   }


   /**
    * Walks the candidate rules in topological order of their dependency graph. Each round takes
    * the rules with no remaining incoming edge and maps the upstream scope through each of their
    * right items back to a left-side execution scope. It creates a node for each rule with a
    * non-empty result, then removes that round's rules so their successors come up next. The
    * upstream scope widens as rules are handled, and the split-dimension members chosen for a rule
    * are handed to its successors.
    */
   private static List<RuleNodeBo> matchRules(Map<String, Set<String>> preLeftScope, RuleTraceContext ctx,RuleNodeBo currRule) {
      IModelCacheHelper modelCache = ctx.getModelCache();
      List<RuleDto> beMatchRules = ctx.beMatchRules;
      Map<String, Set<String>> newPreLeftScope = Maps.newHashMapWithExpectedSize(preLeftScope.size());
      kd.epm.eb.common.utils.MapUtils.mergeMap(preLeftScope, newPreLeftScope);
      List<RuleNodeBo> ruleList = Lists.newArrayList();
      // Successor rule id to split dimension to the union of members its predecessors' nodes ran
      // on; read back for a rule when its own round comes.
      Map<Long, Map<String, Set<String>>> successorOffsetDimMap = Maps.newHashMapWithExpectedSize(beMatchRules.size() - 1);
      Map<String, Set<String>> bpMemberSetMap = modelCache.getBpMemberSetMap();
      // Rebuilt on every call, so removing nodes below never affects the context or later calls.
      MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(beMatchRules);
      Set<String> offsetDims = ctx.getOffsetDims();
      Map<Long, Map<String, List<String>>> priorOffsetSrcMembersMap = ctx.getPriorOffsetSrcMembersMap();
      String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
      while (!graph.nodes().isEmpty()) {
         Set<Long> zeroNodes = graph.nodes().stream().filter(e -> graph.inDegree(e) == 0).collect(Collectors.toSet());
         if (CollectionUtils.isNotEmpty(zeroNodes)) {
            List<RuleDto> zeroRules=beMatchRules.stream().filter(ruleDto -> zeroNodes.contains(ruleDto.getId())).collect(Collectors.toList());
            for(RuleDto rule:zeroRules){
               // The current node's own rule is not matched against itself, though it is still
               // removed from the graph with the rest of the round.
               if(rule.getId().equals(currRule.getRuleDto().getId())){
                  continue;
               }
               //先用本规则的左侧范围扩充上游范围中被右侧引用的维度
               for (RuleRightItemDto rightItemDto : rule.getRuleRightItemDto()) {
                  // Only dimensions already in the working scope are widened, and the widening
                  // persists for every rule handled later in this call.
                  Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
                  refMemberMap.forEach((k, v) -> {
                     if (newPreLeftScope.containsKey(k)) {
                        Set<String> ruleMemSet = rule.getLeftMembers().get(k);
                        if (CollectionUtils.isNotEmpty(ruleMemSet)) {
                           newPreLeftScope.get(k).addAll(ruleMemSet);
                        }
                     }
                  });
               }

               Map<String, Set<String>> ruleExeScope = Maps.newLinkedHashMap();
               Map<String, Set<String>> ruleScope = rule.getLeftMembers();
               String priorOffsetDim = rule.getPriorOffsetDim();
               Map<String, Integer> priorOffsetMap = rule.getPriorOffsetMap();
               Map<String, List<String>> rulePriorOffsetSrcMemMap = priorOffsetSrcMembersMap.get(rule.getId());
               Map<String, Set<String>> suOffsetDimMap = successorOffsetDimMap.get(rule.getId());
               // Builds, per right item, the scope that item would read, intersected with the
               // upstream scope.
               for (RuleRightItemDto rightItemDto : rule.getRuleRightItemDto()) {
                  Map<String, Set<String>> itemRightScope = Maps.newLinkedHashMap();
                  Map<String, Set<String>> itemRefMemberMap = rightItemDto.getRefMemberMap();
                  Long rightDataSetId = rightItemDto.getDataSetId();
                  List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
                  String memberKey = rightItemDto.getMemberKey();
                  // Every dimension of the right item's dataset must be in the working scope. A
                  // missing dimension, or an empty intersection below, clears the item scope, so
                  // the item adds nothing.
                  for (Dimension rDim : rightDimensionList) {
                     String rDimNumber = rDim.getNumber();
                     if (!newPreLeftScope.containsKey(rDimNumber)) {
                        itemRightScope.clear();
                        break;
                     } else {
                        Set<String> preMemSet = newPreLeftScope.get(rDimNumber);
                        //如果是拆分出来的规则依赖的后续的规则 那么范围要依赖该值
                        if (suOffsetDimMap != null && offsetDims.contains(rDimNumber)) {
                           Set<String> suMemSet = suOffsetDimMap.get(rDimNumber);
                           if (suMemSet != null) {
                              preMemSet = new HashSet<>(suMemSet);
                           }
                        }
                        // Expects an entry for every right item's member key; when the item does
                        // not restrict a dimension, the rule's left members for it are used.
                        Map<String, Set<String>> itemRightMemberMap = rule.getRightMembers().get(memberKey);
                        Set<String> itemSet = itemRightMemberMap.get(rDimNumber);
                        if (CollectionUtils.isEmpty(itemSet)) {
                           itemSet = ruleScope.get(rDimNumber);
                        }
                        if (offsetDims.contains(rDimNumber)) {
                           // The rule's left periods are shifted by the item's period offset and
                           // intersected with the upstream periods. If the shift yields {X, Y} and
                           // upstream holds {Y, Z}, the item reads {Y}. A rule with no left
                           // periods keeps the upstream set.
                           if (bpDimNumber.equals(rDimNumber) && rightItemDto.getPeriodOffset()!=null) {
                              Set<String> bpSet = ruleScope.get(bpDimNumber);
                              if(bpSet==null){
                                 itemRightScope.put(rDimNumber, preMemSet);
                                 continue;
                              }
                              Set<String> bpNewSet = AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, rightItemDto.isYearOffsetVar(), rightItemDto.getPeriodOffset(), rightItemDto.getDefinePeriod(), bpSet, ctx.getBpMemberYearMap(), false, false, Maps.newHashMapWithExpectedSize(0), null);
                              Set<String> interSet = bpNewSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                              if(interSet.isEmpty()){
                                 itemRightScope.clear();
                                 break;
                              }
                              itemRightScope.put(rDimNumber, interSet);
                              continue;
                           } else if(rDimNumber.equals(priorOffsetDim) && priorOffsetMap!=null && priorOffsetMap.get(memberKey) != null){
                              Set<String> priorMemSet = ruleScope.get(priorOffsetDim);
                              if(priorMemSet==null){
                                 itemRightScope.put(rDimNumber,preMemSet);
                                 continue;
                              }
                              Set<String> offsetMemSet = rightItemDto.getRefMemberMap().get(priorOffsetDim);
                              if(offsetMemSet==null){
                                 itemRightScope.put(rDimNumber, preMemSet);
                                 continue;
                              }
                              Set<String> interSet = offsetMemSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                              if (interSet.isEmpty()) {
                                 itemRightScope.clear();
                                 break;
                              }
                              itemRightScope.put(rDimNumber, interSet);
                              continue;
                           }
                        }

                        if (CollectionUtils.isEmpty(itemSet)) {
                           //规则未限定成员时，沿用上游范围
                           itemRightScope.put(rDimNumber, preMemSet);
                           continue;
                        }
                        // General case: the item's members that the upstream scope also holds, for
                        // example {A, B} against {B, C} gives {B}.
                        Set<String> interSet = itemSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                        if (!interSet.isEmpty()) {
                           itemRightScope.put(rDimNumber, interSet);
                        } else {
                           itemRightScope.clear();
                           break;
                        }
                     }
                  }
                  if (MapUtils.isEmpty(itemRightScope)) {
                     continue;
                  }
                  // Only a non-null offset for this member key triggers the budget-period
                  // back-shift below.
                  Integer itemOffset = rule.getOffsetMap().get(memberKey);
                  boolean itemHasOffSet=itemOffset!=null;
                  Map<String, Set<String>> returnBackLeftTrimRange= Maps.newHashMapWithExpectedSize(itemRightScope.size());
                  List<Dimension> dimensionList = modelCache.getDimensionList(rule.getDataSetId());
                  // Maps the item's right scope back to the rule's left side, one dimension of the
                  // rule's dataset at a time.
                  for (Dimension leftDimension : dimensionList) {
                     String dimNumber = leftDimension.getNumber();
                     Set<String> rightMemSet = itemRightScope.get(dimNumber);
                     Set<String> ruleMemSet = ruleScope.get(dimNumber);
                     if (offsetDims.contains(dimNumber)) {
                        // Right periods are shifted by the negated period offset to find the left
                        // periods that read them.
                        if (itemHasOffSet&& bpDimNumber.equals(dimNumber)) {
                           Set<String> bpNewSet = Sets.newHashSet();
                           // Each distinct year of the right periods is shifted as a year member,
                           // then replaced by every period bpMemberSetMap lists for the resulting
                           // year.
                           if (rightItemDto.isYearOffsetVar()) {
                              Set<String> bpYearSet = AlgoCalcUtils.getBpYearSet(rightMemSet, ctx.getBpMemberYearMap());
                              for (String bpYear : bpYearSet) {
                                 Member bpMember = modelCache.getMemberOffsetByLevel(bpDimNumber, null, bpYear, -(rightItemDto.getPeriodOffset()),  2);
                                 if (bpMember == null) {
                                    continue;
                                 }
                                 bpNewSet.addAll(bpMemberSetMap.get(bpMember.getNumber()));
                              }
                           } else {
                              // Periods with no member at the shifted position are skipped.
                              for (String bp : rightMemSet) {
                                 Member bpMember = modelCache.getMemberOffset(bpDimNumber, bp, -(rightItemDto.getPeriodOffset()));
                                 if (bpMember == null) {
                                    continue;
                                 }
                                 bpNewSet.add(bpMember.getNumber());
                              }
                           }
                           // When nothing maps back, this item's range is dropped, the scope
                           // gathered so far for the rule is cleared too, and mapping stops for
                           // this item.
                           if (CollectionUtils.isEmpty(bpNewSet)) {
                              returnBackLeftTrimRange.clear();
                              ruleExeScope.clear();
                              break;
                           }
                           returnBackLeftTrimRange.put(dimNumber, bpNewSet);
                           continue;
                        } else if (dimNumber.equals(priorOffsetDim) && priorOffsetMap!=null && priorOffsetMap.get(memberKey) != null) {
                           // Shifts each right member back by position in the source list: with
                           // list [P1, P2, P3, P4], member P3 at index 2 and offset 1, the left
                           // member is P2, at index 2 - 1. Members not in the list are skipped.
                           Set<String> priorNewSet = Sets.newHashSet();
                           List<String> sortSrcMembers = rulePriorOffsetSrcMemMap.get(memberKey);
                           Integer offset = priorOffsetMap.get(memberKey);
                           for (String member : rightMemSet) {
                              int index = sortSrcMembers.indexOf(member);
                              String findMember=null;
                              if (index >= 0) {
                                 // An index outside the list throws; the exception is swallowed
                                 // and that member is skipped.
                                 try{
                                    findMember = sortSrcMembers.get(index - offset);
                                 }catch (Exception ignored){
                                 }
                                 if(findMember==null){
                                    continue;
                                 }
                                 priorNewSet.add(findMember);
                              }
                           }
                           if (CollectionUtils.isEmpty(priorNewSet)) {
                              returnBackLeftTrimRange.clear();
                              ruleExeScope.clear();
                              break;
                           }
                           returnBackLeftTrimRange.put(dimNumber, priorNewSet);
                           continue;
                        }
                     }
                     // Dimensions the item scope lacks take the rule's left members; a dimension
                     // the item does not reference takes the intersected right members; a
                     // referenced one keeps the rule's left members.
                     if (!itemRightScope.containsKey(dimNumber)) {
                        returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                     } else if (itemRefMemberMap.get(dimNumber) == null) {
                        //右侧项未引用该维度时，取求交后的右侧范围
                        returnBackLeftTrimRange.put(dimNumber, rightMemSet);
                     } else {
                        returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                     }
                  }
                  // Each surviving item's range is merged into the rule's execution scope.
                  kd.epm.eb.common.utils.MapUtils.mergeMap(returnBackLeftTrimRange, ruleExeScope);
               }
               // A rule with no item mapping back gets no node in this combination.
               if (MapUtils.isEmpty(ruleExeScope)) {
                  continue;
               }
               // Sorted members per split dimension, handed to successors below; every split
               // dimension must be present in ruleExeScope.
               Map<String, List<String>> ruleExeScopeOffsetMemMap=new HashMap<>(16);
               for (String offsetDim : offsetDims) {
                  List<String> sortedOffsetMembers = ruleExeScope.get(offsetDim).stream().sorted(String::compareTo).collect(Collectors.toList());
                  ruleExeScopeOffsetMemMap.put(offsetDim,sortedOffsetMembers);
               }

               // Same suffix as the start node, for example 12_A_B. add returns false when this
               // rule was already created for this combination, so no duplicate node is made and
               // successors get no new members from it.
               String ruleId = rule.getId().toString()+"_"+ctx.getCurrOffsetMemStr();
               if (ctx.getReadyRuleSet().add(ruleId)) {
                  // Dataset id comes from the first Account member of the rule's own execution
                  // scope.
                  Long dsId = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, ruleExeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
                  //当前计算实体信息 包含成员范围与规则
                  AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId, ctx.getViewMap(), ruleExeScope, Collections.singletonList(rule));
                  ruleList.add(new RuleNodeBo(ruleId,rule,calcRequest));

                  // Successors merge the members of every predecessor node, so a rule fed by two
                  // nodes sees the union.
                  Set<Long> successors = graph.successors(rule.getId());
                  for (Long successor : successors) {
                     for (String offsetDim : offsetDims) {
                        List<String> offsetList = ruleExeScopeOffsetMemMap.get(offsetDim);
                        Map<String, Set<String>> offsetDimMembers = successorOffsetDimMap.computeIfAbsent(successor, f -> Maps.newHashMapWithExpectedSize(16));
                        offsetDimMembers.computeIfAbsent(offsetDim, v -> Sets.newHashSetWithExpectedSize(16)).addAll(offsetList);
                     }
                  }
               }
            }
            // Removing the round's rules lowers their successors' in-degree, so the next round
            // finds them.
            zeroRules.forEach(zeroRule->graph.removeNode(zeroRule.getId()));
         }
      }
      return ruleList;
   }


   /**
    * State shared by one trace: inputs given at construction or through setters, and the caches
    * and results filled by findExecuteRules and matchRules.
    */
   public static class RuleTraceContext{

      /**
       * Starting scope, keyed by dimension number; it must include at least one Account member.
       */
      private Map<String,Set<String>> leftScope;

      /**
       * Passed unchanged to every request built in the trace.
       */
      private Map<String,Long> viewMap;

      private List<RuleDto> beMatchRules;

      private RuleBo startRule;

      private boolean skipAgg;

      private IModelCacheHelper modelCache;

      /**
       * 相对当前年份，允许计算的预算周期年份向前/向后的年数
       */
      private int ruleBpMin=1;

      /**
       * Together with ruleBpMin, the defaults keep a window from one year back to three years
       * ahead.
       */
      private int ruleBpMax=3;

      /**
       * 每次寻找规则时是否已经计算过   有些规则在最上层已经匹配过
       */
      private Set<String> readyRuleSet =new HashSet<>(16);

      /**
       * Filled lazily on the first call to getTotalBpMemberSet.
       */
      private Set<String> totalBpMemberSet =new HashSet<>(1);

      /**
       * 求交集后满足传递条件的规则集合
       */
      private List<List<RuleNodeBo>> rowRuleList = new ArrayList<>(10);


      /**
       * Dimension number to all its member numbers, filled lazily by getAllMemCache.
       */
      private Map<String,Set<String>> allMemCache=new HashMap<>(16);

      /**
       * Read by the year-based budget-period offset calculations in matchRules.
       */
      private Map<String, String> bpMemberYearMap;

      /**
       * 需要拆分的偏移维度
       */
      private Set<String> offsetDims=new LinkedHashSet<>(16);

      /**
       * Rule id to member key to ordered source members, as built by handlePriorSrcSortMember.
       */
      private Map<Long,Map<String, List<String>>> priorOffsetSrcMembersMap=new HashMap<>(16);

      /**
       * Member numbers of the current combination joined by underscores; it forms the suffix of
       * every node id.
       */
      private String currOffsetMemStr;

      /**
       * viewMap and bpMemberYearMap stay null until their setters are called.
       */
      public RuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> beMatchRules, RuleBo startRule,IModelCacheHelper modelCache) {
         this.leftScope = leftScope;
         this.beMatchRules = beMatchRules;
         this.startRule = startRule;
         this.modelCache=modelCache;
      }

      public Map<String, Set<String>> getLeftScope() {
         return leftScope;
      }

      public void setLeftScope(Map<String, Set<String>> leftScope) {
         this.leftScope = leftScope;
      }

      public Map<String, Long> getViewMap() {
         return viewMap;
      }

      public void setViewMap(Map<String, Long> viewMap) {
         this.viewMap = viewMap;
      }

      public List<RuleDto> getBeMatchRules() {
         return beMatchRules;
      }

      public void setBeMatchRules(List<RuleDto> beMatchRules) {
         this.beMatchRules = beMatchRules;
      }

      public RuleBo getStartRule() {
         return startRule;
      }

      public boolean isSkipAgg() {
         return skipAgg;
      }

      public void setSkipAgg(boolean skipAgg) {
         this.skipAgg = skipAgg;
      }

      public IModelCacheHelper getModelCache() {
         return modelCache;
      }

      public void setModelCache(IModelCacheHelper modelCache) {
         this.modelCache = modelCache;
      }

      public int getRuleBpMin() {
         return ruleBpMin;
      }

      public void setRuleBpMin(int ruleBpMin) {
         this.ruleBpMin = ruleBpMin;
      }

      public int getRuleBpMax() {
         return ruleBpMax;
      }

      public void setRuleBpMax(int ruleBpMax) {
         this.ruleBpMax = ruleBpMax;
      }

      public Set<String> getReadyRuleSet() {
         return readyRuleSet;
      }

      public void setRowRuleList(List<List<RuleNodeBo>> rowRuleList) {
         this.rowRuleList = rowRuleList;
      }

      public List<List<RuleNodeBo>> getRowRuleList() {
         return rowRuleList;
      }

      public Map<String, String> getBpMemberYearMap() {
         return bpMemberYearMap;
      }

      public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
         this.bpMemberYearMap = bpMemberYearMap;
      }

      /**
       * Loaded from the budget-period dimension on first use. If that dimension has no members,
       * the empty set leads to a reload on every call.
       */
      public Set<String> getTotalBpMemberSet() {
         if(totalBpMemberSet.isEmpty()){
            Dimension bpDimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            totalBpMemberSet= bpDimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
         }
         return totalBpMemberSet;
      }

      /**
       * Loaded once per dimension. A cached empty set is treated as missing and reloaded on every
       * call.
       */
      public Set<String> getAllMemCache(String dimNumber){
         Set<String> cacheSet = allMemCache.get(dimNumber);
         if(CollectionUtils.isEmpty(cacheSet)){
            Dimension dimension = modelCache.getDimension(dimNumber);
            cacheSet = dimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            allMemCache.put(dimNumber, cacheSet);
         }
         return cacheSet;
      }

      public Set<String> getOffsetDims() {
         return offsetDims;
      }

      public void setOffsetDims(Set<String> offsetDims) {
         this.offsetDims = offsetDims;
      }

      public Map<Long, Map<String, List<String>>> getPriorOffsetSrcMembersMap() {
         return priorOffsetSrcMembersMap;
      }

      public void setPriorOffsetSrcMembersMap(Map<Long, Map<String, List<String>>> priorOffsetSrcMembersMap) {
         this.priorOffsetSrcMembersMap = priorOffsetSrcMembersMap;
      }

      public String getCurrOffsetMemStr() {
         return currOffsetMemStr;
      }

      public void setCurrOffsetMemStr(String currOffsetMemStr) {
         this.currOffsetMemStr = currOffsetMemStr;
      }
   }



}
