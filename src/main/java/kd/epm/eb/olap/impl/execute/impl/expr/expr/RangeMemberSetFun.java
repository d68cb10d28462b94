/*
 * Resolves a member-range function whose conditions are stored as a Base64-serialized
 * MemberCondition list under "dimmemberrange" in the rule function named by functionKey. Each
 * method deserializes that list and splits it into include and remove conditions by removeBoolean.
 * Each condition is expanded through the model cache by member number and an integer range code,
 * and the members of the remove conditions are subtracted. toMdx renders the result as a
 * long-number MDX set, and toPanel renders a display string. doCheck only checks the Account
 * dimension, requiring each condition's member to belong to the left data set. analyzeRange
 * returns plain member numbers keyed by dimension. toMdx takes its view from the rule's view map,
 * while analyzeRange uses each condition's own view id.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RangeMemberSetFun extends SetFun{
    /**
     * Key used to find this function's RuleFunction in the environments' function maps or in the
     * rule DTO's function list.
     */
    private String functionKey;

    @Override
    public List<IExpress> getChildren() {
        // A leaf expression: it has no child expressions and returns null rather than an empty
        // list.
        return null;
    }

    public RangeMemberSetFun(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        String dimNumber = this.getDimNumber();
        // A dimension absent from the rule's view map is resolved with view id 0.
        Long viewId = env.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String serializedConditions = (String) ruleFunction.getValue("dimmemberrange");
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(serializedConditions);
        Set<String> longMemberNumberStringSet = LambdaUtils.get(() -> {
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair
                    = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            // Each range string is parsed with Integer.parseInt, so a non-numeric range throws
            // NumberFormatException. The LinkedHashSet drops duplicates across overlapping
            // conditions and keeps first-seen order.
            Set<String> normalLongMemberNumberStringSet = normalMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())).stream()
                            .map(Member::getLongNumber).collect(Collectors.toSet()))
                    .flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalLongMemberNumberStringSet;
            }
            else {
                Set<String> removeLongMemberNumberStringSet = removeMemberConditionList.stream()
                        .map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())).stream()
                                .map(Member::getLongNumber).collect(Collectors.toSet()))
                        .flatMap(Collection::stream).collect(Collectors.toSet());
                // Subtraction works on long numbers, e.g. includes giving {X, Y, Z} and removes
                // giving {Z} leave {X, Y}; removing a member that was never included has no
                // effect.
                normalLongMemberNumberStringSet.removeAll(removeLongMemberNumberStringSet);
                return normalLongMemberNumberStringSet;
            }
        });
        // For the budget period dimension the result is re-ordered by the dimension's full member
        // sort, so periods appear in dimension order rather than condition order. Only long
        // numbers present in that sort survive.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(this.getDimNumber())) {
            List<Member> allMembers = env.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMemberSort();
            List<Member> filter = Lists.newLinkedList();
            for (Member member : allMembers) {
                if (!longMemberNumberStringSet.contains(member.getLongNumber())) {
                    continue;
                }
                filter.add(member);
            }
            return filter.stream()
                    .map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        // Other dimensions keep the first-seen order of the condition expansion.
        return longMemberNumberStringSet.stream()
                	.map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item))
                	.collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Map<String, RuleFunction> functionMap = env.getFunctionMap();
        RuleFunction ruleFunction = functionMap.get(this.functionKey);
        String serializedConditions = (String) ruleFunction.getValue("dimmemberrange");
        // The panel key comes from env.createKey, unlike the funKey-based keys used by PriorFun.
        ExprPanel exprPanel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // A null or empty condition string shows as empty text instead of being deserialized.
        if (StringUtils.isNotEmpty(serializedConditions)) {
            List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(serializedConditions);
            exprPanel.addShowStringAndValue(RuleFunctionUtils.getFunctionShowString(memberConditionList), null);
        }
        else {
            exprPanel.addShowStringAndValue("", null);
        }
        return Lists.newArrayList(exprPanel);
    }

	@Override
	public void doCheck(CheckEnvironment env) {
		String dimNumber = getDimNumber();
		// Every dimension other than Account passes without any check.
		if(!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			return;
		}
		Long leftDataSetId = env.getDataSetId();
		IModelCacheHelper modelCache = env.getModelCache();
		Map<String, IRuleFunction> functionMap = env.getFunctionMap();
		IRuleFunction ruleFunction = functionMap.get(this.functionKey);
		String serializedConditions = (String) ruleFunction.getValue("dimmemberrange");
		if(StringUtils.isEmpty(serializedConditions)) {
			return;
		}
		List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(serializedConditions);
		for (MemberCondition memberCondition : memberConditionList) {
			String memNumber = memberCondition.getNumber();
			// Members are looked up with a null view, by number only.
			Member member = modelCache.getMember(dimNumber, null, memNumber);
			// The first condition whose member belongs to a different data set aborts the check
			// with a KDBizException carrying the no-link message.
			if(!leftDataSetId.equals(member.getDatasetId())) {
				throw new KDBizException(ParseExceptionCatcher.loadNoLink());
			}
		}
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		String dimNumber = getDimNumber();
		HashMap<String, Set<String>> resultMap = new HashMap<>();
		List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
		Optional<RuleFunction> optional = functions.stream().filter(fun -> this.functionKey.equals(fun.getFunctionKey())).findFirst();
		// When no rule function has this key, an empty set is returned for the dimension rather
		// than null, so a caller such as PriorFun's analyzeRange still takes it as the overriding
		// range.
		if (!optional.isPresent()) {
			Set<String> members = Sets.newLinkedHashSet();
			resultMap.put(dimNumber, members);
			return resultMap;
		}
		IModelCacheHelper modelCache = evaluator.getModelCache();
		RuleFunction ruleFunction = optional.get();
		String serializedConditions = (String) ruleFunction.getValue("dimmemberrange");
		List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(serializedConditions);
		Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair
				= LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
		List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
		Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream()
				.map(item -> modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange())).stream()
						.map(BaseCache::getNumber).collect(Collectors.toSet()))
				.flatMap(Collection::stream).collect(Collectors.toSet());
		// The include set is stored in the map before the removal, and removeAll then modifies
		// that same set, so the returned map already holds the reduced result.
		resultMap.put(dimNumber, normalMemberNumberStringSet);
		List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
		if (CollectionUtils.isEmpty(removeMemberConditionList)) {
			return resultMap;
		}
		else {
			Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream()
					.map(item -> modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange())).stream()
							.map(BaseCache::getNumber).collect(Collectors.toSet()))
					.flatMap(Collection::stream).collect(Collectors.toSet());
			normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
			return resultMap;
		}
	}
}
