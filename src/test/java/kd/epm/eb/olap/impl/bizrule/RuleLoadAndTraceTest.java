/*
 * Tests how business rules stored for a TestModel are loaded into RuleDto objects, cached per
 * business model, checked for faults, ordered into a dependency graph and traced forward. Each
 * test first stores rules through the TestRules fixture, then lists the enabled ones through
 * RuleService and asserts on the members, views, functions or errors that come back. The trace
 * test builds a trace context from one rule's left range and asks RuleTraceHelper which rules read
 * what it writes, collecting them as RuleNodeBo nodes in order. Cache behaviour is checked by the
 * identity of a list returned twice and by the count after the model's entry is dropped.
 */
package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.RuleGraphUtils;

/** Rules loaded from the store (RuleService, RuleCacheService) and the rules a rule sets off (RuleTraceHelper). */
class RuleLoadAndTraceTest {

    /**
     * JUnit Jupiter makes a new test instance per method by default, so every test gets its own
     * TestModel and rules.
     */
    private final TestRules rules = new TestRules();
    /**
     * A single service instance shared by all tests; listRule and the cache calls below all go
     * through it.
     */
    private final RuleService service = RuleService.getInstance();

    private List<RuleDto> listAll() {
        // The true flag lists enabled rules only (aDisabledRuleIsLeftOut shows false returns just
        // the disabled one); null is passed as the third argument.
        return service.listRule(rules.model.businessModelId, true, null);
    }

    private static RuleDto byNumber(List<RuleDto> list, String number) {
        // Returns the first rule with that number, or null when none matches; numbers are unique
        // within each test.
        return list.stream().filter(r -> number.equals(r.getNumber())).findFirst().orElse(null);
    }

    /** Cost = Revenue * 2 (Amount), then Revenue(Qty) = Cost(Amount) / 10, then Cost(Qty) = Revenue(Qty) + 1. */
    private void chainOfThree() {
        // R1 writes Cost/Amount, R2 reads Cost/Amount and writes Revenue/Qty, R3 reads
        // Revenue/Qty, so the chain runs R1, R2, R3 although they are stored in reverse.
        rules.rule("R3", "MBR:[L] = MBR:[R] + 1", "Cost", "Qty", "R=Account@Revenue;Metric@Qty");
        rules.rule("R2", "MBR:[L] = MBR:[C] / 10", "Revenue", "Qty", "C=Account@Cost;Metric@Amount");
        rules.rule("R1", "MBR:[L] = MBR:[R] * 2", "Cost", "Amount", "R=Account@Revenue");
    }

