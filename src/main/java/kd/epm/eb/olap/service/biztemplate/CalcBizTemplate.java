/*
 * Runs business rule calculations for one dataset request and sends each rule down one of two
 * paths: a formula calculation pushed to the cube store, or an algorithmic calculation whose
 * results are compared against stored data and saved. doService checks that the request scope
 * covers every dataset dimension and narrows the scope by rule range. It then classifies the rule.
 * Cube-path rules with period offsets are first split per year for year-offset variables, then per
 * budget period, and each offset right-hand item is resolved to a concrete period member. Each
 * resulting rule runs on its own, and the cells it yields are added to the instance list bgCells,
 * which doService returns. The instance also holds the model cache (loaded on the first
 * getModelCache call), calculation and write options, and a Stats collector that is logged at the
 * end.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.fasterxml.jackson.core.type.TypeReference;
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapExecuteOption;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.strategy.ReturnChangeDataStrategy;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * 模版方法模式:CalcBizTemplate,
 * 1。检查维度应选/范围：
 * 2。检查规则：（维度不应选/平铺）
 * 3。分别调用具体实现
 *
 */

public class CalcBizTemplate {

	private final static Log log = LogFactory.getLog(CalcBizTemplate.class);

	/**
	 * Only the returnChangeData flag is read here, set through setReturnChangeData. It decides
	 * whether the algorithm path returns changed cells instead of computed cells, and it is also
	 * passed to ReturnChangeDataStrategy on the cube path.
	 */
	private OlapCalcOption calcOption = new OlapCalcOption();
	/**
	 * Used for every save in compareSave, which sets its data-lock error flag to false before
	 * saving. setWriteOption replaces this object, so that flag change also lands on the object
	 * the caller supplied.
	 */
	private OlapWriteOption writeOption = new OlapWriteOption();
	/**
	 * Filled lazily by getModelCache. The cache loaded for the first model id is returned for
	 * every later id passed to this instance.
	 */
	private IModelCacheHelper modelCache;
	/**
	 * Collects the results of every rule run by doService and is the list doService returns,
	 * including on its early exits. Nothing clears it, so a second doService call on the same
	 * instance returns the cells of both runs.
	 */
	List<BGCell> bgCells = new ArrayList<>(16);
	/**
	 * Timing and message items for each step, written to the log as one block in afterDoService.
	 */
	private Stats stats = new Stats(CalcBizTemplate.class.getSimpleName());
	/**
	 * The constructor is private, so instances come only from here, and each call starts with
	 * empty results and default options.
	 */
	public static CalcBizTemplate newInstance() {
		return new CalcBizTemplate();
	}

	private CalcBizTemplate() {
	}

	/**
	 * 执行规则计算，并选择执行olap/算法计算
	 */
	public final List<BGCell> doService(AlgoCalcRequest request) {
		log.info(StrUtils.format("CalcBizTemplate,request: {}", request.toString()));
		Long modelId = request.getModelId();
		IModelCacheHelper modelCache = this.getModelCache(modelId);
		Long datasetId = request.getDatasetId();
		//数据集的维度必须都在请求范围内，否则不计算
		Set<String> dimensionSet = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		Set<String> requestDimSet = request.getMemberInfo().keySet();
		dimensionSet.removeAll(requestDimSet);
		if (dimensionSet.size() > 0)
			return bgCells;
		OlapManager.getInstance().checkRuleViewNeedUpgrade(request);
		// Working request used for the rest of the run. It carries scope, rules, options and the
		// row/column relation dimensions and lists that compareSave later uses to limit which
		// stored cells it compares.
		AlgoCalcRequest newRequest = new AlgoCalcRequest(modelId, datasetId, request.getViewMap(), request.getMemberInfo(), request.getRules(), request.getOptions());
		newRequest.setRowMemberRelDims(request.getRowMemberRelDims());
		newRequest.setRowMemberRelList(request.getRowMemberRelList());
		newRequest.setColMemberRelDims(request.getColMemberRelDims());
		newRequest.setColMemberRelList(request.getColMemberRelList());
		// 【规则全列表执行】
		newRequest.setRuleExecCommand(request.isRuleExecCommand());
		// Narrows the scope of the working request by each rule's range. The check below then
		// stops the run if any dimension ends up with no members.
		OlapManager.getInstance().filterRulesRangeMember(newRequest, modelCache);
		for (Map.Entry<String,Set<String>> entry: newRequest.getMemberInfo().entrySet())
			if (entry.getValue().isEmpty())
				return bgCells;// 范围过滤后为空，该规则不执行
		List<RuleDto> rules = newRequest.getRules();
		// 记录执行的规则编码，用于计算日志溯源
		String traceOpInfo = rules.stream().map(RuleDto::getNumber).collect(Collectors.joining(","));
		beforeDoService(traceOpInfo);
		// Set unconditionally after beforeDoService, so this run always saves under the
		// business-rule audit event, whatever context existed before.
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
		// checkRuleSimple answers AlgoCalc whenever the request holds more than one rule. The
		// offset split below therefore only happens for a single-rule request.
		CheckResult checkResult = this.checkRuleSimple(newRequest);
		// Requires at least one rule. The offset flag and the algorithm-execution flag are read
		// from the first rule only.
		RuleDto currRuleDto = rules.get(0);
		List<RuleDto> newRules = rules;
		boolean hasOffset = MapUtils.isNotEmpty(currRuleDto.getOffsetMap());
		boolean algoExecOlapRule = currRuleDto.isAlgoExecOlapRule();
		// Splitting applies only to offset rules headed for the cube path that are not flagged to
		// run on the algorithm path. The year split runs first, and its output goes through the
		// per-period split. Year-offset items have their offsets cleared by the first pass, so
		// only ordinary period offsets are left for the second pass.
		if (hasOffset && CheckResult.OlapCalc == checkResult && !algoExecOlapRule) {
			newRules = this.getNewRulesByYearOffsetVar(newRequest, rules);
			newRules = this.getNewRulesByOffset(newRequest, newRules);
		}
		// 单个规则的检查，多个规则需要逐个执行。
		List<String> ruleNumList = newRules.stream().map(RuleDto::getNumber).collect(Collectors.toList());
		log.info(StrUtils.format("CalcBizTemplate,executeRules:{},{}", ruleNumList.size(), StringUtils.join(ruleNumList, ",")));
		// Classification accepts only single-rule requests, so the rule set is reduced to the
		// first split rule. The answer computed from it is then used for every split rule in the
		// loop below.
		newRequest.setRules(Lists.newArrayList(newRules.get(0)));
		checkResult = this.checkRuleSimple(newRequest);
		// Offset rules flagged for algorithm execution are forced onto the algorithm path even
		// when the checker chose the cube path.
		if (hasOffset && CheckResult.OlapCalc == checkResult && algoExecOlapRule) {
			log.info("CalcBizTemplate,algoExecOlapOffsetRule");
			checkResult = CheckResult.AlgoCalc;
		}
		// Each split rule runs as its own single-rule request, with the sandbox check repeated for
		// it first.
		for (RuleDto newRule : newRules) {
			newRequest.setRules(Lists.newArrayList(newRule));
			checkCubeSandbox(modelCache, newRequest);
			if (CheckResult.OlapCalc == checkResult)  {
				bgCells.addAll(this.olapCalcStrategy(newRequest));
			} else {
				bgCells.addAll(this.algoCalcStrategy(newRequest));
			}
		}
		afterDoService();
		return bgCells;
	}

