/*
 * Loads business-rule definitions and turns them into RuleDto objects ready for calculation.
 * listRule queries the rules and triggers a one-time upgrade of old rule settings, re-querying if
 * the upgrade ran. It then builds one QueryRuleDtoBizContext holding the left and right formula
 * members and views, and loads the rule functions. The rules are split into groups of four, and
 * handleRuleDto processes the groups on a thread pool, resolving each rule's left scope, period
 * offsets and function-referenced right members. Errors are collected per rule and thrown together
 * once every task has finished, rules found unusable are removed, and the context is closed in a
 * finally block.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.cache.utils.CollectionCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.olap.impl.bizrule.context.QueryRuleDtoBizContext;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleService {

	private static final Log log = LogFactory.getLog(RuleService.class);

	/**
	 * Lazy holder: the JVM initialises this nested class only on the first getInstance call and
	 * runs that initialisation once, so concurrent first callers receive the same instance.
	 */
	private static class InnerClass {
		private static RuleService instance = new RuleService();
	}

	public static RuleService getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Private so that the holder is the only place an instance is created.
	 */
	private RuleService() {
	}

	/**
	 * 根据模板id返回直接绑定的业务规则
	 */
	public Set<Long> getDirectRuleByTempId(Long templateId) {
		return getDirectRuleByTempIdList(Lists.newArrayList(templateId));
	}

	/**
	 * 根据模板id返回直接绑定的业务规则
	 */
	public Set<Long> getDirectRuleByTempIdList(List<Long> templateIds) {
		// A set, so a rule bound to several of the given templates is returned once; with no
		// binding rows the set is empty.
		Set<Long> returnSet = new HashSet<>(16);
		// Reads the template-to-rule link entity and returns only the linked rule id, aliased as
		// "id" for the row reader below.
		QFilter qFilter = new QFilter("template.id", "in", templateIds);
		try (DataSet dataset = QueryServiceHelper.queryDataSet("getDirectRuleByTempIds",
				"eb_leafbizruletemplatedis", "bizrule.id as id", qFilter.toArray(), null)) {
			if (dataset != null) {
				for (Row row : dataset) {
					returnSet.add(row.getLong("id"));
				}
			}
		}
		return returnSet;
	}


	/**
	 * 根据方案id 查询规则
	 *
	 * @param bizctrlrangeid 方案id
	 * @param status         规则状态
	 * @param ids            规则id
	 */
	public List<RuleDto> listRule(Long bizctrlrangeid, Boolean status, Collection<Long> ids) {
		// Every query built here excludes ruletype "1"; the other conditions are added only when
		// their argument is present.
		QFilter qFilter = new QFilter("ruletype", "!=", "1");
		// A null status adds no status condition, so enabled and disabled rules are both returned.
		if (status != null) {
			qFilter.and("status", "=", status);
		}
		if (IDUtils.isNotNull(bizctrlrangeid)) {
			qFilter.and("bizctrlrange", "=", bizctrlrangeid);
		}
		if (CollectionUtils.isNotEmpty(ids)) {
			qFilter.and("id", "in", ids);
		}
		/**
		 * 业务模型和规则id都为空 直接返回
		 */
        if (IDUtils.isEmptyLong(bizctrlrangeid) && CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>(0);
        }
		// needCheckEmpty is true, so rules whose left scope has an empty dimension are dropped;
		// null varValues makes the overload look variable values up by model.
		return listRule(qFilter, true, null);
	}


	/**
	 * Callers may pass varValues to reuse already resolved variables; with null or empty, the
	 * values are fetched for the RULE process type of the model.
	 */
	public List<RuleDto> listRule(QFilter qFilter, Boolean needCheckEmpty,
								  Map<String, Map<String, Set<String>>> varValues) {
		List<RuleDto> dtos = getRuleDtos(qFilter);

		// Nothing else is queried or built when no rule matches.
		if (dtos.isEmpty()) {
			return new ArrayList<>(0);
		}

		// The model of the first rule is used for every rule in the list. updateOldRule returns
		// false when the upgrade had not yet been recorded; it then starts the upgrade, and the
		// rules are read again so the DTOs reflect the upgraded rows.
		Long modelId = dtos.get(0).getModelId();
		// 先更新部分旧规则配置
		if (!updateOldRule(modelId)) {
			// 重新查询一次
			dtos = getRuleDtos(qFilter);
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		// Called once here, before any worker thread reads the property cache through the context.
		memberPropCache.makeSureNew();

		// Resolved once per call and carried in the context, so worker threads do not look it up
		// again.
		CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum = KdUtils.getCustomAttributeRelationTypeEnum(modelCache.getModelobj().getId());

		// 未传入变量值时，按规则查询变量值
		if (varValues == null || varValues.isEmpty()) {
			varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelId);
		}

		// Period variables of the BudgetPeriod dimension for this model; the same collection is
		// passed to the scope analysis of every rule.
		DynamicObjectCollection varList = QueryServiceHelper.query("eb_periodvariable", "offset,number,offsettype,defineperiod", new QFilter("model", "=", modelId).and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()).toArray());

		// Effectively final copy so the lambda submitted below can capture it.
		Map<String, Map<String, Set<String>>> finalVarValues = varValues;
		// Built once for all rules and shared by the worker threads; it holds left and right
		// formula members keyed by rule id and must be closed, which the finally block does.
		QueryRuleDtoBizContext bizCtx = getQueryRuleDtoBizContext(dtos, modelId, modelCache, memberPropCache, customAttributeRelationTypeEnum);
		try {
			// 查询规则引用的函数
			List<RuleFunction> functions = queryFunctionByRuleId(dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
			// Rules without functions are absent from this map; handleRuleDto substitutes an empty
			// list for them.
			Map<Long, List<RuleFunction>> functionGroup = functions.stream().collect(Collectors.groupingBy(RuleFunction::getBizRuleId));

			// Concurrent sets because several worker tasks add rule ids and messages at the same
			// time.
			ConcurrentHashSet<Long> removeSet = new ConcurrentHashSet<>(16);
			// Groups of four rules become one task each; for example 10 rules give 3 tasks holding
			// 4, 4 and 2 rules. The groups are views of dtos, which is not modified until all
			// tasks have finished.
			List<List<RuleDto>> pageList = Lists.partition(dtos, 4);
			ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);
			List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(pageList.size());
			for (List<RuleDto> sub : pageList) {
				Future<Void> future = EpmThreadPools.RULE_HANDLE_POOL.submit(() -> handleRuleDto(needCheckEmpty, modelId, modelCache, varList, finalVarValues, bizCtx, functionGroup, removeSet, errorMsg, sub));
				futures.add(future);
			}
			for (Future<Void> future : futures) {
				try {
					// Futures are awaited in order, each for up to 30 minutes; a timeout, an
					// interruption or an exception escaping a task is logged and turned into one
					// KDBizException, and the loop stops there.
					future.get(30L, TimeUnit.MINUTES);
				} catch (Exception e) {
					log.error(e);
					throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business"));
				}
			}

			// Per-rule failures are gathered by the tasks instead of thrown, so every rule is
			// processed first; the messages are joined with "!" in set iteration order.
			if (!errorMsg.isEmpty()) {
				StringBuilder msgString = new StringBuilder();
				for (String msg : errorMsg) {
					msgString.append(msg).append("!");
				}
				throw new KDBizException(msgString.toString());
			}

			// Removal happens only after every task is done, because the partitions above are
			// views of this list.
			dtos.removeIf(e -> removeSet.contains(e.getId()));
			return dtos;
		} finally {
			// Runs on success and on every exception above, so the context is always released.
			bizCtx.close();
		}
	}


	/**
	 * Processes one group of rules in order, filling each RuleDto in place. A rule that fails adds
	 * "number:message" to errorMsg and the loop moves on; a rule judged unusable is added to
	 * removeSet and skipped. Always returns null so it fits a Callable of Void.
	 */
	public Void handleRuleDto(Boolean needCheckEmpty, Long modelId, IModelCacheHelper modelCache, DynamicObjectCollection varList, Map<String, Map<String, Set<String>>> finalVarValues, QueryRuleDtoBizContext bizCtx, Map<Long, List<RuleFunction>> functionGroup, ConcurrentHashSet<Long> removeSet, ConcurrentHashSet<String> errorMsg, List<RuleDto> sub) {
		// This runs on a pool thread, so the per-thread setting for the model is made here before
		// the model cache is used.
		EpmThreadLocalUtils.setDimNoCheckVersion(modelId);
		if (sub == null) {
			return null;
		}
		for (RuleDto obj : sub) {
			try {
				String useScope = obj.getUseScope();
				// Must run before the right items are handled, because the offset, year-offset and
				// define-period maps it sets are read further down.
				setOffsetMap(obj);
				// Throws a KDBizException when the rule has no left formula members or no member
				// in its main dimension.
				Map<String, Set<String>> leftMemberScope = getLeftMemberScope(bizCtx.getLeftMemberObjs().get(obj.getId()), obj, bizCtx, finalVarValues, varList);
				// With needCheckEmpty, a rule is dropped silently when any dimension resolved to
				// no members; for example an empty member set for one use-scope dimension removes
				// the whole rule without an error message.
				if (needCheckEmpty && leftMemberScope.values().stream().anyMatch(CollectionUtils::isEmpty)) {
					removeSet.add(obj.getId());
					continue;
				}
				// leftMetricIsAgg also returns true when the left side has no Metric member, so
				// such a non-leaf rule is dropped as well.
				if (obj.getNewLeafFeature() == LeafFeature.NOTLEAF && leftMetricIsAgg(modelCache, leftMemberScope)) {
					// 执行级次 = 非末级时，左侧度量必须为非汇总
					removeSet.add(obj.getId());
					continue;
				}
				obj.setLeftMembers(leftMemberScope);
				// Takes the first left Account member, otherwise the first Account member of the
				// use scope; a blank result becomes a rule error.
				String accountMemberNumberString = getAccountMemberNumberString(useScope, leftMemberScope);
				if (StringUtils.isBlank(accountMemberNumberString)) {
					throw new KDBizException(ResManager.loadResFormat("“%1”规则有错误，请检查。", "RuleService_2", "epm-eb-olap", obj.getNumber()));
				}
				// The account member decides the rule's dataset, which later supplies the default
				// dataset of right items and the dimension list checked below.
				Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
				obj.setDataSetId(accountMember.getDatasetId());

				// 规则适用范围中的所有有视图属性的维度number
				Set<String> scopeHasViewDimSet = new HashSet<>(16);
				// 缓存中的绑定有视图属性的维度number
				Set<String> hasViewDimSet = new HashSet<>(16);
				// Only with a use scope: every dimension of the dataset that carries views, other
				// than the main dimension, must appear in the scope. For example, with view
				// dimensions A, B and C, main dimension A and a scope naming B only, the rule
				// fails reporting "C".
				if (StringUtils.isNotBlank(useScope)) {
					List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
					scopeHasViewDimSet = useScopeList.stream().map(FormulaCondition::getDimensionNumber).filter(dimensionNumber -> !View.NoViewDimNums.contains(dimensionNumber)).collect(Collectors.toSet());
					// 获取缓存中的绑定有视图属性的维度number
					Set<String> viewDimSet = modelCache.getDimensionList(obj.getDataSetId())
							.stream().map(BaseCache::getNumber)
							.filter(number -> !View.NoViewDimNums.contains(number))
							.collect(Collectors.toSet());
					// Copied before the main dimension and scope dimensions are removed, so
					// hasViewDimSet keeps the full set for the view map built below.
					hasViewDimSet = new HashSet<>(viewDimSet);
					Long mainDimensionId = obj.getMainDimensionId();
					Dimension dimension = modelCache.getDimension(mainDimensionId);
					viewDimSet.remove(dimension.getNumber());
					// 删除规则适用范围中的所有有视图属性的维度number
					viewDimSet.removeAll(scopeHasViewDimSet);
					if (CollectionUtils.isNotEmpty(viewDimSet)) {
						throw new KDBizException(ResManager.loadResFormat("%1规则%2维度适用范围未选择成员，请检查。", "CalcBizTemplate_4", "epm-eb-olap",
								obj.getNumber(),
								StringUtils.join(viewDimSet, ",")));
					}
				}
				// The context keeps this view map per worker thread, so each rule reads its own.
				bizCtx.setViewMap(RuleFunctionUtils.getRuleViewMapByViewNumber(modelCache, obj.getRuleView(), scopeHasViewDimSet, obj.getNumber(), hasViewDimSet));

				// A rule without right formula members gets an immutable empty list; the function
				// step then finds no matching item and the empty branch below is taken.
				List<RuleRightItemDto> ruleRightItemDtos = bizCtx.getRightMemberObjs().get(obj.getId());
				if (ruleRightItemDtos == null) {
					ruleRightItemDtos = Collections.emptyList();
				}
				List<RuleFunction> ruleDtoFunctions = functionGroup.get(obj.getId());
				if (ruleDtoFunctions == null) {
					ruleDtoFunctions = new ArrayList<>(0);
				}
				obj.setFunctions(ruleDtoFunctions);
				// Both maps are attached to the DTO first and then filled by the function step
				// through the same references.
				Map<String, Set<String>> dimRefProp = Maps.newHashMapWithExpectedSize(1);
				obj.setDimRefProp(dimRefProp);
				Map<String, Set<String>> calcRefMember = Maps.newHashMapWithExpectedSize(1);
				obj.setCalcRefMember(calcRefMember);

				/*
				 * 取函数中的引用成员，放入规则右侧成员
				 */
				setFunctionMemberToRightMember(leftMemberScope, ruleRightItemDtos, bizCtx, ruleDtoFunctions, dimRefProp, calcRefMember);

				// No right items: all right-side maps are set to empty so later readers see no
				// nulls.
				if (ruleRightItemDtos.isEmpty()) {
					obj.setRuleRightItemDto(Collections.emptyList());
					obj.setRightMemberCacheNav(Collections.emptyMap());
					obj.setRightPageMembers(Collections.emptyMap());
					obj.setUnionPageRightMembers(Collections.emptyMap());
					obj.setDimRefProp(dimRefProp);
				} else {
					// Right items without their own Account member inherit the dataset of the left
					// account.
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
						if (ruleRightItemDto.getDataSetId() == null) {
							ruleRightItemDto.setDataSetId(accountMember.getDatasetId());
						}
					}
					// Offsets are keyed by memberKey; each is applied to the first item with that
					// key only. For example {"m1": -1} sets periodOffset -1 on the item whose
					// memberKey is "m1".
					Map<String, Integer> offsetMap = obj.getOffsetMap();
					if (MapUtils.isNotEmpty(offsetMap)) {
						for (Map.Entry<String, Integer> offsetEntry : offsetMap.entrySet()) {
							String offsetKey = offsetEntry.getKey();
							for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
								if (offsetKey.equals(ruleRightItemDto.getMemberKey())) {
									ruleRightItemDto.setPeriodOffset(offsetEntry.getValue());
									break;
								}
							}
						}
					}

					// 遍历年初年末偏移
					Map<String, Boolean> yearOffsetMap = obj.getYearOffsetMap();
					// Same matching by memberKey as the period offsets, carrying whether the
					// variable is a year offset.
					if (MapUtils.isNotEmpty(yearOffsetMap)) {
						for (Map.Entry<String, Boolean> yearOffsetEntry : yearOffsetMap.entrySet()) {
							String yearOffsetKey = yearOffsetEntry.getKey();
							for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
								if (yearOffsetKey.equals(ruleRightItemDto.getMemberKey())) {
									ruleRightItemDto.setYearOffsetVar(yearOffsetEntry.getValue());
									break;
								}
							}
						}
					}

					// 遍历自定义期间
					Map<String, String> definePeriodMap=obj.getDefinePeriodMap();
					// Same matching by memberKey, carrying the variable's defined period string.
					if (MapUtils.isNotEmpty(definePeriodMap)){
						for (Map.Entry<String, String> definePeriodEntry:definePeriodMap.entrySet()){
							String definePeriodKey=definePeriodEntry.getKey();
							for (RuleRightItemDto ruleRightItemDto:ruleRightItemDtos) {
								if (definePeriodKey.equals(ruleRightItemDto.getMemberKey())) {
									ruleRightItemDto.setDefinePeriod(definePeriodEntry.getValue());
									break;
								}
							}
						}
					}

					// 对Prior函数设置关联BP偏移
					setPriorOffsetMap(obj, ruleRightItemDtos, ruleDtoFunctions);

					// setPriorOffsetMap, called just above, relies on the refFunctionKey values
					// set by the function step, so it must come after it.
					obj.setRuleRightItemDto(ruleRightItemDtos);
					// The first left Metric member is the default metric for right items that name
					// none; it also decides the member range of their expansion.
					setRightMemberScope(obj, ruleRightItemDtos, bizCtx, leftMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
					// unionPageRightMembers merges the referenced members of all items per
					// dimension, while rightPageMembers keeps a copy per memberKey; for example
					// items m1 {D:[x]} and m2 {D:[y]} give the union {D:[x, y]}.
					Map<String, Set<String>> unionPageRightMembers = new HashMap<>(16);
					Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>(16);
					for (RuleRightItemDto itemDto : ruleRightItemDtos) {
						Map<String, Set<String>> members = new HashMap<>(10);
						rightPageMembers.put(itemDto.getMemberKey(), members);
						Map<String, Set<String>> refMemberMap = itemDto.getRefMemberMap();
						for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
							String dimNumber = entry.getKey();
							Set<String> refMember = entry.getValue();
							unionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
							members.put(dimNumber, Sets.newHashSet(refMember));
						}
						// A single item with skipped dimensions that is not a loop marks the whole
						// rule with skipSelf.
						if (CollectionUtils.isNotEmpty(itemDto.getSkipDimList()) && (!itemDto.isLoop())) {
							obj.setSkipSelf(true);
						}
					}
					obj.setUnionPageRightMembers(unionPageRightMembers);
					obj.setRightPageMembers(rightPageMembers);
				}
			} catch (Exception e) {
				// Business exceptions carry a user message and are not logged; any other exception
				// is logged with its stack, and every failure is reported by message.
				if (!(e instanceof KDBizException)) {
					log.error(String.format("业务规则[%s]处理后继出错", obj.getNumber()), e);
				}
				errorMsg.add(obj.getNumber() + ":" + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * For each right item, finds the function it references through refFunctionKey; a Prior
	 * function is used directly, otherwise the first Prior nested in it. Duplicate function keys
	 * keep the first function. The map is set on the DTO only when at least one Prior offset was
	 * found.
	 */
	private void setPriorOffsetMap(RuleDto obj, List<RuleRightItemDto> ruleRightItemDtoList, List<RuleFunction> ruleDtoFunctions) {
		Map<String, Integer> priorOffsetMap = new HashMap<>(16);
		Map<String, RuleFunction> ruleFunctionMap = ruleDtoFunctions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v, (v1, v2) -> v1));
		for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
			String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
			RuleFunction ruleFunction = ruleFunctionMap.get(refFunctionKey);
			if (ruleFunction == null) {
				continue;
			}
			if (RuleFunctionEnum.Prior.getName().equals(ruleFunction.getFunctionName())) {
				setPriorFunDimAndOffset(obj, priorOffsetMap, ruleRightItemDto, ruleFunction);
			} else {
				List<RuleFunction> priorFunctions = new ArrayList<>(16);
				RuleFunctionUtils.getFunctionsByChildFun(priorFunctions, ruleFunction, RuleFunctionEnum.Prior.getName());
				if (CollectionUtils.isNotEmpty(priorFunctions)) {
					RuleFunction priorRuleFunction = priorFunctions.get(0);
					setPriorFunDimAndOffset(obj, priorOffsetMap, ruleRightItemDto, priorRuleFunction);
				}
			}

		}
		if (MapUtils.isNotEmpty(priorOffsetMap)) {
			obj.setPriorOffsetMap(priorOffsetMap);
		}
	}

	/**
	 * The casts expect a String dimension list and an Integer offset in the function values. The
	 * offset is stored under the item's memberKey, while the offset dimension is a single value on
	 * the rule, so with several Prior items the last one handled is kept.
	 */
	private void setPriorFunDimAndOffset(RuleDto obj, Map<String, Integer> priorOffsetMap, RuleRightItemDto ruleRightItemDto, RuleFunction ruleFunction) {
		Map<String, Object> allVals = ruleFunction.getAllVals();
		String dimNum = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		Integer offset = (Integer) allVals.get(FunctionItemEnum.OFFSET.getKey());
		String memberKey = ruleRightItemDto.getMemberKey();

		priorOffsetMap.put(memberKey, offset);

		obj.setPriorOffsetDim(dimNum);
	}

	/**
	 * Wrapped in LambdaUtils.get; every missing piece (blank scope, no conditions, no Account
	 * condition, no members) gives null. For example a left scope {Account:[a1]} returns "a1"
	 * without reading the scope.
	 */
	public String getAccountMemberNumberString(String useScope, Map<String, Set<String>> leftMemberScope) {
		return LambdaUtils.get(() -> {
			Set<String> accountNumbers = leftMemberScope.get(SysDimensionEnum.Account.getNumber());
			if (CollectionUtils.isNotEmpty(accountNumbers)) {
				//　左侧存在科目时，直接取左侧科目即可
				return accountNumbers.iterator().next();
			} else {
				// 左侧没有科目时，取规则适用范围中的第一个科目成员
				if (StringUtils.isBlank(useScope)) {
					return null;
				}
				List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditions2(useScope);
				if (CollectionUtils.isEmpty(formulaConditions)) {
					return null;
				}
				List<FormulaCondition> accountFormulaConditionList = formulaConditions.stream().filter(item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumber())).collect(Collectors.toList());
				if (CollectionUtils.isEmpty(accountFormulaConditionList)) {
					return null;
				}
				List<MemberCondition> memberConditionList = accountFormulaConditionList.get(0).getMemberList();
				if (CollectionUtils.isEmpty(memberConditionList)) {
					return null;
				}
				return memberConditionList.get(0).getNumber();
			}
		});
	}

	/**
	 * Returns whether the upgrade record for "oldrule_" plus the model id is already present; when
	 * absent, the remote upgrade service is called with the model id and true, and false is
	 * returned so the caller re-reads its rules.
	 */
	private boolean updateOldRule(Long modelId) {
		boolean isUpdated = UpdateRecordHelper.isUpdated("oldrule_" + modelId);
		if (!isUpdated) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule",
					new Object[]{modelId, true});
		}
		return isUpdated;
	}

	/**
	 * The business model of the first rule supplies the initial view map. setDtos must run before
	 * setFormulaMember, which reads the rule ids from the context.
	 */
	private QueryRuleDtoBizContext getQueryRuleDtoBizContext(List<RuleDto> dtos, Long modelId,
			IModelCacheHelper modelCache, MemberPropCache memberPropCache, CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum ) {
		QueryRuleDtoBizContext bizCtx = new QueryRuleDtoBizContext(modelId, modelCache, memberPropCache);
		Long bizCtrlRangeId = dtos.get(0).getBizCtrlRangeId();
		bizCtx.setBusinessModelId(bizCtrlRangeId);
		Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizCtrlRangeId);
		bizCtx.setViewMap(viewMap);
		bizCtx.setDtos(dtos);
		bizCtx.setCustomAttributeRelationTypeEnum(customAttributeRelationTypeEnum);
		setFormulaMember(bizCtx);
		/* 该模型下维度对应的视图 */
		Map<Long, Map<String, Long>> dimViewMap  = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
		bizCtx.setDimViewMap(dimViewMap);
		return bizCtx;
	}

	/**
	 * Maps each eb_bizruleset row to a RuleDto. The parse formula string is preferred and falls
	 * back to formulastring when blank; a blank executerange means ALL for both LeafFeature types;
	 * null successor strings become empty strings; definedconfig is deserialised only when
	 * present.
	 */
	public List<RuleDto> getRuleDtos(QFilter qFilter) {
		String field="id,model.id,number,name,usescope,index,groupid,status,executerange,applicationscenario,formulastring,formulastringforparse,"
				+ "mdxleft,mdxright,periodoffset,successors,offsetsuccessors,bizctrlrange.id,leftmember,maindimension.id,ifhasnotparam,ruleview,"
				+"notleafstoredim,definedconfig";
		List<RuleDto> dtos = new ArrayList<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "eb_bizruleset",
				field, qFilter.toArray(), null)) {
			for (Row row : ds) {
				RuleDto obj = new RuleDto();
				obj.setId(row.getLong("id"));
				obj.setModelId(row.getLong("model.id"));
				obj.setNumber(row.getString("number"));
				obj.setName(row.getString("name"));
				obj.setGroupId(row.getLong("groupid"));
				obj.setUseScope(row.getString("usescope"));
				obj.setStatus(row.getBoolean("status"));
				String formulaString = row.getString("formulastringforparse");
				if (StringUtils.isBlank(formulaString)) {
					formulaString = row.getString("formulastring");
				}
				obj.setFormulaString(formulaString);
				obj.setMdxLeft(row.getString("mdxleft"));
				obj.setMdxRight(row.getString("mdxright"));
				obj.setLeafFeature(StringUtils.isEmpty(row.getString("executerange")) ? kd.epm.eb.algo.olap.LeafFeature.ALL
						: kd.epm.eb.algo.olap.LeafFeature.of(row.getString("executerange")));
				obj.setNewLeafFeature(StringUtils.isEmpty(row.getString("executerange")) ? LeafFeature.ALL
						: LeafFeature.of(row.getString("executerange")));
				obj.setPeriodOffset(row.getString("periodoffset"));
				obj.setSuccessors(row.getString("successors") == null ? "" : row.getString("successors"));
				obj.setOffSuccessors(
						row.getString("offsetsuccessors") == null ? "" : row.getString("offsetsuccessors"));
				obj.setGroupId(row.getLong("groupid"));
				obj.setBizCtrlRangeId(row.getLong("bizctrlrange.id"));
				obj.setMainDimensionId(row.getLong("maindimension.id"));
				obj.setIfHasNotParam(row.getBoolean("ifhasnotparam"));
				obj.setRuleView(row.getString("ruleview"));
				obj.setNotLeafStoreDim(row.getString("notleafstoredim"));
				String definedConfigStr = row.getString("definedconfig");
				if (StringUtils.isNotEmpty(definedConfigStr)) {
					RuleDefinedConfig ruleDefinedConfig = SerializationUtils.fromJsonString(definedConfigStr, RuleDefinedConfig.class);
					obj.setShrekRealNumCalc(ruleDefinedConfig.getShrekRealNumCalc());
					obj.setAlgoExecOlapRule(ruleDefinedConfig.isAlgoExecOlapRule());
				}
				dtos.add(obj);
			}
		}
		return dtos;
	}

	/**
	 * 查询规则用户适用范围配置的信息
	 * @param qFilter 查询条件
	 */
	public List<RuleDto> getRuleDtos2UserScope(QFilter qFilter) {
		// Reads only what the user-scope logic needs: id, number, name, use scope and main
		// dimension; the other RuleDto fields stay unset.
		String field="id,number,name,usescope,maindimension.id";
		List<RuleDto> dtos = new ArrayList<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "eb_bizruleset", field, qFilter.toArray(), null)) {
			for (Row row : ds) {
				RuleDto obj = new RuleDto();
				obj.setId(row.getLong("id"));
				obj.setNumber(row.getString("number"));
				obj.setName(row.getString("name"));
				obj.setUseScope(row.getString("usescope"));
				obj.setMainDimensionId(row.getLong("maindimension.id"));
				dtos.add(obj);
			}
		}
		return dtos;
	}

	/**
	 * Only the first left Metric member is checked; no Metric member at all counts as aggregated
	 * and returns true.
	 */
	private boolean leftMetricIsAgg(IModelCacheHelper modelCache, Map<String, Set<String>> leftMemberScope) {
		Set<String> metricNumbers = leftMemberScope.get(SysDimensionEnum.Metric.getNumber());
		if (CollectionUtils.isEmpty(metricNumbers)) {
			return true;
		}
		Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumbers.iterator().next());
		return metricMember.hasAgg();
	}

	/**
	 * 将函数中引用的成员放入规则右侧成员
	 *
	 * @param leftMemberScope      规则左边成员范围
	 * @param ruleRightItemDtos    规则右边成员范围项
	 * @param bizCtx               业务上下文
	 * @param functions            函数
	 */
	private void setFunctionMemberToRightMember(Map<String, Set<String>> leftMemberScope, List<RuleRightItemDto> ruleRightItemDtos, QueryRuleDtoBizContext bizCtx, List<RuleFunction> functions, Map<String, Set<String>> dimRefProp, Map<String, Set<String>> calcRefMember) {
		if (CollectionUtils.isEmpty(functions)) {
			return;
		}
		// A function whose refMemKey matches no item is skipped.
		RuleRightItemDto currentRightDto = null;
		Map<String, Long> viewMap = bizCtx.getViewMap();
		IModelCacheHelper modelCache = bizCtx.getModelCache();
		Map<Long, Map<String, Long>> dimViewMap = bizCtx.getDimViewMap();
		for (RuleFunction function : functions) {
			FunctionRefMember functionRefMember = function.genRefMemberFirst(leftMemberScope, modelCache, viewMap, bizCtx.getDimViewMemberMap(), dimViewMap);
			// 关系函数解析成员
			FunctionRefMember otherFuncRefMem = functionRefMember.getOtherFuncRefMem();
			FunctionRefMember otherFuncRefMem2 = functionRefMember.getOtherFuncRefMem2();
			String functionRefMemberDimNumber = functionRefMember.getDimNumber();
			boolean funDimNotNull = functionRefMemberDimNumber != null;
			// Property references are still recorded for this case before moving on, since the
			// common handling at the end of the loop is not reached.
			if (!functionRefMember.isSkip() && !funDimNotNull) {
				addFuncRefProperties(dimRefProp, functionRefMember, functionRefMemberDimNumber);
				dealOtherFuncRefMemDimRefProp(dimRefProp, otherFuncRefMem);
				dealOtherFuncRefMemDimRefProp(dimRefProp, otherFuncRefMem2);
				continue;
			}
			// 引用成员
			String refMemKey = (String) function.getValue("refMemKey");
			if (StringUtils.isNotEmpty(refMemKey)) {
				// Reset for each function so a match from an earlier function is never reused.
				currentRightDto = null;
				for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
					if (refMemKey.equals(ruleRightItemDto.getMemberKey())) {
						currentRightDto = ruleRightItemDto;
						break;
					}
				}
				if (currentRightDto == null) {
					continue;
				}
				currentRightDto.setRefFunctionKey(function.getFunctionKey());
				Map<String, Object> allValues = function.getAllVals();
				// Both the dimension list and a view number must be present before a view id is
				// resolved for the function's dimension.
				if (allValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) && allValues.containsKey("allvals_view_number")) {
					HashMap<String, Long> refFunctionDimView = Maps.newHashMapWithExpectedSize(16);
					String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
					Dimension dimension = modelCache.getDimension(dimNumber);
					Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
					refFunctionDimView.put(dimNumber, RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(),viewNumberMap));
					currentRightDto.setRefFunctionDimView(refFunctionDimView);
				}
				List<String> functionRefDimList;
				// 函数中引用成员配置的维度
				if (funDimNotNull) {
					functionRefDimList = Lists.newArrayList(functionRefMemberDimNumber);
				} else {
					functionRefDimList = Lists.newArrayListWithExpectedSize(16);
				}
				// 跳过的维度
				List<String> skipDimList = new ArrayList<>(16);
				// A skipped function with a dimension adds that dimension to the item's skip list;
				// a skip without a dimension adds nothing.
				if (functionRefMember.isSkip()) {
					if (funDimNotNull) {
						skipDimList.add(functionRefMemberDimNumber);
					}
				}
				if (functionRefMember.isLoop()) {
					currentRightDto.setLoop(functionRefMember.isLoop());
				}
				// Created lazily as a LinkedHashMap so the dimension order of added references is
				// kept.
				Map<String, Set<String>> refMemberMap = currentRightDto.getRefMemberMap();
				if (refMemberMap == null) {
					refMemberMap = Maps.newLinkedHashMap();
					currentRightDto.setRefMemberMap(refMemberMap);
				}
				// On first creation the filter map copies the item's own members into new sets, so
				// later changes to it do not alter refMemberMap.
				Map<String, Set<String>> filterRefMemberMap = currentRightDto.getFilterRefMemberMap();
				if (filterRefMemberMap == null) {
					filterRefMemberMap = Maps.newLinkedHashMap();

					for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
						filterRefMemberMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
					}
					currentRightDto.setFilterRefMemberMap(filterRefMemberMap);
				}
				// If the item already had members in this dimension, an error is logged, yet the
				// function's members are still added to them.
				if (funDimNotNull) {
					Set<String> refMembers = refMemberMap.computeIfAbsent(functionRefMemberDimNumber, v -> new HashSet<>(16));
					if (!refMembers.isEmpty()) {
						log.error("memberKey=" + currentRightDto.getMemberKey() + "'s right member is wrong");
					}

					// Without dedicated filter members, the full member set of the function is
					// used as the filter for this dimension.
					if (functionRefMember.getFilterMembers() == null) {
						filterRefMemberMap.put(functionRefMemberDimNumber, functionRefMember.getMembers());
					} else {
						filterRefMemberMap.put(functionRefMemberDimNumber, functionRefMember.getFilterMembers());
					}

					refMembers.addAll(functionRefMember.getMembers());
				}

				// 处理关系函数引用的成员
				dealOtherFuncRefMem(currentRightDto, functionRefDimList, skipDimList, viewMap, modelCache, dimViewMap, otherFuncRefMem,allValues, refMemberMap, filterRefMemberMap);

				// The second relation function appends to the same lists and maps after the first,
				// so its dimension follows the first one in functionRefDimList.
				dealOtherFuncRefMem(currentRightDto, functionRefDimList, skipDimList, viewMap, modelCache, dimViewMap, otherFuncRefMem2,allValues, refMemberMap, filterRefMemberMap);

				// Set after both relation functions were merged, so the stored lists include their
				// dimensions.
				currentRightDto.setFunctionRefDimList(functionRefDimList);
				currentRightDto.setSkipDimList(skipDimList);
			} else {
				// 无引用成员时，记录计算引用的成员
				addCalcRefMember(calcRefMember, functionRefMember, functionRefMemberDimNumber);
				// Relation functions of a function without refMemKey add their members to
				// calcRefMember the same way.
				dealOtherFuncRefMemCalcRefMember(calcRefMember, otherFuncRefMem);
				dealOtherFuncRefMemCalcRefMember(calcRefMember, otherFuncRefMem2);
			}
			// Reached by both the referenced and the non-referenced branch; the early-continue
			// case recorded its properties above.
			addFuncRefProperties(dimRefProp, functionRefMember, functionRefMemberDimNumber);
			dealOtherFuncRefMemDimRefProp(dimRefProp, otherFuncRefMem);
			dealOtherFuncRefMemDimRefProp(dimRefProp, otherFuncRefMem2);
		}
	}

	private void dealOtherFuncRefMemDimRefProp(Map<String, Set<String>> dimRefProp, FunctionRefMember otherFuncRefMem) {
		if (otherFuncRefMem != null) {
			addFuncRefProperties(dimRefProp, otherFuncRefMem, otherFuncRefMem.getDimNumber());
		}
	}

	/**
	 * Skips a blank dimension or null members; otherwise the members are merged into the set kept
	 * for that dimension.
	 */
	private void addCalcRefMember(Map<String, Set<String>> calcRefMember, FunctionRefMember functionRefMember, String functionRefMemberDimNumber) {
		if (StringUtils.isNotEmpty(functionRefMemberDimNumber) && functionRefMember.getMembers() != null) {
			calcRefMember.computeIfAbsent(functionRefMemberDimNumber, v -> new HashSet<>(16)).addAll(functionRefMember.getMembers());
		}
	}

	private void dealOtherFuncRefMemCalcRefMember(Map<String, Set<String>> calcRefMember, FunctionRefMember otherFuncRefMem) {
		if (otherFuncRefMem != null) {
			String otherFuncRefMemDimNumber = otherFuncRefMem.getDimNumber();
			addCalcRefMember(calcRefMember, otherFuncRefMem, otherFuncRefMemDimNumber);
		}
	}

	/**
	 * Merges one relation function's resolved members into the current right item. The relation
	 * function JSON is read from the outer function's values; when it names a dimension and a
	 * view, the view map built for it replaces the item's earlier refFunctionDimView. Members go
	 * into refMemberMap, and filter members, or all members when none, into filterRefMemberMap.
	 */
	private void dealOtherFuncRefMem(RuleRightItemDto currentRightDto,List<String> functionRefDimList, List<String> skipDimList, Map<String, Long> viewMap, IModelCacheHelper modelCache, Map<Long, Map<String, Long>> dimViewMap, FunctionRefMember otherFuncRefMem, Map<String, Object> allValues, Map<String, Set<String>> refMemberMap, Map<String, Set<String>> filterRefMemberMap) {
		if (otherFuncRefMem != null) {
			String otherFuncRefMemDimNumber = otherFuncRefMem.getDimNumber();
			boolean otherFunDimNotNull = otherFuncRefMemDimNumber != null;
			String relFunStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
			if (StringUtils.isNotBlank(relFunStr)) {
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(relFunStr);
				Map<String, Object> childFunAllValues = childFun.getAllVals();
				if (childFunAllValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) && childFunAllValues.containsKey("allvals_view_number")) {
					String dimNumber = (String) childFunAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
					HashMap<String, Long> refFunctionDimView = Maps.newHashMapWithExpectedSize(16);
					Dimension dimension = modelCache.getDimension(dimNumber);
					Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
					refFunctionDimView.put(dimNumber, RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(),viewNumberMap));
					currentRightDto.setRefFunctionDimView(refFunctionDimView);
				}
			}

			// Overwritten on each call, so with two relation functions the value of the second
			// remains.
			currentRightDto.setYvRelationHasMem(otherFuncRefMem.isHasRefMember());
			if (otherFunDimNotNull) {
				functionRefDimList.add(otherFuncRefMemDimNumber);
			}
			if (otherFuncRefMem.isSkip() && otherFunDimNotNull) {
				skipDimList.add(otherFuncRefMemDimNumber);
			}
			if (otherFunDimNotNull) {
				Set<String> otherRefMembers = refMemberMap.computeIfAbsent(otherFuncRefMemDimNumber, v -> new HashSet<>(16));
				otherRefMembers.addAll(otherFuncRefMem.getMembers());
				if (otherFuncRefMem.getFilterMembers() == null) {
					filterRefMemberMap.put(otherFuncRefMemDimNumber, otherFuncRefMem.getMembers());
				} else {
					filterRefMemberMap.put(otherFuncRefMemDimNumber, otherFuncRefMem.getFilterMembers());
				}

			}
		}
	}

	/**
	 * Nothing is recorded for a null dimension or an empty property set; otherwise properties are
	 * merged per dimension.
	 */
	private void addFuncRefProperties(Map<String, Set<String>> dimRefProp, FunctionRefMember functionRefMember, String dimNumber) {
		Set<String> refPropSet = functionRefMember.getRefPropSet();
		if (CollectionUtils.isNotEmpty(refPropSet) && dimNumber != null) {
			dimRefProp.computeIfAbsent(dimNumber, v -> new HashSet<>(16)).addAll(refPropSet);
		}
	}

	/**
	 * Clears the rule cache for each business model key found for the model; the cast expects Long
	 * primary keys.
	 */
	public void deleteRuleFromCacheByModel(Long modelId) {
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel", new QFilter("model", "=", modelId).toArray(), null, 1000);
		for (Object pkId : pkIds) {
			RuleCacheService.getInstance().clearCache((Long) pkId);
		}
	}

	/**
	 * Expands each right item's referenced members into full member sets per memberKey. Views from
	 * the item's formula members and its function view are added to the rule's own view map when
	 * that dimension has none, so later items see them too. An aggregated metric, or the left
	 * metric when the item names none, expands with range ALL, otherwise ONLY. More than one
	 * metric on an item throws.
	 */
	private void setRightMemberScope(RuleDto obj, List<RuleRightItemDto> ruleRightItemDtos, QueryRuleDtoBizContext bizCtx, String metricNumber) {
		Member metricMember = bizCtx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber);
		boolean leftMetricHasAgg = metricMember.hasAgg();

		Map<String/*memberKey*/, Map<String/*dimension*/, Set<String>/*member*/>> rMembers
				= new ConcurrentHashMap<>(16);
		Map<String/*memberKey*/, Map<String/*dimension*/, Set<String>/*member*/>> filterRMembers
				= new ConcurrentHashMap<>(16);
		for (RuleRightItemDto rightItemDto : ruleRightItemDtos) {
			Map<String, Long> dimViewMap = obj.getViewMap();
			for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
				// 某些右侧会出现左侧不存在的维度
				if (!dimViewMap.containsKey(formulaMemberDto.getDimNumber())
						&& IDUtils.isNotEmptyLong(formulaMemberDto.getViewId())) {
					dimViewMap.put(formulaMemberDto.getDimNumber(), formulaMemberDto.getViewId());
				}
			}
			Map<String, Long> refFunctionDimView = rightItemDto.getRefFunctionDimView();
			if (refFunctionDimView != null && !refFunctionDimView.isEmpty()) {
				for (Map.Entry<String, Long> entry : refFunctionDimView.entrySet()) {
					if (!dimViewMap.containsKey(entry.getKey())
							&& IDUtils.isNotEmptyLong(entry.getValue())) {
						dimViewMap.put(entry.getKey(), entry.getValue());
					}
				}
			}

			String memberKey = rightItemDto.getMemberKey();
			// Concurrent maps are used for the per-memberKey dimension maps stored on the rule.
			Map<String, Set<String>> rDimMemMap = rMembers.computeIfAbsent(memberKey, v -> new ConcurrentHashMap<>());

			Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();

			// 度量为汇总时成员范围取全部，否则只取当前成员；右侧未指定度量时沿用左侧度量
			Set<String> metricNumbers = refMemberMap.get(SysDimensionEnum.Metric.getNumber());
			boolean metricAgg;
			if (CollectionUtils.isNotEmpty(metricNumbers)) {
				if (metricNumbers.size() > 1) {
					throw new KDBizException("rule " + obj.getNumber() +"'s metric is more then one. please check");
				}
				String metricOne = metricNumbers.iterator().next();
				metricMember = bizCtx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricOne);
				metricAgg = metricMember.hasAgg();
			} else {
				metricAgg = leftMetricHasAgg;
			}

			final int rangeIndex;
			if (metricAgg) {
				rangeIndex = RangeEnum.ALL.getIndex();
			} else {
				rangeIndex = RangeEnum.ONLY.getIndex();
			}

			setRefMemberMap(bizCtx, dimViewMap, rDimMemMap, refMemberMap, rangeIndex, false);
			Map<String, Set<String>> filterRefMemberMap = rightItemDto.getFilterRefMemberMap();
			if (MapUtils.isNotEmpty(filterRefMemberMap)) {
				Map<String, Set<String>> filterRDimMemMap = filterRMembers.computeIfAbsent(memberKey, v -> new ConcurrentHashMap<>());
				// Filter members are expanded with the same range, but empty member sets are kept,
				// so an empty filter for a dimension stays visible to readers.
				setRefMemberMap(bizCtx, dimViewMap, filterRDimMemMap, filterRefMemberMap, rangeIndex, true);
			}
		}

		obj.setRightMembers(rMembers);
		if (MapUtils.isNotEmpty(filterRMembers)) {
			obj.setFilterRightMembers(filterRMembers);
		}
	}

	/**
	 * Empty member sets are kept only with keepEmptyCollection. A single member stores the set
	 * returned by the member cache directly, replacing any earlier entry. Several members are
	 * expanded one by one and merged into a concurrent set; for example {D:[x, y]} becomes the
	 * union of the expansions of x and y in the dimension's view.
	 */
	private void setRefMemberMap(QueryRuleDtoBizContext bizCtx, Map<String, Long> dimViewMap, Map<String, Set<String>> rDimMemMap, Map<String, Set<String>> refMemberMap, int rangeIndex, boolean keepEmptyCollection) {
		if (refMemberMap == null) {
			return;
		}

		for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
			String dimNumber = entry.getKey();
			Set<String> memberNumbers = entry.getValue();
			Long viewId = IDUtils.toLong(dimViewMap.get(dimNumber));
			if (memberNumbers.isEmpty()) {
				if (keepEmptyCollection) {
					rDimMemMap.put(dimNumber, memberNumbers);
				}
			} else if (memberNumbers.size() == 1) {
				String memberNumber = memberNumbers.iterator().next();
				Set<String> members = bizCtx.getPubMemberCache(dimNumber, memberNumber, rangeIndex, viewId);
				rDimMemMap.put(dimNumber, members);
			} else {
				Set<String> dimMembers = rDimMemMap.computeIfAbsent(dimNumber, v -> new ConcurrentHashSet(16));
				for (String memberNumber : memberNumbers) {
					Set<String> members = bizCtx.getPubMemberCache(dimNumber, memberNumber, rangeIndex, viewId);
					dimMembers.addAll(members);
				}
			}
		}
	}


	/**
	 * Builds the rule's left scope in two passes. First only members of the main dimension are
	 * taken from the left formula, recording the view of that dimension. Then, with a use scope,
	 * every other dimension of the rule's dataset is resolved from its scope condition; a
	 * dimension with no condition gets all members below its root unless the rule runs on leaves
	 * only or stores that dimension at non-leaf level. The result is ordered by set size and made
	 * unmodifiable.
	 */
	private Map<String/*dimensionNumber*/, Set<String>/*Members*/> getLeftMemberScope(
			List<FormulaMemberDto> formulaMemberDtos, RuleDto ruleDto, QueryRuleDtoBizContext bizCtx,
			Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList) {

		CollectionCache<String, Set<String>> memberCache = bizCtx.getCollectionCache();
		Map<String/*dimensionNumber*/, Set<String>/*Members*/> leftMemberScope = new LinkedHashMap<>(16);
		Map<String, Long> viewMap = ruleDto.getViewMap();
		if (formulaMemberDtos == null) {
			// 左式无成员
			throw new KDBizException(ResManager.loadResFormat("公式“%1”左式无成员，请检查该公式。", "BizruleServiceImpl_3", "epm-eb-olap", ruleDto.getNumber()));
		}
		IModelCacheHelper modelCache = bizCtx.getModelCache();
		Map<Long, Map<String, Long>> dimViewMap = bizCtx.getDimViewMap();
		Long mainDimensionId = ruleDto.getMainDimensionId();
		Dimension mainDimension = modelCache.getDimension(mainDimensionId);
		String mainDimensionNumber = mainDimension.getNumber();
		for (FormulaMemberDto dto : formulaMemberDtos) {
			String dimNumber = dto.getDimNumber();
			if (mainDimensionNumber.equals(dimNumber)) {
				String number = dto.getNumber();
				leftMemberScope.computeIfAbsent(dto.getDimNumber(), a -> new ConcurrentHashSet(10)).add(number);
				String viewNumber = dto.getViewNumber();
				Map<String, Long> viewNumberMap = dimViewMap.get(mainDimension.getId());
				// The view id is 0 when the main dimension has no view map or the view number is
				// unknown.
				Long viewId = viewNumberMap == null ? Long.valueOf(0L) : viewNumberMap.getOrDefault(viewNumber, 0L);
				// Only the first main-dimension member with a non-empty view sets the view; later
				// members cannot replace it.
				if (!viewMap.containsKey(dimNumber) && IDUtils.isNotEmptyLong(viewId)) {
					viewMap.put(dimNumber, viewId);
					ruleDto.setMainDimensionViewId(viewId);
				}

				// Set for each main-dimension member, so with several members the value of the
				// last one remains.
				ruleDto.setLeftMainMemNotCalc(RuleFunctionUtils.leftMainMemberIsNotCalc(dimNumber, number));

			}
		}

		if (MapUtils.isEmpty(leftMemberScope)) {
			throw new KDBizException(ResManager.loadResFormat("公式“%1”左式无成员，请检查该公式。", "BizruleServiceImpl_3", "epm-eb-olap", ruleDto.getNumber()));
		}

		List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditions2(ruleDto.getUseScope());

		// Stays 0 when no Account member can be found; the dataset dimension list below is then
		// read for 0.
		Long datasetId = 0L;
		String accountMemberNumberString = getAccountMemberNumberString(ruleDto.getUseScope(), leftMemberScope);
		if (StringUtils.isNotEmpty(accountMemberNumberString)) {
			Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
			if (accountMember != null) {
				datasetId = accountMember.getDatasetId();
			}
		}
		kd.epm.eb.algo.olap.LeafFeature leafFeature = ruleDto.getLeafFeature();
		Set<String> notLeafStoreDimSet = RuleManageJsonUtil.getNotLeafStoreDimSet(modelCache, ruleDto, leafFeature, mainDimensionNumber, datasetId);

		if (CollectionUtils.isNotEmpty(formulaConditions)) {
			List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
			Map<String, FormulaCondition> formulaConditionMap = formulaConditions.stream()
					.collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v, (v1, v2) -> v1));
			boolean onlyLeafBoolean = (leafFeature == kd.epm.eb.algo.olap.LeafFeature.LEAF);
			for (Dimension dimension : dimensionList) {
				String dimensionNumber = dimension.getNumber();
				if (mainDimensionNumber.equals(dimensionNumber)) {
					continue;
				}
				FormulaCondition formulaCondition = formulaConditionMap.get(dimensionNumber);

				if (formulaCondition != null) {
					handleFormulaCondition(ruleDto, bizCtx, varValues, varList, leftMemberScope, viewMap, modelCache, dimViewMap, notLeafStoreDimSet, onlyLeafBoolean, dimension, formulaCondition);
				} else {
					// With leaf-only execution or a non-leaf store dimension, a dimension missing
					// from the scope is left out of the left scope entirely.
					if (onlyLeafBoolean || notLeafStoreDimSet.contains(dimensionNumber)) {
						continue;
					}
					FormulaCondition newFormulaCondition = new FormulaCondition();
					newFormulaCondition.setDimensionNumber(dimensionNumber);
					newFormulaCondition.setDimension(dimension.getId());
					MemberCondition memberCondition = new MemberCondition();
					Member rootMember = modelCache.getRootMember(dimensionNumber, null);
					// A synthetic condition: the root member with range ALL_EXCLUDE, resolved like
					// an explicit scope condition.
					memberCondition.setRange(String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex()));
					memberCondition.setNumber(rootMember.getNumber());
					memberCondition.setName(rootMember.getName());
					memberCondition.setLongnumber(rootMember.getLongNumber());
					newFormulaCondition.setMemberList(Lists.newArrayList(memberCondition));
					handleFormulaCondition(ruleDto, bizCtx, varValues, varList, leftMemberScope, viewMap, modelCache, dimViewMap, notLeafStoreDimSet, onlyLeafBoolean, dimension, newFormulaCondition);
				}
			}
		}
		Map<String/*dimensionNumber*/, Set<String>/*Members*/> sortMap = Maps.newLinkedHashMap();
		// Sorted by ascending member count, so the smallest dimensions come first; for example
		// sizes D1:5, D2:1, D3:2 give the order D2, D3, D1. Each set is replaced by the cached
		// instance from the collection cache and wrapped unmodifiable.
		leftMemberScope.entrySet().stream().sorted(Comparator.comparingInt(e -> e.getValue().size()))
				.forEach(e -> sortMap.put(e.getKey(), Collections.unmodifiableSet(memberCache.valueOf(e.getValue()))));

		return Collections.unmodifiableMap(sortMap);
	}

	/**
	 * Resolves one scope condition into members and merges them into the left scope for its
	 * dimension. If the dimension had no members yet, the analysed set replaces the empty one;
	 * otherwise it is added. Members not taking part in calculation are removed afterwards, and a
	 * dimension left empty is only logged; whether the rule is dropped is decided by the caller.
	 */
	private void handleFormulaCondition(RuleDto ruleDto, QueryRuleDtoBizContext bizCtx, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList, Map<String, Set<String>> leftMemberScope, Map<String, Long> viewMap, IModelCacheHelper modelCache, Map<Long, Map<String, Long>> dimViewMap, Set<String> notLeafStoreDimSet, boolean onlyLeafBoolean, Dimension dimension, FormulaCondition formulaCondition) {
		String dimNumber = formulaCondition.getDimensionNumber();
		// Dimensions stored at non-leaf level are analysed with the source range kept.
		boolean storeSrcRange = notLeafStoreDimSet.contains(dimNumber);
		List<MemberCondition> memberList = formulaCondition.getMemberList();
		// The view of the first member is used for the whole dimension; with no member it is 0.
		MemberCondition firstMemberCondition = CollectionUtils.isEmpty(memberList) ? null : memberList.get(0);
		Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
		Long viewId = viewNumberMap == null || firstMemberCondition == null ? Long.valueOf(0L) : viewNumberMap.getOrDefault(firstMemberCondition.getViewNumber(), 0L);
		// The view is recorded for the dimension only when there are members, the dimension has no
		// view yet and the id is not empty.
		if (CollectionUtils.isNotEmpty(memberList) && !viewMap.containsKey(dimNumber) && IDUtils.isNotEmptyLong(viewId)) {
			viewMap.put(dimNumber, viewId);
		}
		Set<String> memberSet = leftMemberScope.computeIfAbsent(dimNumber, a -> new HashSet<>(10));
		Set<String> analyzeMemberSet = AnalyzeRangeUtils.analyzeMemberConditionToMember(dimNumber, viewId, memberList, modelCache, bizCtx.getMemberPropCache(), varValues, varList, onlyLeafBoolean, bizCtx.getCustomAttributeRelationTypeEnum(), bizCtx.getLeftMemberCache(), storeSrcRange);
		if (memberSet.isEmpty()) {
			memberSet = analyzeMemberSet;
			leftMemberScope.put(dimNumber, memberSet);
		} else {
			memberSet.addAll(analyzeMemberSet);
		}

		// 移除不参与计算的成员
		RuleFunctionUtils.removeNotCalcMembers(dimNumber, memberSet);

		if (memberSet.isEmpty()) {
			log.warn("公式范围无成员，请检查或者禁用该公式:" + ruleDto.getNumber());
		}
	}


	/**
	 * Loads the formula member rows of all rules in the context. Rows with blank fixed-member JSON
	 * are ignored. A left row stores its members per rule, a later left row of the same rule
	 * replacing an earlier one. Each right row becomes a RuleRightItemDto with its members grouped
	 * by dimension and appended to the rule's list.
	 */
	private void setFormulaMember(QueryRuleDtoBizContext bizCtx) {
		QFilter qf = new QFilter("ruleid", "in", bizCtx.getDtos().stream().map(RuleDto::getId).collect(Collectors.toSet()));

		String fieldFormula
				= "id,ruleid,isleft,memberkey,aggtype,periodshift,dimenstionjsonfix,dimenstionjsonvar";
		DynamicObjectCollection ruleDynamicObjectArray = QueryServiceHelper.query("eb_bizrulesetacc", fieldFormula, qf.toArray());
		for (DynamicObject formulaDo : ruleDynamicObjectArray) {
			long ruleId = formulaDo.getLong("ruleid");
			String memberKey = formulaDo.getString("memberkey");
			int aggType = formulaDo.getInt("aggtype");
			boolean periodshift = formulaDo.getBoolean("periodshift");
			String dimenstionJsonFix = formulaDo.getString("dimenstionjsonfix");
			if (StringUtils.isNotBlank(dimenstionJsonFix)) {
				List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionJsonFix, FormulaMemberDto.class);
				if (formulaDo.getBoolean("isLeft")) {
					bizCtx.getLeftMemberObjs().put(ruleId, formulaMemberDtos);
				} else {
					Map<String, Set<String>> refMemberMap = new LinkedHashMap<>();
					/*
					剔除右侧期间维度中的变量、空编码及@开头的成员
					*/
					formulaMemberDtos = formulaMemberDtos.stream().filter((dto) -> {
						boolean isBP = SysDimensionEnum.BudgetPeriod.getNumber().equals(dto.getDimNumber());
						// 是否变量
						boolean isPeriodVariable = dto.getVariable();
						// 成员编码为空的
						boolean emptyNumber = StringUtils.isBlank(dto.getNumber());
						// 过滤@开头的成员
						boolean isVar = dto.getNumber() != null && dto.getNumber().startsWith("@");
						// Members of other dimensions always pass; a BudgetPeriod member passes
						// only if it is not a variable, has a non-blank number and does not start
						// with "@"; for example a BudgetPeriod number "@X" is dropped.
						return !isBP || (!isPeriodVariable && !emptyNumber && !isVar);
					}).collect(Collectors.toList());

					for (FormulaMemberDto formulaMemberDto : formulaMemberDtos) {
						// Groups the remaining member numbers by dimension in the order first
						// seen.
						refMemberMap.computeIfAbsent(formulaMemberDto.getDimNumber(), v -> new HashSet<>()).add(formulaMemberDto.getNumber());
					}

					RuleRightItemDto ruleRightItemDto = new RuleRightItemDto(memberKey, aggType, periodshift, formulaMemberDtos, refMemberMap);
					FormulaMemberDto targetFormulaMemberDto = LambdaUtils.getTarget(formulaMemberDtos, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
					if (targetFormulaMemberDto != null) {
						// A right item naming an Account member takes that member's dataset; items
						// without one get the left dataset later in handleRuleDto.
						ruleRightItemDto.setDataSetId(bizCtx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, targetFormulaMemberDto.getNumber()).getDatasetId());
					}
					bizCtx.getRightMemberObjs().computeIfAbsent(ruleId, e -> new ArrayList<>(10)).add(ruleRightItemDto);
				}
			}
		}
	}

	/**
	 * periodoffset is JSON mapping a memberKey to a period variable id. Each variable found in
	 * cache yields its offset, whether its offset type is the year-offset key, and its define
	 * period, all under that memberKey; ids not found are ignored. For example {"m1": v} with a
	 * variable of offset -1 gives offsetMap {m1: -1}. Each map is set only when non-empty.
	 */
	private void setOffsetMap(RuleDto obj) {
		if (StringUtils.isNotBlank(obj.getPeriodOffset())) {
			Map<String, Long> periodoffsetMap = JsonUtils.readValue(obj.getPeriodOffset(), new TypeReference<Map<String, Long>>() {
			});
			if (periodoffsetMap.isEmpty()) {
				return;
			}
			Collection<Long> varIds = periodoffsetMap.values();
			Map<Object, DynamicObject> varMap = BusinessDataServiceHelper.loadFromCache(varIds.toArray(), "eb_periodvariable");
			Map<String, Integer> offsetMap = new HashMap<>(16);
			Map<String, Boolean> yearOffsetMap = new HashMap<>(16);
			Map<String, String> definePeriodMap = new HashMap<>(16);
			periodoffsetMap.forEach((k, v) -> {
				DynamicObject varDo = varMap.get(v);
				if (varDo != null) {
					offsetMap.put(k, varDo.getInt("offset"));
					yearOffsetMap.put(k, OffsetTypeEnum.YEAR_OFFSET.getKey().equals(varDo.getString("offsettype")));
					definePeriodMap.put(k, varDo.getString("defineperiod"));
				}

			});
			if (!offsetMap.isEmpty()) {
				obj.setOffsetMap(offsetMap);
			}
			if (!yearOffsetMap.isEmpty()) {
				obj.setYearOffsetMap(yearOffsetMap);
			}
			if (!definePeriodMap.isEmpty()) {
				obj.setDefinePeriodMap(definePeriodMap);
			}


		}
	}


	/**
	 * Rebuilds each stored function from its key, info string and type through the factory, then
	 * tags it with its rule id so listRule can group functions per rule.
	 */
	private List<RuleFunction> queryFunctionByRuleId(Collection<Long> ids) {
		List<RuleFunction> functions = new ArrayList<>(ids.size());

		DynamicObjectCollection functionArr = QueryServiceHelper.query("eb_rulefunctionsentity", "ruleid,functionshowstr,functionkey,functioninfostr,functiontype",
				new QFilter("ruleid", "in", ids).toArray());
		for (DynamicObject obj : functionArr) {
			RuleFunction ruleFunction = RuleFunctionFactory.getFunction(
					obj.getString("functionkey"),
					obj.getString("functionInfoStr"),
					obj.getString("functiontype"));
			ruleFunction.setBizRuleId(obj.getLong("ruleid"));
			ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
			functions.add(ruleFunction);
		}

		return functions;
	}


}