    @Test
    void rulesAreListedWithMembersViewsAndFunctions() {
        // F1 points at right item R, so R reads the parent of the left entities instead of the
        // entities themselves.
        long id = rules.rule("R1", "MBR:[L] = MBR:[R] * 2", "Cost", "Amount", "R=Account@Revenue");
        rules.function(id, "F1", "Parent", "{\"dimensionlist\":\"Entity\",\"refMemKey\":\"R\"}");
        // F2 refers to no right item, so it changes none
        rules.function(id, "F2", "Parent", "{\"dimensionlist\":\"Entity\",\"refMemKey\":\"X\"}");
        // the use scope takes Entity through view EV1, where E01 has E0101 alone
        String scope = BusinessDataServiceHelper.loadSingle(id, "eb_bizruleset").getString("usescope");
        // The fixture's use scope names E01 only in its Entity condition, so this replace adds the
        // view to that condition alone.
        rules.update(id, "usescope", scope.replace("\"number\":\"E01\"", "\"number\":\"E01\",\"viewNumber\":\"EV1\""));
        // Only one rule is stored, so the first listed is R1.
        RuleDto rule = listAll().get(0);
        assertEquals("MBR:[L] = MBR:[R] * 2", rule.getFormulaString());
        assertEquals(rules.model.datasetId, rule.getDataSetId());
        assertEquals(Collections.singleton("Cost"), rule.getLeftMembers().get("Account"));
        // Without the view, E01's descendants give E0101 and E0102, as the trace test shows for
        // R3.
        assertEquals(Collections.singleton("E0101"), rule.getLeftMembers().get("Entity"));
        assertEquals(Collections.singletonMap("Entity", rules.model.entityViewId), rule.getViewMap());
        // BudgetPeriod FY2024.Q1 with range "3" (descendants) expands to its three months.
        assertEquals(Sets.newHashSet("FY2024.M01", "FY2024.M02", "FY2024.M03"), rule.getLeftMembers().get("BudgetPeriod"));
        // DataType is not in the stored use scope, yet the loaded rule carries Plan for it.
        assertEquals(Collections.singleton("Plan"), rule.getLeftMembers().get("DataType"));
        RuleRightItemDto item = rule.getRuleRightItemDto().get(0);
        assertEquals("R", item.getMemberKey());
        assertEquals(Collections.singleton("Revenue"), rule.getRightMembers().get("R").get("Account"));
        // the Parent function reads the parent of the left entities
        assertEquals("F1", rule.getFunctions().get(0).getFunctionKey());
        assertEquals("F1", item.getRefFunctionKey());
        // The parent of the left entity E0101 is E01, so R reads E01.
        assertEquals(Collections.singleton("E01"), item.getRefMemberMap().get("Entity"));

        // The account member of the left range gives the string "Cost".
        assertEquals("Cost", service.getAccountMemberNumberString(null, rule.getLeftMembers()));
        List<RuleDto> cached = RuleCacheService.getInstance().listRuleFromLocalCache(rules.model.businessModelId).getRuleDtoList();
        assertEquals(1, cached.size());
        // The second call returns the same list object, so it is served from the local cache
        // rather than reloaded.
        assertTrue(cached == RuleCacheService.getInstance().listRuleFromLocalCache(rules.model.businessModelId).getRuleDtoList());
        // R2 is stored after the cache was filled, so the cached list still holds one rule until
        // the entry is dropped.
        rules.rule("R2", "MBR:[L] = MBR:[R]", "Revenue", "Qty", "R=Account@Cost");
        service.deleteRuleFromCacheByModel(rules.model.modelId);
        // Dropping the entry by model id makes the next listing by business model reload both
        // rules.
        assertEquals(2, RuleCacheService.getInstance().listRuleFromLocalCache(rules.model.businessModelId).getRuleDtoList().size());
    }

    @Test
    void aChainOfThreeRulesIsTracedInOrder() {
        chainOfThree();
        List<RuleDto> all = listAll();
        RuleDto r1 = byNumber(all, "R1");
        MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(all);
        // R2 reads Cost/Amount, which R1 writes; R3 reads Revenue/Qty, which R1 does not write, so
        // R2 is R1's only successor.
        assertEquals(Collections.singleton(byNumber(all, "R2").getId()), graph.successors(r1.getId()));

        IModelCacheHelper cache = ModelCacheContext.getOrCreate(rules.model.modelId);
        RuleHelperContext ctx = new RuleHelperContext(r1, all, cache);
        List<RuleNodeBo> traced = new ArrayList<>();
        // Fills traced with the rules reached from the start node, following readers of each
        // written range onward.
        RuleTraceHelper.findRightRules(ctx.ctx, ctx.start, traced);
        // R2 comes first because it reads R1; R3 follows because it reads R2's Revenue/Qty.
        assertEquals(Arrays.asList("R2", "R3"), traced.stream().map(n -> n.getRuleDto().getNumber()).collect(Collectors.toList()));
        // R3's request covers what R3 writes: Cost in Qty over both entities under E01.
        Map<String, Set<String>> r3Range = traced.get(1).getCalcRequest().getMemberInfo();
        assertEquals(Collections.singleton("Cost"), r3Range.get("Account"));
        assertEquals(Collections.singleton("Qty"), r3Range.get("Metric"));
        assertEquals(Sets.newHashSet("E0101", "E0102"), r3Range.get("Entity"));
    }

    /** A trace context starting from the left range of a rule. */
    private static final class RuleHelperContext {
        final RuleTraceHelper.RuleTraceContext ctx;
        final RuleNodeBo start;

        RuleHelperContext(RuleDto startRule, List<RuleDto> all, IModelCacheHelper cache) {
            // The outer map is a copy, so changes through the context leave the RuleDto's map in
            // place; the member sets inside are still the rule's own.
            Map<String, Set<String>> left = new HashMap<>(startRule.getLeftMembers());
            ctx = new RuleTraceHelper.RuleTraceContext(left, all, new RuleBo(startRule), cache);
            ctx.setViewMap(new HashMap<>());
            ctx.setCurrOffsetMemStr("");
            // The node id is the rule id followed by "_"; the request holds the start rule as its
            // only rule and the same left map as the context.
            start = new RuleNodeBo(startRule.getId() + "_", startRule, new AlgoCalcRequest(cache.getModelobj().getId(),
                    startRule.getDataSetId(), new HashMap<>(), left, Collections.singletonList(startRule)));
        }
    }