	/**
	 * 检查规则涉及的cube沙箱
	 */
	private void checkCubeSandbox(IModelCacheHelper modelCache, AlgoCalcRequest newRequest) {
			// Any failure while gathering or checking sandboxes is logged and swallowed, so the
			// calculation goes on regardless.
			try {
				// 数据集id去重，防止重复检查
				Set<Long> analysisDatasetIds = new HashSet<>(16);
				analysisDatasetIds.add(newRequest.getDatasetId());
				if (CollectionUtils.isNotEmpty(newRequest.getRules())) {
					RuleDto ruleDto = newRequest.getRules().get(0);
					// 收集右侧科目成员所属的数据集
					Map<String, Map<String, Set<String>>> rightPageMembers = ruleDto.getRightPageMembers();
					// For each right-hand page member group, only the first Account member is
					// looked up. Its dataset is added when it is set.
					for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightPageMembers.entrySet()) {
						Map<String, Set<String>> rightItem = rightEntry.getValue();
						Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
						if (CollectionUtils.isNotEmpty(acc))  {
							Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, acc.iterator().next());
							if (member != null) {
								Long rDataset = member.getDatasetId();
								if (IDUtils.isNotNull(rDataset)) {
									analysisDatasetIds.add(rDataset);
								}
							}
						}
					}
				}
				// Each collected dataset, the request's own included, gets one sandbox check.
				analysisDatasetIds.forEach(anaDatasetId-> AnalysisCubeService.getInstance().checkCubeSandbox(anaDatasetId));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 获取新规则
	 * 优化性能，对含有年份偏移变量的规则进行规则拆分，对规则数据取偏移操作前进行拆分
	 */
	public List<RuleDto> getNewRulesByYearOffsetVar(AlgoCalcRequest request, List<RuleDto> rules) {
		List<RuleDto> newRules = new ArrayList<>(rules.size());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		Dimension bpDim = modelCache.getDimension(bpDimNumber);
		// Number-to-member map over all budget-period members. On duplicate numbers, the first
		// member wins. getBpMembersMapByYearBp uses it to read long numbers.
		List<Member> allMembers = bpDim.getAllMembers(null);
		Map<String, Member> bpMemberMap = allMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
		//遍历每条规则，如果含有偏移成员或变量，规则拆分
		for (RuleDto rule : rules) {
			Map<String, Integer> offsetMap = rule.getOffsetMap();
			// Rules with no offsets, or with no right-hand item marked as a year-offset variable,
			// pass through unchanged.
			boolean hasYearOffsetVar = rule.getRuleRightItemDto().stream().anyMatch(RuleRightItemDto::isYearOffsetVar);
			if (offsetMap.isEmpty() || !hasYearOffsetVar) {
				newRules.add(rule);
				continue;
			}
			//获取规则左侧与请求范围内的预算期间交集
			Map<String, Set<String>> leftMembers = rule.getLeftMembers();
			// Left-side budget periods, or every period (leaves only for LEAF rules) when the left
			// side names none. These are intersected with the request's budget-period scope. An
			// empty intersection keeps the rule unsplit.
			Set<String> bpMembers = this.getBpLeftMembers(bpDim, rule);
			Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
			Sets.SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
			if (CollectionUtils.isEmpty(intersection)) {
				newRules.add(rule);
				continue;
			}
			// Sets.intersection returns a live view, so it is copied into a plain set before
			// sorting.
			bpMembers = new HashSet<>(intersection);
			// Sorted ascending by number, and reversed when any offset is positive. For example,
			// {P01,P02,P03} with an offset of +1 is processed as P03, P02, P01.
			List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
			if (offsetMap.values().stream().anyMatch(offset-> offset > 0)) {
				Collections.reverse(sortList);
			}
			// Groups the sorted periods by year key, keeping the sorted order within and across
			// years.
			Map<String, List<String>> bpMembersMap = this.getBpMembersMapByYearBp(sortList, bpMemberMap);
			Stats.StatItem getNewRulesByYearOffsetVar = stats.createStatItem("getNewRulesByYearOffsetVar");
			getNewRulesByYearOffsetVar.append("srcRule:" + rule.getNumber());
			getNewRulesByYearOffsetVar.append("bpMembersMap-size:" + bpMembersMap.size());
			// One new rule per year key. That year's periods become its left budget-period
			// members.
			for (Map.Entry<String, List<String>> entry : bpMembersMap.entrySet()) {
				String year = entry.getKey();
				List<String> yearBpMembers = entry.getValue();
				RuleDto newRule = new RuleDto();
				try {
					// copyRule carries over every listed property. The collections that differ per
					// split (left members, right items, right member maps) are then replaced with
					// newly built ones rather than edited in place.
					this.copyRule(rule, newRule);
					// 设置规则编码：规则编码_年份
					// 设置左侧成员，主维度 左侧预算期间按年份逐条拆分
					newRule.setNumber(rule.getNumber() + "_" + year);
					this.handleNewLeftMembers(leftMembers, newRule, Sets.newLinkedHashSet(yearBpMembers));

					// A copy with its own budget-period set, so resolved offset periods added
					// later do not change the source rule's union.
					Map<String, Set<String>> newUnionPageRightMembers = this.getNewUnionPageRightMembers(rule);
					Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
					Set<String> notOffsetBpMemSet = new HashSet<>(16);
					Map<String, Integer> keepOffsetMap = new HashMap<>(16);
					List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
					List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
						Integer periodOffset = ruleRightItemDto.getPeriodOffset();
						String memberKey = ruleRightItemDto.getMemberKey();
						// Year-offset-variable items with an offset are resolved against this year
						// and replaced by a copy without offset. All other items are kept as they
						// are, and their offset entries are kept too.
						if(periodOffset != null && ruleRightItemDto.isYearOffsetVar()) {
							Member memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, year, ruleRightItemDto.getPeriodOffset(), ruleRightItemDto.getDefinePeriod());
							RuleRightItemDto newRuleRightItemDto = this.getNewRuleRightItemDto(newUnionPageRightMembers, newRightItemBpMemMap, notOffsetBpMemSet, ruleRightItemDto, memberOffset);
							newRuleRightItemDtoList.add(newRuleRightItemDto);
						} else {
							newRuleRightItemDtoList.add(ruleRightItemDto);
							this.putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
						}
					}
					// 设置RuleRightItemDto ，剔除跨年变量的偏移
					newRule.setRuleRightItemDto(newRuleRightItemDtoList);
					// 设置合并的页面上的取数维度主成员
					newRule.setUnionPageRightMembers(newUnionPageRightMembers);
					// 设置取数的成员源数据：放偏移后的bp成员
					Map<String, Map<String, Set<String>>> newRightMembers = this.getNewRightMembers(rule.getRightMembers(), notOffsetBpMemSet);
					newRule.setRightMembers(newRightMembers);
					// 设置合并的取数维度成员
					Map<String, Map<String, Set<String>>> newRightPageMembers = this.getNewRightMembers(rule.getRightPageMembers(), notOffsetBpMemSet);
					newRule.setRightPageMembers(newRightPageMembers);

					// 把变年份偏移的成员加入到新的取数集中
					this.addOffsetBpMemberToNewRightMembers(newRightItemBpMemMap, newRightMembers, newRightPageMembers);

					// 设置保留偏移的维度
					this.handleKeepOffsetMap(rule, newRule, keepOffsetMap);

					// References to items whose target period does not exist are replaced in the
					// formula text.
					String formulaString = getNewFormulaString(rule, notOffsetBpMemSet);

					if (notOffsetBpMemSet.size() > 0) {
						getNewRulesByYearOffsetVar.append("notYearOffsetBpMem-rule:" + newRule.getNumber());
						getNewRulesByYearOffsetVar.append("notYearOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
					}

					newRule.setFormulaString(formulaString);
					newRules.add(newRule);
				} catch (Exception e) {
					log.error("getNewRulesByYearOffsetVar-error:", e);
					throw new KDBizException(e.getMessage());
				}
			}
			getNewRulesByYearOffsetVar.close();
		}
		return newRules;
	}


	/**
	 * The budget-period set is copied into a new HashSet so that getNewRuleRightItemDto can add
	 * resolved periods without touching the source rule. Sets of other dimensions are shared with
	 * the source.
	 */
	private Map<String, Set<String>> getNewUnionPageRightMembers(RuleDto rule) {
		if (rule == null || rule.getUnionPageRightMembers() == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		Map<String, Set<String>> newUnionPageRightMembers = new HashMap<>(16);

		rule.getUnionPageRightMembers().forEach((dimNum, members) -> {
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
				newUnionPageRightMembers.put(dimNum, new HashSet<>(members));
			} else {
				newUnionPageRightMembers.put(dimNum, members);
			}
		});

		return newUnionPageRightMembers;
	}

	/**
	 * The new map is installed on the rule before it is filled. The budget-period entry is
	 * replaced with the given set. putIfAbsent adds that set when the source's left side had no
	 * budget-period dimension, so every split rule names its periods.
	 */
	private void handleNewLeftMembers(Map<String, Set<String>> leftMembers, RuleDto newRule, Set<String> bpMemberSet) {
		if (leftMembers == null || newRule == null || bpMemberSet == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		Map<String, Set<String>> newLeftMembers = new HashMap<>(leftMembers.size());
		newRule.setLeftMembers(newLeftMembers);

		for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
			String dimNum = entry.getKey();
			if (bpDimNumber.equals(dimNum)) {
				newLeftMembers.put(bpDimNumber, bpMemberSet);
			} else {
				newLeftMembers.put(dimNum, entry.getValue());
			}
		}

		newLeftMembers.putIfAbsent(bpDimNumber, bpMemberSet);
	}

	/**
	 * When the rule's left side names no budget periods, all members of the dimension are used:
	 * only leaves when newLeafFeature is LEAF, otherwise every member.
	 */
	private Set<String> getBpLeftMembers(Dimension bpDim, RuleDto rule) {
		if (bpDim == null || rule == null || rule.getLeftMembers() == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		Set<String> bpMembers = rule.getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
		if (CollectionUtils.isEmpty(bpMembers)) {

			if (rule.getNewLeafFeature() == LeafFeature.LEAF) {
				bpMembers = bpDim.getAllMembers().stream()
						.filter(Member::isLeaf)
						.map(BaseCache::getNumber)
						.collect(Collectors.toSet());
			} else {
				bpMembers = bpDim.getAllMembers().stream()
						.map(BaseCache::getNumber)
						.collect(Collectors.toSet());
			}
		}
		return bpMembers;
	}


	/**
	 * With no unresolved items (or an empty set), the original formula is returned unchanged, or
	 * an empty string for a null rule.
	 */
	private String getNewFormulaString(RuleDto rule, Set<String> notOffsetBpMemSet) {
		if (rule == null || notOffsetBpMemSet == null || notOffsetBpMemSet.isEmpty()) {
			return rule != null ? rule.getFormulaString() : "";
		}

		String formulaString = rule.getFormulaString();

		for (String memberKey : notOffsetBpMemSet) {
			// The bracket is escaped so it matches literally. The key is inserted without
			// escaping, so it is matched as regular-expression text. Key k1 gives pattern
			// MBR:\[k1], which turns "MBR:[k1]" into "1*null".
			String memberKeyStr = "MBR:\\[" + memberKey + "]";
			formulaString = formulaString.replaceAll(memberKeyStr, "1*null");
		}

		return formulaString;
	}


	/**
	 * Installs the kept offsets on the split rule, then trims the rule's JSON period-offset map to
	 * the same keys. For example, source {"a":1,"b":-1} with kept key b gives {"b":-1}. When no
	 * keys remain, the period offset is set to null.
	 */
	private void handleKeepOffsetMap(RuleDto rule, RuleDto newRule, Map<String, Integer> keepOffsetMap) {
		if (keepOffsetMap == null) {
			return;
		}

		newRule.setOffsetMap(keepOffsetMap);

		Map<String, Long> periodOffsetMap = JsonUtils.readValue(rule.getPeriodOffset(), new TypeReference<Map<String, Long>>() {
		});
		Map<String, Long> keptPeriodOffsetMap = new HashMap<>(periodOffsetMap.size());

		for (String memberKey : keepOffsetMap.keySet()) {
			if (periodOffsetMap.containsKey(memberKey)) {
				keptPeriodOffsetMap.put(memberKey, periodOffsetMap.get(memberKey));
			}
		}

		newRule.setPeriodOffset(!keptPeriodOffsetMap.isEmpty() ? JsonUtils.getJsonString(keptPeriodOffsetMap) : null);
	}

	/**
	 * For each resolved item key, its resolved period is added to both right member maps.
	 */
	private void addOffsetBpMemberToNewRightMembers(Map<String, String> newRightItemBpMemMap, Map<String, Map<String, Set<String>>> newRightMembers, Map<String, Map<String, Set<String>>> newRightPageMembers) {
		if (newRightItemBpMemMap == null || newRightMembers == null || newRightPageMembers == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();

		newRightItemBpMemMap.forEach((memKey, bpMemNum) -> {
			updateRightMemberMap(newRightMembers, bpDimNumber, memKey, bpMemNum);
			updateRightMemberMap(newRightPageMembers, bpDimNumber, memKey, bpMemNum);
		});
	}

	/**
	 * Entries missing for the key are skipped. Only existing entries get the budget-period
	 * dimension added or extended.
	 */
	private void updateRightMemberMap(Map<String, Map<String, Set<String>>> newRightMembers, String bpDimNumber, String memKey, String bpMemNum) {
		if (newRightMembers == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		Map<String, Set<String>> rightMemMap = newRightMembers.get(memKey);
		if (rightMemMap != null) {
			Set<String> bpMemSet = rightMemMap.computeIfAbsent(bpDimNumber, k -> new HashSet<>(16));
			bpMemSet.add(bpMemNum);
		}
	}

	/**
	 * Drops the entries of unresolved item keys. Each kept entry gets a new inner map with a
	 * copied budget-period set, while other dimension sets stay shared with the source.
	 */
	private Map<String, Map<String, Set<String>>> getNewRightMembers(Map<String, Map<String, Set<String>>> rightMembers, Set<String> notOffsetBpMemSet) {
		if (notOffsetBpMemSet == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		Map<String, Map<String, Set<String>>> newRightMembers = new HashMap<>(rightMembers.size());
		rightMembers.forEach((memKey, rightMemberMap) -> {
			if (!notOffsetBpMemSet.contains(memKey)) {
				Map<String, Set<String>> newRightMemberMap = new HashMap<>(rightMemberMap.size());
				rightMemberMap.forEach((dim, memSet) -> {
					if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
						newRightMemberMap.put(dim, new HashSet<>(memSet));
					} else {
						newRightMemberMap.put(dim, memSet);
					}
				});

				newRightMembers.put(memKey, newRightMemberMap);
			}
		});
		return newRightMembers;
	}

	/**
	 * Builds a copy of the item with a new formula member list, in which the member objects
	 * themselves are shared. The copy's period offset is always cleared so the offset is not
	 * applied a second time.
	 */
	private RuleRightItemDto getNewRuleRightItemDto(Map<String, Set<String>> newUnionPageRightMembers,
													Map<String, String> newRightItemBpMemMap, Set<String> notOffsetBpMemSet,
													RuleRightItemDto ruleRightItemDto, Member memberOffset) {
		if (newUnionPageRightMembers == null || newRightItemBpMemMap == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		String memberKey = ruleRightItemDto.getMemberKey();

		RuleRightItemDto newRuleRightItemDto = new RuleRightItemDto();
		copyRuleRightItemDto(ruleRightItemDto, newRuleRightItemDto);
		List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
		List<FormulaMemberDto> newFormulaMemberList = new ArrayList<>(16);
		newRuleRightItemDto.setFormulaMemberList(newFormulaMemberList);
		newFormulaMemberList.addAll(formulaMemberList);
		FormulaMemberDto formulaMemberDto = new FormulaMemberDto();

		// When the target period exists, it is appended as a non-variable budget-period formula
		// member and added to a copied reference map. It is also recorded in newRightItemBpMemMap
		// and merged into the union page budget-period set.
		if (memberOffset != null) {
			formulaMemberDto.setId(memberOffset.getId());
			String bpMemberNum = memberOffset.getNumber();
			formulaMemberDto.setNumber(bpMemberNum);
			formulaMemberDto.setLongNumber(memberOffset.getLongNumber());
			formulaMemberDto.setName(memberOffset.getName());
			formulaMemberDto.setDimNumber(bpDimNumber);
			formulaMemberDto.setDimShortNumber(SysDimensionEnum.BudgetPeriod.getShortNumber());
			formulaMemberDto.setVariable(false);
			newFormulaMemberList.add(formulaMemberDto);
			Map<String, Set<String>> refMemberMap = ruleRightItemDto.getRefMemberMap();
			Map<String, Set<String>> newRefMemberMap = new HashMap<>(16);
			refMemberMap.forEach((dim, memSet) -> {
				if (bpDimNumber.equals(dim)) {
					newRefMemberMap.put(dim, new LinkedHashSet<>(memSet));
				} else {
					newRefMemberMap.put(dim, memSet);
				}
			});

			Set<String> bpMemberSet = newRefMemberMap.computeIfAbsent(bpDimNumber, k -> new LinkedHashSet<>(16));
			bpMemberSet.add(bpMemberNum);
			newRuleRightItemDto.setRefMemberMap(newRefMemberMap);
			newRightItemBpMemMap.put(memberKey, bpMemberNum);
			for (Map.Entry<String, Set<String>> setEntry : newRefMemberMap.entrySet()) {
				String dimNumber = setEntry.getKey();
				if (!bpDimNumber.equals(dimNumber)) {
					continue;
				}
				Set<String> refMember = setEntry.getValue();
				newUnionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
			}
		} else {
			notOffsetBpMemSet.add(memberKey);
		}

		newRuleRightItemDto.setPeriodOffset(null);
		return newRuleRightItemDto;
	}

	/**
	 * 获取新规则
	 * 优化性能，对含有期间偏移的规则按左侧预算期间逐个拆分，对规则数据取偏移操作前进行拆分
	 */
	public List<RuleDto> getNewRulesByOffset(AlgoCalcRequest request, List<RuleDto> rules) {
		// Same splitting as the year variant, but each left budget period gets its own rule, and
		// only ordinary (non-year-variable) offsets are resolved.
		List<RuleDto> newRules = new ArrayList<>(rules.size());
		IModelCacheHelper modelCache = getModelCache(request.getModelId());
		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		Dimension bpDim = modelCache.getDimension(bpDimNumber);
		//遍历每条规则，如果含有偏移成员或变量，规则拆分
		for (RuleDto rule : rules) {
			Map<String, Integer> offsetMap = rule.getOffsetMap();
			// Only rules with an empty offset map pass through here. Year-split rules whose
			// remaining offsets were all year variables arrive with empty maps and stay as they
			// are.
			if (offsetMap.isEmpty()) {
				newRules.add(rule);
				continue;
			}
			Map<String, Set<String>> leftMembers = rule.getLeftMembers();
			Set<String> bpMembers = this.getBpLeftMembers(bpDim, rule);
			Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
			Sets.SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
			if (CollectionUtils.isEmpty(intersection)) {
				newRules.add(rule);
				continue;
			}
			bpMembers = new HashSet<>(intersection);
			List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
			if (offsetMap.values().stream().anyMatch(offset-> offset > 0)) {
				Collections.reverse(sortList);
			}
			Stats.StatItem getNewRulesByOffset = stats.createStatItem("getNewRulesByOffset");
			getNewRulesByOffset.append("srcRule:" + rule.getNumber());
			getNewRulesByOffset.append("bpMembers-size:" + bpMembers.size());
			// One rule per period in sorted order, numbered like R1_P for rule R1 and period P,
			// with that single period as its left budget-period set.
			for (String bpMember : sortList) {
				RuleDto newRule = new RuleDto();
				try {
					this.copyRule(rule, newRule);
					newRule.setNumber(rule.getNumber() + "_" + bpMember);
					// 设置左侧成员，主维度
					this.handleNewLeftMembers(leftMembers, newRule, Sets.newHashSet(bpMember));
					Map<String, Set<String>> newUnionPageRightMembers = this.getNewUnionPageRightMembers(rule);
					Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
					Set<String> notOffsetBpMemSet = new HashSet<>(16);
					Map<String, Integer> keepOffsetMap = new HashMap<>(16);
					List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
					List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
						Integer periodOffset = ruleRightItemDto.getPeriodOffset();
						String memberKey = ruleRightItemDto.getMemberKey();
						// Only items with a non-zero offset that are not year variables are
						// resolved, by shifting from this rule's period through getMemberOffset.
						// Zero-offset and year-variable items are kept with their offsets.
						if (periodOffset != null && periodOffset != 0 && !ruleRightItemDto.isYearOffsetVar()) {
							Member memberOffset = modelCache.getMemberOffset(bpDimNumber, bpMember, periodOffset);
							RuleRightItemDto newRuleRightItemDto = this.getNewRuleRightItemDto(newUnionPageRightMembers, newRightItemBpMemMap, notOffsetBpMemSet, ruleRightItemDto, memberOffset);
							newRuleRightItemDtoList.add(newRuleRightItemDto);
						} else {
							this.putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
							newRuleRightItemDtoList.add(ruleRightItemDto);
						}
					}
					// 设置RuleRightItemDto ，剔除期间偏移
					newRule.setRuleRightItemDto(newRuleRightItemDtoList);
					// 设置合并的页面上的取数维度主成员
					newRule.setUnionPageRightMembers(newUnionPageRightMembers);
					// 设置取数的成员源数据：放偏移后的bp成员
					Map<String, Map<String, Set<String>>> newRightMembers = this.getNewRightMembers(rule.getRightMembers(), notOffsetBpMemSet);
					newRule.setRightMembers(newRightMembers);
					// 设置合并的取数维度成员
					Map<String, Map<String, Set<String>>> newRightPageMembers = this.getNewRightMembers(rule.getRightPageMembers(), notOffsetBpMemSet);
					newRule.setRightPageMembers(newRightPageMembers);

					// 把偏移后的预算期间成员加入到新的取数集中
					this.addOffsetBpMemberToNewRightMembers(newRightItemBpMemMap, newRightMembers, newRightPageMembers);

					// 设置保留偏移的维度
					this.handleKeepOffsetMap(rule, newRule, keepOffsetMap);

					String formulaString = getNewFormulaString(rule, notOffsetBpMemSet);

					if (notOffsetBpMemSet.size() > 0) {
						getNewRulesByOffset.append("notOffsetBpMem-rule:" + newRule.getNumber());
						getNewRulesByOffset.append("notOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
					}
					newRule.setFormulaString(formulaString);
					newRules.add(newRule);
				} catch (Exception e) {
					log.error("getNewRulesByOffset-error:", e);
					throw new KDBizException(e.getMessage());
				}
			}
			getNewRulesByOffset.close();
		}
		return newRules;
	}

	/**
	 * An empty member key is rejected. A key absent from the source offsets adds nothing.
	 */
	private void putKeepOffsetMap(Map<String, Integer> offsetMap, Map<String, Integer> keepOffsetMap, String memberKey) {
		if (offsetMap == null || keepOffsetMap == null || StringUtils.isEmpty(memberKey)) {
			throw new KDBizException("Invalid input parameters.");
		}

		if (offsetMap.containsKey(memberKey)) {
			keepOffsetMap.put(memberKey, offsetMap.get(memberKey));
		}
	}

	/**
	 * Copies the listed properties one by one. Any property not named here is left at its default
	 * on the copy, and the caller then overrides the formula list, reference map and period
	 * offset.
	 */
	private void copyRuleRightItemDto(RuleRightItemDto ruleRightItemDto, RuleRightItemDto newRuleRightItemDto) {
		newRuleRightItemDto.setMemberKey(ruleRightItemDto.getMemberKey());
		newRuleRightItemDto.setPeriodOffset(ruleRightItemDto.getPeriodOffset());
		newRuleRightItemDto.setDataSetId(ruleRightItemDto.getDataSetId());
		newRuleRightItemDto.setSkipDimList(ruleRightItemDto.getSkipDimList());
		newRuleRightItemDto.setLoop(ruleRightItemDto.isLoop());
		newRuleRightItemDto.setFunctionRefDimList(ruleRightItemDto.getFunctionRefDimList());
		newRuleRightItemDto.setFormulaMemberList(ruleRightItemDto.getFormulaMemberList());
		newRuleRightItemDto.setRefMemberMap(ruleRightItemDto.getRefMemberMap());
		newRuleRightItemDto.setFilterRefMemberMap(ruleRightItemDto.getFilterRefMemberMap());
		newRuleRightItemDto.setRefFunctionKey(ruleRightItemDto.getRefFunctionKey());
		newRuleRightItemDto.setRefFunctionDimView(ruleRightItemDto.getRefFunctionDimView());
		newRuleRightItemDto.setYvLeftYearBp(ruleRightItemDto.getYvLeftYearBp());
		newRuleRightItemDto.setYvRelationHasMem(ruleRightItemDto.isYvRelationHasMem());
		newRuleRightItemDto.setYearOffsetVar(ruleRightItemDto.isYearOffsetVar());
		newRuleRightItemDto.setDefinePeriod(ruleRightItemDto.getDefinePeriod());
	}

	/**
	 * Split rules get exactly these properties. A property added to RuleDto but missing here would
	 * be left unset on every split rule.
	 */
	private void copyRule(RuleDto rule, RuleDto newRule) {
		newRule.setId(rule.getId());
		newRule.setModelId(rule.getModelId());
		newRule.setNumber(rule.getNumber());
		newRule.setName(rule.getName());
		newRule.setUseScope(rule.getUseScope());
		newRule.setFormulaString(rule.getFormulaString());
		newRule.setStatus(rule.getStatus());
		newRule.setMdxLeft(rule.getMdxLeft());
		newRule.setMdxRight(rule.getMdxRight());
		newRule.setLeafFeature(rule.getLeafFeature());
		newRule.setNewLeafFeature(rule.getNewLeafFeature());
		newRule.setPeriodOffset(rule.getPeriodOffset());
		newRule.setSuccessors(rule.getSuccessors());
		newRule.setOffSuccessors(rule.getOffSuccessors());
		newRule.setDimRefProp(rule.getDimRefProp());
		newRule.setGroupId(rule.getGroupId());
		newRule.setBizCtrlRangeId(rule.getBizCtrlRangeId());
		newRule.setMainDimensionId(rule.getMainDimensionId());
		newRule.setOffsetMap(rule.getOffsetMap());
		newRule.setLeftMembers(rule.getLeftMembers());
		newRule.setRightMembers(rule.getRightMembers());
		newRule.setRightMemberCacheNav(rule.getRightMemberCacheNav());
		newRule.setUnionPageRightMembers(rule.getUnionPageRightMembers());
		newRule.setRightPageMembers(rule.getRightPageMembers());
		newRule.setFunctions(rule.getFunctions());
		newRule.setDataSetId(rule.getDataSetId());
		newRule.setRuleRightItemDto(rule.getRuleRightItemDto());
		newRule.setSkipSelf(rule.isSkipSelf());
		newRule.setCalcRefMember(rule.getCalcRefMember());
		newRule.setIfHasNotParam(rule.isIfHasNotParam());
		newRule.setViewMap(rule.getViewMap());
		newRule.setMainDimensionViewId(rule.getMainDimensionViewId());
		newRule.setRuleView(rule.getRuleView());
		newRule.setLeftMainMemNotCalc(rule.isLeftMainMemNotCalc());
		newRule.setOriRightMembers(rule.getOriRightMembers());
		// 设置年份和期间偏移属性
		newRule.setYearOffsetMap(rule.getYearOffsetMap());
		newRule.setDefinePeriodMap(rule.getDefinePeriodMap());
		// 设置年初偏移属性
		newRule.setPriorOffsetDim(rule.getPriorOffsetDim());
		newRule.setPriorOffsetMap(rule.getPriorOffsetMap());
		newRule.setShrekRealNumCalc(rule.getShrekRealNumCalc());
		newRule.setAlgoExecOlapRule(rule.isAlgoExecOlapRule());

	}

	/**
	 * @return K年，V 预算期间
	 */
	private Map<String, List<String>> getBpMembersMapByYearBp(List<String> sortList, Map<String, Member> bpMemberMap) {
		if (sortList == null || bpMemberMap == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		Map<String, List<String>> bpMembersMap = new LinkedHashMap<>(sortList.size());
		for (String bpMember : sortList) {
			Member member = bpMemberMap.get(bpMember);
			if (member != null) {
				String longNumber = member.getLongNumber();
				String[] split = longNumber.split("!");
				if (split.length > 1) {
					String yearNum = split[1];
					List<String> bpMembers = bpMembersMap.computeIfAbsent(yearNum, v -> Lists.newArrayListWithExpectedSize(16));
					bpMembers.add(member.getNumber());
				}
			}
		}
		return bpMembersMap;
	}

	/**
	 * Works on a local result list, separate from the shared field. With rule filtering enabled, a
	 * rule outside the scope yields an empty list without calculating or saving.
	 */
	public List<BGCell> algoCalcStrategy(AlgoCalcRequest request) {
		Stats.StatItem algoCalc = stats.createStatItem("algoCalc");
		List<BGCell> bgCells = new ArrayList<>(16);
		List<RuleDto> rules = request.getRules();
		// 按计算范围过滤规则，不在范围内则不计算
		if (request.getOptions().getNeedFilterRule()) {
			List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules,null);
			if (ruleDtos.isEmpty()) {
				algoCalc.appendAndClose("rule is not in scope.");
				return bgCells;
			}
			request.setRules(ruleDtos);
		}
		bgCells = this.algoCalc(request);
		algoCalc.close();
		Stats.StatItem save = this.stats.createStatItem("save");
		// Computed cells are saved through compareSave. The list returned is then either the
		// computed cells or, when returnChangeData is set, the cells that actually changed in
		// storage.
		List<BGCell> changeCells = this.compareSave(request, bgCells);
		if (calcOption.isReturnChangeData()) {
			bgCells = changeCells;
		}
		save.close();
		return bgCells;
	}

	private void afterDoService() {
		// Logs the total result count and the first cell as a sample, or "null" when there are
		// none.
		stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), bgCells.isEmpty() ? "null" : bgCells.get(0).toString()));
		log.info(stats.toString("budget-olap-log:"));
	}

	public List<BGCell> olapCalcStrategy( AlgoCalcRequest request) {
		Stats.StatItem shrekCalc = this.stats.createStatItem("shrekCalc");
		List<BGCell> bgCells = new ArrayList<>(16);
		Map<String, Set<String>> memberInfo = request.getMemberInfo();
		IModelCacheHelper modelCache = this.getModelCache(request.getModelId());
		// This checks the LeafFeature type named in full here, which is a different type from the
		// imported LeafFeature used in getBpLeftMembers.
		if (request.getRules().get(0).getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
			//规则只计算明细时，剔除范围中的非明细成员
			memberInfo = this.filterLeafScope(memberInfo, request, modelCache);
		}
		if (memberInfo == null) {
			shrekCalc.appendAndClose("rule is leaf and calc range NoLeaf.don't calc");
			return bgCells;
		}
		//按需返回变化的数据
		ReturnChangeDataStrategy returnChangeDataStrategy = new ReturnChangeDataStrategy(calcOption.isReturnChangeData());
		//规则计算前获取计算范围的成员结果，和规则计算后的结果对比，过滤掉没有变化的成员
		returnChangeDataStrategy.queryBefore(new QueryRequest(request.getModelId(), request.getDatasetId(), memberInfo));
		ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(request.getModelId(), request.getDatasetId(), memberInfo, request.getRules().get(0), true);
		shrekCalcRequest.setRuleExecCommand(request.isRuleExecCommand());
		Options options = request.getOptions();
		if(options != null){
			// The real-number calculation flag is passed on only when options are present.
			shrekCalcRequest.setExeCalcRealNum(options.getExeCalcRealNum());
		}
		this.shrekCalc(shrekCalcRequest);
		bgCells = returnChangeDataStrategy.getChangeData();
		shrekCalc.close();
		return bgCells;

	}

	/**
	 * Trace info is set only when no save context exists yet. doService calls this before it sets
	 * the context itself, so from there the trace is set unless the caller already set a context.
	 */
	public void beforeDoService(String traceOpInfo) {
		if (OlapContext.getSaveDataContext() == null) {
			OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
			OlapTraceServiceHelper.setTraceOpInfo(traceOpInfo);//计算日志溯源信息
		}
	}

	/**
	 * 过滤 范围,如果范围全部是非明细,则不执行
	 *
	 * @param ruleScope 范围
	 * @return 明细范围
	 */
	private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, AlgoCalcRequest request, IModelCacheHelper modelCache) {
		// Keeps, per dimension, only members found as leaves in the rule's view for that
		// dimension. If a dimension has no leaves, the result is null. For example, Entity {E1
		// leaf, E2 parent} becomes {E1}, while an Account scope of only parents yields null.
		Map<String, Set<String>> leafScope = new HashMap<>(16);
		Map<String, Long> viewMap = request.getRules().get(0).getViewMap();
		for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
			String dimNumber = entry.getKey();
			Set<String> members = entry.getValue();
			Set<String> leafMembers = new HashSet<>(members.size());
			for (String memberNumber : members) {
				Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
				//兼容没有找到成员的情况
				if (member != null && member.isLeaf()) {
					leafMembers.add(memberNumber);
				}
			}
			if (!leafMembers.isEmpty()) {
				leafScope.put(dimNumber, leafMembers);
			} else {
				return null;
			}
		}
		return leafScope;
	}

	public CheckResult checkRuleSimple(AlgoCalcRequest request) {
		IModelCacheHelper modelCache = this.getModelCache(request.getModelId());
		// Zero or several rules fall outside the simple-rule check and go to the algorithm path.
		if (request.getRules().size() != 1) {
			//不在检查简单业务规则功能范畴内
			return CheckResult.AlgoCalc;
		}
		RuleDto ruleDto = request.getRules().get(0);
		return CheckRuleSimpleUtils.check(modelCache, ruleDto);
	}

	private void shrekCalc(ShrekCalcRequest request) {
		RuleDto ruleDto = request.getRule();
		Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
		parse2RPN.parse();
		// The parsed formula must be a binary expression whose left side is an MDX member
		// expression. Anything else fails on these casts.
		BinaryExpr binaryExpr = ((BinaryExpr) parse2RPN.getExpr());
		IModelCacheHelper modelCache = this.getModelCache(request.getModelId());
		Long mainDimensionId = ruleDto.getMainDimensionId();
		Dimension dimension = modelCache.getDimension(mainDimensionId);
		List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
		// Item lookup by member key. Collectors.toMap throws if two items share a key.
		Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream().collect(
				Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
		Environment env = new Environment();
		env.setRuleDto(ruleDto);
		env.setBizModelId(request.getDatasetId());
		env.setMainDimNumber(dimension.getNumber());//主维度
		env.setLeftMembers(ruleDto.getLeftMembers());//左侧成员集
		env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
		env.setModelCache(modelCache);
		IExpress right = binaryExpr.getRight();
		boolean isNumWord = right instanceof NumberExpr || right instanceof WordExpr;
		// Hash join is turned on only when the right side is not a literal number or word, the
		// formula contains no "+" or "-", and it has more than one right-hand item.
		if (!isNumWord && !org.apache.commons.lang3.StringUtils.containsAny(ruleDto.getFormulaString(), "+", "-")
				&& ruleRightItemDto.size() > 1) {
			env.setHashJoin(true);
		}
		String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);
		FunReturnType leftReturnType = OlapManager.getInstance().getFunReturnType(modelCache, ruleDto);
		env.setLeftReturnType(leftReturnType);
		String rightMdx = right.toShrekString(env);

		// 左侧指标为数值型时，才加上round
		String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
		Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
		boolean isMetNumber = MetricDataTypeEnum.isNumber(metricDimension.getMember(null, metNumber).getDatatype());
		if( isMetNumber && ParamQueryServiceHelper.getBoolean(modelCache.getModelobj().getId(), ParamEnum.BG094)) {
			//开启计算精度处理参数时，按指标精度取整
			Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
			// For example, a right side X with a metric precision of 2 becomes round(X, 2).
			rightMdx = "round(" + rightMdx + ", " + metric.getDecimalnum() + ")";
		}
		String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
		List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));

		Map<String, Set<String>> memberInfo = request.getMemberInfo();
		Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());
		// Dimensions absent from the left side keep the request scope. Left dimensions are
		// narrowed to left members within scope; for example, left Account {A1,A2} with scope
		// {A2,A3} gives {A2}. An empty intersection ends the calculation silently with nothing
		// run.
		for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
			Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
			if (leftSet == null) {
				calcInfos.put(entry.getKey(), entry.getValue());
			} else {
				HashSet<String> calcMembers = new HashSet<>(leftSet);
				calcMembers.retainAll(entry.getValue());
				if (calcMembers.isEmpty()) {
					//左侧成员在当前的范围内不存在，不在范围内，直接忽略
					return;
				}
				calcInfos.put(entry.getKey(), calcMembers);
			}
		}
		try {
			OlapExecuteOption olapExecuteOption = new OlapExecuteOption();
			Boolean shrekRealNumCalc = ruleDto.getShrekRealNumCalc();
			// 规则执行命令或计算实数时，按规则配置设置全量计算模式
			if (request.isRuleExecCommand() || request.getExeCalcRealNum()) {
				this.setOlapExeOpFullCompute(olapExecuteOption, shrekRealNumCalc);
			}
			BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), cubeNumber, dimension.getNumber(), calcInfos,
					rules, request.isAddLog(), olapExecuteOption);
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(ResManager.loadResFormat("规则“%1”执行失败“%2”,请联系管理员处理。",
					"CalcBizTemplate_1", "epm-eb-olap", ruleDto.getNumber(), e.getMessage()));
		}
	}

	private void setOlapExeOpFullCompute(OlapExecuteOption olapExecuteOption, Boolean shrekRealNumCalc) {
		// A null setting counts as false, so only an explicit true selects full compute.
		olapExecuteOption.setFullComputeMode(BooleanUtils.isTrue(shrekRealNumCalc));// 非空情况下，为true就是全量模式
	}

	private List<BGCell> algoCalc(AlgoCalcRequest request) {
		return OlapManager.getInstance().singleCalc(request);
	}

	private List<BGCell> compareSave(AlgoCalcRequest request, List<BGCell> cells) {

		// The scope sets are copied so that narrowing the budget period below does not change the
		// request's own scope.
		Map<String, Set<String>> copyMap = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());
		request.getMemberInfo().forEach((k, v) -> copyMap.put(k, new HashSet<>(v)));
		QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), copyMap);
		// Budget periods are narrowed to the rule's left periods within scope, and left alone when
		// the intersection is empty.
		Set<String> ruleBpMembers = request.getRules().get(0).getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
		if (CollectionUtils.isNotEmpty(ruleBpMembers)) {
			Set<String> calcBpMembers = req.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
			Sets.SetView<String> intersection = Sets.intersection(ruleBpMembers, calcBpMembers);
			if (CollectionUtils.isNotEmpty(intersection)) {
				req.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(intersection));
			}
		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
		OlapReadOption option = new OlapReadOption();
		if (request.getOptions() != null) {
			option.setHasDimHead(request.getOptions().isHasDimHead());
		}
		List<BGCell> oldCells = OlapManager.getInstance().queryList(req, option);

		Set<String> rowSet = new HashSet<>(16);
		Set<String> colSet = new HashSet<>(16);
		// Row keys are built from each relation row after index 0 by joining members with "#"; for
		// example, ["E1","A1"] gives "E1#A1#". Column keys are only built when row relations
		// exist.
		if (CollectionUtils.isNotEmpty(request.getRowMemberRelList())) {
			for (int i = 0; i < request.getRowMemberRelList().size(); i++) {
				if (i == 0) continue;
				String[] row = request.getRowMemberRelList().get(i);
				StringBuilder rowKey = new StringBuilder();
				for (String mem : row) {
					rowKey.append(mem).append("#");
				}
				rowSet.add(rowKey.toString());
			}
			if (CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
				for (int i = 0; i < request.getColMemberRelList().size(); i++) {
					if (i == 0) continue;
					String[] row = request.getColMemberRelList().get(i);
					StringBuilder rowKey = new StringBuilder();
					for (String mem : row) {
						rowKey.append(mem).append("#");
					}
					colSet.add(rowKey.toString());
				}
			}
			// Drops stored cells whose members on the row relation dimensions, joined the same
			// way, form no listed key. The column filter does the same.
			oldCells.removeIf(e -> {
				StringBuilder rowKey = new StringBuilder();
				for (String rowDim : request.getRowMemberRelDims()) {
					String mem = e.getMemberMap().get(rowDim);
					rowKey.append(mem).append("#");
				}
				return !rowSet.contains(rowKey.toString());
			});
			if (CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
				oldCells.removeIf(e -> {
					StringBuilder rowKey = new StringBuilder();
					for (String rowDim : request.getColMemberRelDims()) {
						String mem = e.getMemberMap().get(rowDim);
						rowKey.append(mem).append("#");
					}
					return !colSet.contains(rowKey.toString());
				});
			}
		}
		Long busModelByDataSet = modelCache.getBusModelByDataSet(request.getDatasetId());
		RuleDto ruleDto = request.getRules().get(0);
		filterLeafCells(modelCache, oldCells, busModelByDataSet, ruleDto);

		List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
		// Only cells that differ from the stored values are saved.
		List<BGCell> changeCell = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);
		SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCell);
		this.writeOption.setDataLockThrowErr(false);

		OlapManager.getInstance().saveList(saveRequest, writeOption);
		// Reads again after saving and filters the same way. The returned difference reflects what
		// storage actually changed, which can be less than what was computed.
		List<BGCell> newDbCells = OlapManager.getInstance().queryList(req, option);
		if (!rowSet.isEmpty()) {
			newDbCells.removeIf(e -> {
				StringBuilder rowKey = new StringBuilder();
				for (String rowDim : request.getRowMemberRelDims()) {
					String mem = e.getMemberMap().get(rowDim);
					rowKey.append(mem).append("#");
				}
				return !rowSet.contains(rowKey.toString());
			});
		}
		if (!colSet.isEmpty()) {
			newDbCells.removeIf(e -> {
				StringBuilder rowKey = new StringBuilder();
				for (String rowDim : request.getColMemberRelDims()) {
					String mem = e.getMemberMap().get(rowDim);
					rowKey.append(mem).append("#");
				}
				return !colSet.contains(rowKey.toString());
			});
		}
		filterLeafCells(modelCache, newDbCells, busModelByDataSet, ruleDto);
		return AlgoCalcUtils.getChangeCell(oldCells, newDbCells, dimensionList);
	}

	private void filterLeafCells(IModelCacheHelper modelCache, List<BGCell> bgCells, Long busModelByDataSet, RuleDto ruleDto) {
		// For NOTLEAF rules, a cell is kept only if at least one of its members is found and is
		// not a leaf. Cells made up only of leaf or unknown members are removed.
		if (ruleDto.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.NOTLEAF && bgCells.size() > 0) {
			bgCells.removeIf(e -> {
				Map<String, String> memberMap = e.getMemberMap();
				for (Map.Entry<String, String> entry : memberMap.entrySet()) {
					Member member = modelCache.getMemberByAnyView(busModelByDataSet, entry.getKey(), entry.getValue());
					if (member != null && !member.isLeaf()) {
						return false;
					}
				}
				return true;
			});
		}
	}

	/**
	 * 返回变化的数据
	 */
	public void setReturnChangeData(boolean returnChangeData) {
		// Must be set before doService to affect either calculation path.
		calcOption.setReturnChangeData(returnChangeData);
	}

	/**
	 * 参数设置策略
	 */
	public void setWriteOption(OlapWriteOption writeOption) {
		// Replaces the options used for saving. compareSave later changes the data-lock flag on
		// this same object.
		this.writeOption = writeOption;
	}

	public IModelCacheHelper getModelCache(long modelId) {
		// The first model id decides the cache. Later ids are ignored once it is loaded.
		if (modelCache == null) {
			modelCache = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCache;
	}
}
