package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;

/**
 * Turns the member conditions of a range into member numbers.
 */
public class AnalyzeRangeUtils {

    /**
     * The members of one dimension's conditions in a view, in order. A condition takes its member
     * with its range (RangeEnum index; none means the member only); a condition naming a variable
     * of the dimension (varValues: dimension number to variable number to members) takes the
     * variable's members with that range; a budget-period variable of varList depends on the period
     * a rule runs for and gives no member here. Conditions on a custom property take the members
     * holding the value (with the range), and several of them combine by the relation type (AND:
     * all, OR: any) before joining the others. With onlyLeaf, only leaves are kept unless the
     * dimension stores data on non-leaf members (storeSrcRange). memberCache keeps the members of a
     * member with a range across calls, keyed by dimension, view, number and range.
     */
    public static Set<String> analyzeMemberConditionToMember(String dimNumber, Long viewId, List<MemberCondition> memberList,
                                                             IModelCacheHelper modelCache, MemberPropCache memberPropCache,
                                                             Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList,
                                                             boolean onlyLeaf, CustomAttributeRelationTypeEnum relationType,
                                                             Map<String, Set<String>> memberCache, boolean storeSrcRange) {
        Set<String> result = new LinkedHashSet<>();
        if (memberList == null || memberList.isEmpty()) {
            return result;
        }
        Map<String, Set<String>> dimVars = varValues == null ? null : varValues.get(dimNumber);
        Set<String> periodVars = new HashSet<>();
        if (varList != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            for (DynamicObject var : varList) {
                periodVars.add(var.getString("number"));
            }
        }
        Set<String> propertyMembers = null;
        for (MemberCondition condition : memberList) {
            if (condition == null || StringUtils.isEmpty(condition.getNumber())) {
                continue;
            }
            String number = condition.getNumber();
            int range = StringUtils.isEmpty(condition.getRange()) ? RangeEnum.ONLY.getIndex() : Integer.parseInt(condition.getRange().trim());
            if (StringUtils.isNotEmpty(condition.getProperty())) {
                Set<String> holders = new LinkedHashSet<>();
                for (String holder : getPropertyHolders(dimNumber, viewId, condition.getProperty(), number, modelCache, memberPropCache)) {
                    holders.addAll(getRangeMembers(dimNumber, viewId, holder, range, modelCache, memberCache));
                }
                if (propertyMembers == null) {
                    propertyMembers = holders;
                } else if (relationType == CustomAttributeRelationTypeEnum.OR) {
                    propertyMembers.addAll(holders);
                } else {
                    propertyMembers.retainAll(holders);
                }
            } else if (dimVars != null && dimVars.containsKey(number)) {
                for (String varMember : dimVars.get(number)) {
                    result.addAll(getRangeMembers(dimNumber, viewId, varMember, range, modelCache, memberCache));
                }
            } else if (!periodVars.contains(number)) {
                result.addAll(getRangeMembers(dimNumber, viewId, number, range, modelCache, memberCache));
            }
        }
        if (propertyMembers != null) {
            result.addAll(propertyMembers);
        }
        if (onlyLeaf && !storeSrcRange) {
            result.removeIf(number -> {
                Member member = modelCache.getMember(dimNumber, viewId, number);
                return member == null || !member.isLeaf();
            });
        }
        return result;
    }

    private static Set<String> getRangeMembers(String dimNumber, Long viewId, String number, int range,
                                               IModelCacheHelper modelCache, Map<String, Set<String>> memberCache) {
        String key = dimNumber + '|' + viewId + '|' + number + '|' + range;
        Set<String> members = memberCache == null ? null : memberCache.get(key);
        if (members == null) {
            Set<String> numbers = modelCache.getMember(dimNumber, viewId, number, range).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
            members = Collections.unmodifiableSet(numbers);
            if (memberCache != null) {
                memberCache.put(key, members);
            }
        }
        return members;
    }

    private static Collection<String> getPropertyHolders(String dimNumber, Long viewId, String property, String value,
                                                         IModelCacheHelper modelCache, MemberPropCache memberPropCache) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        CustomPropertyValue propValue = memberPropCache == null || dimension == null ? null
                : memberPropCache.getPropertyValue(dimNumber, property, value);
        if (propValue == null) {
            return Collections.emptyList();
        }
        return memberPropCache.getMembersByPropValues(dimension.getId(), viewId, propValue.getId()).stream()
                .map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
