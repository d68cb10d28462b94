package kd.epm.eb.common.rule.ruleFunction;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

/**
 * The Member function: the member of its dimension whose number is a text, fixed (FIXSTRING) or read from cells
 * (a dimension group or a nested text function). A text read from cells can be any member of the dimension.
 */
public class MemberRuleFunction extends RuleFunction {

    @Override
    protected boolean isRelative(FunctionItemEnum member, FunctionItemEnum range) {
        // Only FIXSTRING decides, and the arguments are ignored: a blank FIXSTRING counts as
        // relative whatever DIMMEMBER or DIMMEMBERRANGE hold.
        return getString(FunctionItemEnum.FIXSTRING) == null;
    }

    @Override
    protected Set<String> members(IModelCacheHelper modelCache, Dimension dimension, Long viewId, Set<String> base,
                                  Map<String, Map<Long, List<Member>>> dimViewMemberMap) {
        String fixString = getString(FunctionItemEnum.FIXSTRING);
        if (fixString != null) {
            // An unknown fixed number gives no members rather than an error.
            Member member = modelCache.getMember(dimension.getNumber(), viewId, fixString);
            return member == null ? Collections.emptySet() : Collections.singleton(member.getNumber());
        }
        // A text read from cells may name any member, so every member of the view is a candidate.
        return sortedMembers(modelCache, dimension.getNumber(), viewId, dimViewMemberMap).stream().map(BaseCache::getNumber)
                .collect(Collectors.toSet());
    }

    /** The fixed member; for a text read from cells nothing is known without reading them, so none. */
    @Override
    public Set<String> analyzeRealMember(AnalyzeRealMemContext ctx) {
        // Unlike RuleFunction, a dimension that is not its own gives nothing here; the nested
        // function is not consulted.
        if (!ctx.getDimNumber().equals(getString(FunctionItemEnum.DIMENSIONLIST)) || isRelative(null, null)) {
            return Collections.emptySet();
        }
        return super.analyzeRealMember(ctx);
    }
}
