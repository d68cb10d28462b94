/*
 * Holds one rule function as a name plus a map of item values, and works out the members it refers
 * to. genRefMemberFirst builds a FunctionRefMember for the main dimension through genRefMember,
 * adds one for the second dimension, and recurses into the nested function read from the STRINGFUN
 * or RELATIONFUN JSON. Both it and analyzeRealMember pick start members (the range, the one
 * member, or the left or current members when relative) and pass them to members, which subclasses
 * may override. Prior instead offsets positions in a tree-ordered list from priorList.
 * sortedMembers shares those lists through the caller's dimViewMemberMap when one is given.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * A function of a rule (a row of eb_rulefunctionsentity): its key in the formula, its name (RuleFunctionEnum) and
 * its values. A relation function works on the dimension DIMENSIONLIST and starts from the members of its range
 * (DIMMEMBERRANGE), from its one member (DIMMEMBER), or, naming neither, from the current member of the cell.
 */
public class RuleFunction implements IRuleFunction {
    private String functionKey;
    private String functionName;
    /**
     * Item key to value, in insertion order; values are read only through getString, so any object
     * whose toString gives the text will do.
     */
    private Map<String, Object> allVals = new LinkedHashMap<>();
    private Long bizRuleId;
    private String functionShowStr;

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public Map<String, Object> getAllVals() {
        return allVals;
    }

    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals;
    }

    public Long getBizRuleId() {
        return bizRuleId;
    }

    public void setBizRuleId(Long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    protected String getString(FunctionItemEnum item) {
        // A null item, as passed for the second dimension, which has no single-member item, reads
        // as absent; blank text counts as absent too, so callers test only for null.
        Object value = item == null ? null : allVals.get(item.getKey());
        return value == null || StringUtils.isBlank(value.toString()) ? null : value.toString();
    }

    protected RuleFunctionEnum getType() {
        return RuleFunctionEnum.getByName(functionName);
    }

    /** The function starts from the current member of the cell: it names neither a member nor a range. */
    protected boolean isRelative(FunctionItemEnum member, FunctionItemEnum range) {
        RuleFunctionEnum type = getType();
        // Prior, YearValue and CurrMBR count as relative whatever items they carry; for the rest,
        // e.g. Children with DIMMEMBER set, getString(member) is non-null, so the function is not
        // relative and starts from that member.
        return type == RuleFunctionEnum.Prior || type == RuleFunctionEnum.YearValue || type == RuleFunctionEnum.CurrMBR
                || getString(member) == null && getString(range) == null;
    }

    /** The nested function (of Member, Left, Right or YearValue), null when there is none. */
    RuleFunction getChildFunction() {
        // STRINGFUN is preferred; when both are set, RELATIONFUN is ignored.
        String json = getString(FunctionItemEnum.STRINGFUN);
        if (json == null) {
            json = getString(FunctionItemEnum.RELATIONFUN);
        }
        // The child is built from the JSON on each call; nothing is kept here.
        return json == null ? null : RuleFunctionFactory.fromJsonString(json);
    }

    /**
     * The members the function refers to for the rule's left members: every member it may read, whether they
     * depend on the cell, the properties it reads, and the same for its second dimension and its nested function.
     */
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                               Map<String, Long> viewMap, Map<String, Map<Long, List<Member>>> dimViewMemberMap,
                                               Map<Long, Map<String, Long>> dimViewMap) {
        FunctionRefMember ref = genRefMember(FunctionItemEnum.DIMENSIONLIST, FunctionItemEnum.DIMMEMBER, FunctionItemEnum.DIMMEMBERRANGE,
                leftMemberScope, modelCache, viewMap, dimViewMemberMap, dimViewMap);
        // The second dimension is described only when DIMENSIONLIST2 is set; it has no
        // single-member item, so null is passed and startMembers can only use the range.
        if (getString(FunctionItemEnum.DIMENSIONLIST2) != null) {
            ref.setOtherFuncRefMem(genRefMember(FunctionItemEnum.DIMENSIONLIST2, null, FunctionItemEnum.DIMMEMBERRANGE2,
                    leftMemberScope, modelCache, viewMap, dimViewMemberMap, dimViewMap));
        }
        RuleFunction child = getChildFunction();
        if (child != null) {
            // Recursion follows the nesting depth, each level hanging one FunctionRefMember under
            // otherFuncRefMem2.
            ref.setOtherFuncRefMem2(child.genRefMemberFirst(leftMemberScope, modelCache, viewMap, dimViewMemberMap, dimViewMap));
        }
        return ref;
    }

    private FunctionRefMember genRefMember(FunctionItemEnum dimItem, FunctionItemEnum memberItem, FunctionItemEnum rangeItem,
                                           Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap,
                                           Map<String, Map<Long, List<Member>>> dimViewMemberMap, Map<Long, Map<String, Long>> dimViewMap) {
        FunctionRefMember ref = new FunctionRefMember();
        // ATTRIBUTE is recorded before any early return, so text functions and IsAttribute still
        // report the property they read.
        String attribute = getString(FunctionItemEnum.ATTRIBUTE);
        if (attribute != null) {
            ref.setRefPropSet(new LinkedHashSet<>(Collections.singleton(attribute)));
        }
        String dimNumber = getString(dimItem);
        RuleFunctionEnum type = getType();
        // Without a dimension, or for a text function, only the property set is filled: dimNumber
        // stays null and members stays empty.
        if (dimNumber == null || type == RuleFunctionEnum.Left || type == RuleFunctionEnum.Right || type == RuleFunctionEnum.Concat) {
            return ref;
        }
        ref.setDimNumber(dimNumber);
        // IsAttribute keeps its dimension but no members, so members stays the empty default.
        if (type == RuleFunctionEnum.IsAttribute) {
            return ref;
        }
        Dimension dimension = modelCache.getDimension(dimNumber);
        // dimViewMap is keyed by dimension id; a null map passes null on to getDimensionViewId.
        Long viewId = RuleFunctionUtils.getDimensionViewId(allVals, dimNumber, viewMap, FunctionItemEnum.VIEWNUMBER.getKey(),
                modelCache.getModelobj().getId(), dimViewMap == null ? null : dimViewMap.get(dimension.getId()));
        // skip and hasRefMember are always opposite: a relative function depends on the cell,
        // while a non-relative one names its own members.
        boolean relative = isRelative(memberItem, rangeItem);
        Set<String> leftMembers = leftMemberScope.getOrDefault(dimNumber, Collections.emptySet());
        ref.setSkip(relative);
        ref.setHasRefMember(!relative);
        // Only these six types are marked loop; Parent, Ancestor, Prior, YearValue and the rest
        // are not.
        ref.setLoop(type == RuleFunctionEnum.Children || type == RuleFunctionEnum.Relative || type == RuleFunctionEnum.Sibling
                || type == RuleFunctionEnum.List || type == RuleFunctionEnum.Attribute || type == RuleFunctionEnum.XRange);
        if (type == RuleFunctionEnum.Prior) {
            List<String> sorted = priorList(modelCache, dimNumber, viewId, leftMembers, dimViewMemberMap);
            ref.setMembers(new LinkedHashSet<>(sorted));
            // members holds the whole ordered list Prior may read, while filterMembers narrows it
            // to the members OFFSET places away from the rule's left members.
            ref.setFilterMembers(prior(sorted, leftMembers));
        } else {
            // A relative function starts from the rule's left members on this dimension; otherwise
            // it starts from its own range or member.
            Set<String> base = relative ? leftMembers : startMembers(modelCache, dimNumber, viewId, memberItem, rangeItem);
            ref.setMembers(members(modelCache, dimension, viewId, base, dimViewMemberMap));
        }
        return ref;
    }

    private Set<String> startMembers(IModelCacheHelper modelCache, String dimNumber, Long viewId, FunctionItemEnum memberItem,
                                     FunctionItemEnum rangeItem) {
        // A range wins over a single member when both are set.
        if (getString(rangeItem) != null) {
            return RuleFunctionUtils.getRangeMembers(modelCache, viewId, dimNumber, getString(rangeItem));
        }
        // For the second dimension memberItem is null, so with no range there are no start members
        // and members returns an empty set.
        return memberItem == null ? Collections.emptySet() : Collections.singleton(getString(memberItem));
    }

    /**
     * What the function gives for its start members: Children the children, Relative the descendants, Parent the
     * parent, Ancestor the ancestor of LEVEL, Sibling the other children of the parent, YearValue the period
     * YEAROFFSET years away (in SPECIFIEDPERIOD, else in the same period of that year); the other functions give
     * the start members.
     */
    protected Set<String> members(IModelCacheHelper modelCache, Dimension dimension, Long viewId, Set<String> base,
                                  Map<String, Map<Long, List<Member>>> dimViewMemberMap) {
        Set<String> result = new LinkedHashSet<>();
        RuleFunctionEnum type = getType();
        // Start members missing from the view are passed over, so an unknown number adds nothing
        // rather than failing.
        for (String number : base) {
            Member member = modelCache.getMember(dimension.getNumber(), viewId, number);
            if (member == null) {
                continue;
            }
            if (type == RuleFunctionEnum.Children) {
                member.getChildren().forEach(m -> result.add(m.getNumber()));
            } else if (type == RuleFunctionEnum.Relative) {
                // Everything getAllMembers returns except the member itself is added.
                member.getAllMembers().stream().filter(m -> m != member).forEach(m -> result.add(m.getNumber()));
            } else if (type == RuleFunctionEnum.Parent && member.getParent() != null) {
                result.add(member.getParent().getNumber());
            } else if (type == RuleFunctionEnum.Ancestor) {
                // LEVEL must parse as an int; if it is empty or not a number, parseInt throws
                // NumberFormatException.
                int level = Integer.parseInt(getString(FunctionItemEnum.LEVEL));
                Member ancestor = member.getParent();
                // Walks up while the ancestor is deeper than LEVEL. For example, a member at level
                // 4 with LEVEL 2 steps from its parent at level 3 to the grandparent at level 2,
                // which is added. With LEVEL 4 the walk stops at once, and since 3 is not 4,
                // nothing is added.
                while (ancestor != null && ancestor.getLevel() > level) {
                    ancestor = ancestor.getParent();
                }
                if (ancestor != null && ancestor.getLevel() == level) {
                    result.add(ancestor.getNumber());
                }
            } else if (type == RuleFunctionEnum.Sibling && member.getParent() != null) {
                member.getParent().getChildren().stream().filter(m -> m != member).forEach(m -> result.add(m.getNumber()));
            } else if (type == RuleFunctionEnum.YearValue) {
                // A number absent from getBpMemberYearMap is taken to be a year itself.
                String year = modelCache.getBpMemberYearMap().getOrDefault(number, number);
                String period = getString(FunctionItemEnum.SPECIFIEDPERIOD);
                if (period == null && !year.equals(number)) {
                    // When SPECIFIEDPERIOD is empty, the text after the last dot becomes the
                    // period, e.g. X.M03 gives M03; for a year number the period stays null.
                    period = number.substring(number.lastIndexOf('.') + 1);
                }
                String yearOffset = getString(FunctionItemEnum.YEAROFFSET);
                // The offset is always looked up on the BudgetPeriod dimension, whatever
                // DIMENSIONLIST names; an empty YEAROFFSET means an offset of 0.
                Member offset = modelCache.getMemberOffsetByYearOffset(SysDimensionEnum.BudgetPeriod.getNumber(), viewId, year,
                        yearOffset == null ? 0 : Integer.parseInt(yearOffset.trim()), period);
                if (offset != null) {
                    result.add(offset.getNumber());
                }
            } else if (type != RuleFunctionEnum.Parent && type != RuleFunctionEnum.Sibling) {
                result.add(member.getNumber());
            }
        }
        return result;
    }

    /** Prior's list: its range (the rule's left members when it names none) in the tree order of the view. */
    private List<String> priorList(IModelCacheHelper modelCache, String dimNumber, Long viewId, Set<String> leftMembers,
                                   Map<String, Map<Long, List<Member>>> dimViewMemberMap) {
        String range = getString(FunctionItemEnum.DIMMEMBERRANGE);
        Set<String> rangeMembers = range == null ? Collections.emptySet() : RuleFunctionUtils.getRangeMembers(modelCache, viewId, dimNumber, range);
        // An empty or unmatched range also falls back to the left members, not only a missing
        // range.
        Set<String> members = rangeMembers.isEmpty() ? leftMembers : rangeMembers;
        // Filtering the tree-ordered list keeps tree order, so Prior's neighbours follow the
        // view's hierarchy rather than the order of the sets.
        return sortedMembers(modelCache, dimNumber, viewId, dimViewMemberMap).stream().map(BaseCache::getNumber)
                .filter(members::contains).collect(Collectors.toList());
    }

    /** The members OFFSET places away from each current member in the list (negative: before it). */
    private Set<String> prior(List<String> sorted, Set<String> currents) {
        int offset = Integer.parseInt(getString(FunctionItemEnum.OFFSET));
        Set<String> result = new LinkedHashSet<>();
        for (String current : currents) {
            int index = sorted.indexOf(current);
            // Currents not in the list, or whose offset lands past either end, are skipped; e.g.
            // with the list [A, B, C] and OFFSET -1, B gives A and A gives nothing.
            if (index >= 0 && index + offset >= 0 && index + offset < sorted.size()) {
                result.add(sorted.get(index + offset));
            }
        }
        return result;
    }

    /** The dimension's members in the view, in tree order, kept in the cache when one is given. */
    protected static List<Member> sortedMembers(IModelCacheHelper modelCache, String dimNumber, Long viewId,
                                                Map<String, Map<Long, List<Member>>> dimViewMemberMap) {
        if (dimViewMemberMap == null) {
            // With no cache the list is rebuilt on every call, as on analyzeRealMember's Prior
            // path, which passes null.
            return modelCache.getDimension(dimNumber).sortMembersPreOrder(modelCache.getRootMember(dimNumber, viewId));
        }
        // A null viewId is keyed as 0; each list is built once per dimension and view and then
        // shared, so callers must not change it.
        return dimViewMemberMap.computeIfAbsent(dimNumber, k -> new ConcurrentHashMap<>()).computeIfAbsent(viewId == null ? 0L : viewId,
                k -> modelCache.getDimension(dimNumber).sortMembersPreOrder(modelCache.getRootMember(dimNumber, viewId)));
    }

    /**
     * The real members of one dimension for one cell: the function run from the cell's member on that dimension
     * (or from its own members when it names them); empty when the dimension is not the function's.
     */
    public Set<String> analyzeRealMember(AnalyzeRealMemContext ctx) {
        String dimNumber = ctx.getDimNumber();
        boolean second = dimNumber.equals(getString(FunctionItemEnum.DIMENSIONLIST2));
        // A dimension that is neither of this function's own is handed to the nested function,
        // e.g. Member wrapping a relation function on another dimension.
        if (!dimNumber.equals(getString(FunctionItemEnum.DIMENSIONLIST)) && !second) {
            RuleFunction child = getChildFunction();
            return child == null ? Collections.emptySet() : child.analyzeRealMember(ctx);
        }
        IModelCacheHelper modelCache = ctx.getModelCache();
        Long viewId = RuleFunctionUtils.getDimensionViewId(allVals, dimNumber, ctx.getViewMap(), FunctionItemEnum.VIEWNUMBER.getKey(),
                modelCache.getModelobj().getId(), ctx.getViewNumberMap());
        Set<String> currents = ctx.getCurrMemberMap().getOrDefault(dimNumber, Collections.emptySet());
        if (getType() == RuleFunctionEnum.Prior) {
            Set<String> leftMembers = ctx.getLeftMembers().getOrDefault(dimNumber, Collections.emptySet());
            // Prior builds its list from its range or the rule's left members, and only offsets
            // from the cell's current members.
            return prior(priorList(modelCache, dimNumber, viewId, leftMembers, null), currents);
        }
        FunctionItemEnum memberItem = second ? null : FunctionItemEnum.DIMMEMBER;
        FunctionItemEnum rangeItem = second ? FunctionItemEnum.DIMMEMBERRANGE2 : FunctionItemEnum.DIMMEMBERRANGE;
        // Here a relative function starts from the cell's current members rather than from the
        // rule's left members that genRefMember uses.
        Set<String> base = isRelative(memberItem, rangeItem) ? currents
                : startMembers(modelCache, dimNumber, viewId, memberItem, rangeItem);
        // With a null dimViewMemberMap, nothing is cached across cells.
        return members(modelCache, modelCache.getDimension(dimNumber), viewId, base, null);
    }
}