    @Test
    void anEmptyRangeWithoutIdsListsNothing() {
        rules.rule("R1", "MBR:[L] = MBR:[R] * 2", "Cost", "Amount", "R=Account@Revenue");
        // A rule exists, yet business model 0 with an empty list and all-null arguments both give
        // empty lists rather than errors.
        assertTrue(service.listRule(0L, true, Collections.emptyList()).isEmpty());
        assertTrue(service.listRule((Long) null, null, null).isEmpty());
    }

    @Test
    void aDisabledRuleIsLeftOut() {
        long id = rules.rule("R1", "MBR:[L] = MBR:[R] * 2", "Cost", "Amount", "R=Account@Revenue");
        rules.rule("R2", "MBR:[L] = MBR:[R]", "Revenue", "Qty", "R=Account@Cost");
        // The stored flag is changed before any listing, so the first listing already leaves R1
        // out.
        rules.update(id, "status", false);
        assertEquals(Collections.singletonList("R2"), listAll().stream().map(RuleDto::getNumber).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("R1"), service.listRule(rules.model.businessModelId, false, null).stream()
                .map(RuleDto::getNumber).collect(Collectors.toList()));
        // The local cache holds one rule after the two listings above.
        assertEquals(1, RuleCacheService.getInstance().listRuleFromLocalCache(rules.model.businessModelId).getRuleDtoList().size());
        // Selecting by id returns R1 though it is disabled.
        assertEquals(Collections.singleton("R1"), service.getRuleDtos2UserScope(new kd.bos.orm.query.QFilter("id", "=", id))
                .stream().map(RuleDto::getNumber).collect(Collectors.toSet()));
    }

    @Test
    void faultyRulesAreReportedTogetherByNumber() {
        rules.rule("R1", "MBR:[L] = MBR:[R] * 2", "Cost", "Amount", "R=Account@Revenue");
        // R2's item names two Metric members, one more than allowed.
        long bad = rules.rule("R2", "MBR:[L] = MBR:[R]", "Cost", "Amount", "R=Account@Revenue;Metric@Amount;Metric@Qty");
        long noLeft = rules.rule("R3", "MBR:[L] = MBR:[R]", "Cost", "Amount", "R=Account@Revenue");
        // Switching R3's main dimension to Entity leaves its left item, which names only an
        // Account member, with no member of the main dimension.
        rules.update(noLeft, "maindimension", rules.model.dimensionIds.get("Entity"));
        // The listing throws once for all faulty rules, each part of the message starting with the
        // rule number and a colon.
        KDBizException e = assertThrows(KDBizException.class, this::listAll);
        assertTrue(e.getMessage().contains("R2:rule R2's metric is more then one") && e.getMessage().contains("R3:公式“R3”左式无成员"), e.getMessage());
        assertTrue(!e.getMessage().contains("R1:"), e.getMessage());
        rules.update(bad, "status", false);
        rules.update(noLeft, "status", false);
        // With both faulty rules disabled the listing succeeds and holds R1 only.
        assertEquals(1, listAll().size());
    }

    @Test
    void aCycleBetweenRulesIsAnError() {
        rules.rule("R1", "MBR:[L] = MBR:[R] * 2", "Cost", "Amount", "R=Account@Revenue");
        // R1 writes Cost from Revenue and R2 writes Revenue from Cost, which closes a cycle.
        rules.rule("R2", "MBR:[L] = MBR:[C] + 1", "Revenue", "Amount", "C=Account@Cost");
        rules.rule("R3", "MBR:[L] = MBR:[R]", "Revenue", "Qty", "R=Account@Revenue;Metric@Amount");
        KDBizException e = assertThrows(KDBizException.class, () -> RuleGraphUtils.buildDagGraph(listAll()));
        // R3 reads what R2 writes but lies outside the cycle, so the message names only R1 and R2.
        assertTrue(e.getMessage().contains("R1,R2") && !e.getMessage().contains("R3"), e.getMessage());
    }
}
