package kd.epm.eb.common.rule.ruleFunction;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RuleFunctionUtils {

    /** Suffix of the virtual member that stands for a function's value on the main dimension (see IExpress). */
    private static final String FUN_VIRTUAL_MEMBER_SUFFIX = "._fvm";

    /**
     * A cell of a date-type metric holds its date as a serial number; when the calc reads such a
     * metric (one of its member arguments), the value is given back as the date text.
     */
    public static Object getDateMemberValueObject(Calc calc, Evaluator evaluator, Object object) throws OlapException {
        if (object == null || calc == null || calc.getCalcs() == null) {
            return object;
        }
        for (Calc argCalc : calc.getCalcs()) {
            if (argCalc instanceof MemberCalc) {
                Member member = ((MemberCalc) argCalc).evaluateMember(evaluator);
                Object datatype = member == null ? null : member.getPropertyValue("datatype");
                if (datatype != null && MetricDataTypeEnum.isDate(datatype.toString())) {
                    return ConvertUtils.toDateString(ConvertUtils.from(object.toString()));
                }
            }
        }
        return object;
    }

    /**
     * The views a rule reads its dimensions in: its "ruleview" (JSON, dimension number to view number), for the
     * view-bearing dimensions of its dataset and of its use scope; a view number the model lacks is an error.
     */
    public static Map<String, Long> getRuleViewMapByViewNumber(IModelCacheHelper modelCache, String ruleView,
                                                               Set<String> scopeHasViewDimSet, String ruleNumber,
                                                               Set<String> hasViewDimSet) {
        Map<String, Long> viewMap = new HashMap<>(16);
        if (StringUtils.isBlank(ruleView)) {
            return viewMap;
        }
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelCache.getModelobj().getId());
        boolean allDims = scopeHasViewDimSet.isEmpty() && hasViewDimSet.isEmpty();
        for (Map.Entry<String, Object> entry : JSON.parseObject(ruleView).entrySet()) {
            String dimNumber = entry.getKey();
            if (entry.getValue() == null || !allDims && !hasViewDimSet.contains(dimNumber) && !scopeHasViewDimSet.contains(dimNumber)) {
                continue;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);
            Map<String, Long> views = dimension == null ? null : dimViewMap.get(dimension.getId());
            Long viewId = views == null ? null : views.get(entry.getValue().toString());
            if (viewId == null) {
                throw new KDBizException(ResManager.loadResFormat("规则%1的维度%2的视图%3不存在，请检查。", "RuleFunctionUtils_0",
                        "epm-eb-olap", ruleNumber, dimNumber, entry.getValue()));
            }
            viewMap.put(dimNumber, viewId);
        }
        return viewMap;
    }

    /** The nested functions of that name inside the function, at any depth, outermost first. */
    public static void getFunctionsByChildFun(List<RuleFunction> result, RuleFunction function, String functionName) {
        RuleFunction child = function.getChildFunction();
        if (child == null) {
            return;
        }
        if (functionName.equals(child.getFunctionName())) {
            result.add(child);
        }
        getFunctionsByChildFun(result, child, functionName);
    }

    /**
     * The view a function reads its dimension in: the view it names under viewKey (a view number of the
     * dimension, looked up in viewNumberMap), else the view of the dimension in viewMap.
     */
    public static Long getDimensionViewId(Map<String, Object> allValues, String dimNumber, Map<String, Long> viewMap,
                                          String viewKey, Long modelId, Map<String, Long> viewNumberMap) {
        Object viewNumber = allValues.get(viewKey);
        if (viewNumber != null && viewNumberMap != null && viewNumberMap.get(viewNumber.toString()) != null) {
            return viewNumberMap.get(viewNumber.toString());
        }
        return viewMap == null ? null : viewMap.get(dimNumber);
    }

    /** A function's virtual member (see IExpress.getFunVirMemNumber) stands for no stored cell, so it is not calculated. */
    public static boolean leftMainMemberIsNotCalc(String dimNumber, String memberNumber) {
        return memberNumber != null && memberNumber.endsWith(FUN_VIRTUAL_MEMBER_SUFFIX);
    }

    /** Takes out of a rule's left members those that are not calculated. */
    public static void removeNotCalcMembers(String dimNumber, Set<String> members) {
        members.removeIf(number -> leftMainMemberIsNotCalc(dimNumber, number));
    }

    /** The members of the function's range (DIMMEMBERRANGE) in the view; empty without a function or a range. */
    public static Set<String> getRangeMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, RuleFunction function) {
        Object range = function == null ? null : function.getValue(FunctionItemEnum.DIMMEMBERRANGE.getKey());
        if (range == null || StringUtils.isBlank(range.toString())) {
            return new LinkedHashSet<>();
        }
        return getRangeMembers(modelCache, viewId, dimNumber, range.toString());
    }

    /** The members of serialized member conditions: those of each condition, less those of the removing ones. */
    @SuppressWarnings("unchecked")
    static Set<String> getRangeMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, String range) {
        List<MemberCondition> conditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(range);
        Set<String> members = new LinkedHashSet<>();
        Set<String> removed = new LinkedHashSet<>();
        for (MemberCondition condition : conditions) {
            List<String> numbers = modelCache.getMember(dimNumber, viewId, condition.getNumber(), Integer.parseInt(condition.getRange()))
                    .stream().map(BaseCache::getNumber).collect(Collectors.toList());
            (Boolean.TRUE.equals(condition.getRemoveBoolean()) ? removed : members).addAll(numbers);
        }
        members.removeAll(removed);
        return members;
    }

    /**
     * The text a range shows in the rule editor: each condition's member name (its number when it has none) with
     * its range, a removing condition after "-", joined with ",".
     */
    public static String getFunctionShowString(Collection<MemberCondition> conditions) {
        return conditions.stream().map(condition -> {
            String name = StringUtils.isNotBlank(condition.getName()) ? condition.getName() : condition.getNumber();
            RangeEnum range = RangeEnum.getByIndex(Integer.parseInt(condition.getRange()));
            if (range == RangeEnum.ALL) {
                name += ResManager.loadKDString("(含自身的所有下级)", "RuleFunctionUtils_1", "epm-eb-olap");
            } else if (range == RangeEnum.ALL_EXCLUDE) {
                name += ResManager.loadKDString("(所有下级)", "RuleFunctionUtils_2", "epm-eb-olap");
            }
            return Boolean.TRUE.equals(condition.getRemoveBoolean()) ? "-" + name : name;
        }).collect(Collectors.joining(","));
    }
}
