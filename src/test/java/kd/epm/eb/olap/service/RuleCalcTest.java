/*
 * Runs rule calculation end to end on a fresh TestModel. rule() stores a rule row with its left
 * and right account rows and reloads it through RuleService, and save() writes cells. request()
 * and query() build scopes that pin seven further dimensions to the FIXED members, so rules,
 * stored cells and requests all meet at the same coordinates. Results from calcAndSave or
 * queryList pass through values(), which turns cells into a sorted text map that is compared with
 * map(). Other tests call PageUtil, AlgoCalcUtils and CheckRuleSimpleUtils directly to check
 * paging, period offsets, change detection and the choice between the short-form and MDX paths.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.utils.PageUtil;

/**
 * Rule calculation (calcAndSave), paging and the calculation helpers over the small model; rules are stored
 * in eb_bizruleset / eb_bizrulesetacc (and eb_periodvariable) and loaded through RuleService.
 */
class RuleCalcTest {

    /**
     * Each entry is "Dimension:Member" and is split on ':' by rule(), scope() and cell(). A member
     * added here reaches the rule scope, the request scope and each saved cell together.
     */
    private static final String[] FIXED = {"Version:Budget", "DataType:Plan", "AuditTrail:EntityInput", "ChangeType:CurrentPeriod",
            "Currency:CNY", "InternalCompany:ICNone", "Metric:Amount"};

    /**
     * JUnit Jupiter creates a new test instance per test method by default, so each test gets its
     * own model and the cache keyed by that model's id. The service instance is shared between
     * tests.
     */
    private final TestModel model = TestModel.create();
    private final IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);
    private final OlapCommService service = OlapCommService.getInstance();

    @Test
    void calcAndSaveComputesTheRuleAndReturnsOnlyChangedCells() {
        // Cost is 10 and 20 for E0101 and 30 and 40 for E0102. Revenue is stored only at
        // E0102/M02, as 80, which is exactly twice that cell's Cost.
        save("E0101/Cost/FY2024.M01=10", "E0101/Cost/FY2024.M02=20", "E0102/Cost/FY2024.M01=30", "E0102/Cost/FY2024.M02=40",
                "E0102/Revenue/FY2024.M02=80");
        // The arguments are an execute range of "0" (R3 uses "1" for leaves only), no period
        // offset, the right item keyed "C" reading Cost, and the left side defaulting to Revenue.
        RuleDto rule = rule("R1", "MBR:[L] = MBR:[C] * 2", "0", null, "E0101,E0102", "C", null);
        assertEquals(CheckResult.OlapCalc, CheckRuleSimpleUtils.check(cache, rule));

        // Revenue = Cost * 2 gives 20, 40, 60 and 80. The 80 equals the stored value, so only
        // three cells come back.
        List<BGCell> changed = service.calcAndSave(request("E0101,E0102", "Revenue,Cost", "FY2024.M01,FY2024.M02", rule));

        assertEquals(map("E0101/Revenue/FY2024.M01", "20", "E0101/Revenue/FY2024.M02", "40", "E0102/Revenue/FY2024.M01", "60"),
                values(changed), "the unchanged E0102/M02 is not returned");
        assertEquals(map("E0101/Revenue/FY2024.M01", "20", "E0101/Revenue/FY2024.M02", "40", "E0102/Revenue/FY2024.M01", "60",
                "E0102/Revenue/FY2024.M02", "80"), values(service.queryList(query("E0101,E0102", "Revenue", "FY2024.M01,FY2024.M02"))));
        // Every computed value now equals the stored one, so the change list is empty.
        assertTrue(service.calcAndSave(request("E0101,E0102", "Revenue,Cost", "FY2024.M01,FY2024.M02", rule)).isEmpty(),
                "a second run changes nothing");
        // With a default OlapCalcOption, all four computed cells are returned, including the ones
        // that did not change.
        assertEquals(4, service.calcAndSave(request("E0101,E0102", "Revenue,Cost", "FY2024.M01,FY2024.M02", rule), new OlapCalcOption()).size(),
                "every computed cell, when change data is not asked for");
    }

    @Test
    void pagesCoverTheScopeWithinThePageSize() {
        // A LinkedHashMap, so the dimensions are handed to the pager in this order.
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        scope.put("BudgetPeriod", set("FY2024.M01,FY2024.M02"));
        scope.put("Entity", set("E0101,E0102"));
        scope.put("Account", set("Revenue,Cost,Profit"));

        // Pages are limited to 4 points. Two periods times two entities already make 4, so each
        // page holds a single account: Revenue, Cost and Profit give 3 pages.
        List<Map<String, Set<String>>> pages = PageUtil.getPageMapExcludeBp(scope, 4);
        assertEquals(3, pages.size(), "periods are not cut; 2 periods x 2 entities fill a page, so accounts go one a page");
        Set<String> points = new LinkedHashSet<>();
        for (Map<String, Set<String>> page : pages) {
            assertEquals(set("FY2024.M01,FY2024.M02"), page.get("BudgetPeriod"));
            // Multiplies the set sizes, starting from 1. For example, 2 periods x 2 entities x 1
            // account = 4, which is within the page size.
            assertTrue(page.values().stream().mapToInt(Set::size).reduce(1, (a, b) -> a * b) <= 4);
            for (String e : page.get("Entity")) {
                for (String a : page.get("Account")) {
                    points.add(e + "/" + a);
                }
            }
        }
        // Each page holds at most 2 entity/account pairs. Three pages reaching 6 distinct pairs
        // therefore covers all 2 x 3 pairs, with none repeated.
        assertEquals(6, points.size());
        PageUtil.PageIterator<Map<String, Set<String>>> iterator = PageUtil.getPageMapExcludeBpIterator(scope, 4);
        List<Map<String, Set<String>>> iterated = new ArrayList<>();
        iterator.forEachRemaining(iterated::add);
        assertEquals(pages, iterated);
        // With page size 1 the pages are cut by entity, one entity each, in the order of the
        // scope.
        assertEquals(Arrays.asList(set("E0101"), set("E0102")), PageUtil.getPageByOrg(scope, 1).stream()
                .map(page -> page.get("Entity")).collect(Collectors.toList()));
    }

    @Test
    void ruleOutsideTheCalcRangeComputesNothing() {
        // Cost is stored only for E0102, while R2's scope lists only E0101.
        save("E0102/Cost/FY2024.M01=30");
        RuleDto rule = rule("R2", "MBR:[L] = MBR:[C] * 2", "0", null, "E0101", "C", null);
        // The request covers only E0102, which lies outside the rule's range, so nothing is
        // computed and no Revenue cell is written.
        assertTrue(service.calcAndSave(request("E0102", "Revenue,Cost", "FY2024.M01", rule)).isEmpty());
        assertTrue(service.queryList(query("E0102", "Revenue", "FY2024.M01")).isEmpty());
    }

    @Test
    void leafOnlyRuleOverANonLeafRangeComputesNothing() {
        save("E0101/Cost/FY2024.M01=5", "E0101/Cost/FY2024.Q1=7");
        // Execute range "1" limits the rule to leaf periods.
        RuleDto rule = rule("R3", "MBR:[L] = MBR:[C] * 2", "1", null, "E0101", "C", null);
        // Q1 alone contains no leaf period, so nothing is computed.
        assertTrue(service.calcAndSave(request("E0101", "Revenue,Cost", "FY2024.Q1", rule)).isEmpty());
        // Only M01 is computed: Cost 5 * 2 = 10. Q1's stored 7 plays no part.
        assertEquals(map("E0101/Revenue/FY2024.M01", "10"),
                values(service.calcAndSave(request("E0101", "Revenue,Cost", "FY2024.M01,FY2024.Q1", rule))), "over the leaves of the range only");
    }

    @Test
    void offsetRuleIsSplitByPeriodAndRunInOrder() {
        save("E0101/Cost/FY2024.M01=100");
        // Stores a BudgetPeriod variable with offset -1. Its generated id is then mapped to item
        // key "P" in the rule's periodoffset JSON.
        long variable = TestModel.save("eb_periodvariable", "model", model.modelId, "number", "Prior1", "offset", -1, "offsettype", "1",
                "dimension", BusinessDataServiceHelper.loadSingle(model.dimensionIds.get("BudgetPeriod"), "eb_dimension"));
        // Both sides are Cost, so each period reads the Cost of the period before it and adds 10.
        RuleDto rule = rule("R4", "MBR:[L] = MBR:[P] + 10", "0", "{\"P\":" + variable + "}", "E0101", "P", "Cost");
        AlgoCalcRequest request = request("E0101", "Cost", "FY2024.M01,FY2024.M02,FY2024.M03", rule);
        // The offset rule is split into one rule per requested period, each numbered as rule
        // number, "_" and period.
        assertEquals(Arrays.asList("R4_FY2024.M01", "R4_FY2024.M02", "R4_FY2024.M03"), CalcBizTemplate.newInstance()
                .getNewRulesByOffset(request, Collections.singletonList(rule)).stream().map(RuleDto::getNumber).collect(Collectors.toList()));

        List<BGCell> changed = service.calcAndSave(request);

        // M01 has no earlier period, so it reads empty and gets 0 + 10 = 10, replacing the saved
        // 100. M02 reads 10 and gets 20; M03 reads 20 and gets 30.
        assertEquals(map("E0101/Cost/FY2024.M01", "10", "E0101/Cost/FY2024.M02", "20", "E0101/Cost/FY2024.M03", "30"), values(changed),
                "M01 has no period before it and reads it as empty; M02 and M03 read the periods their split rules wrote");
    }

    @Test
    void budgetPeriodsSortByTimeAndOffsetWithinTheirLevel() {
        // Months come before the quarter that holds them, a quarter comes before the next month,
        // and the year and root come last.
        assertEquals(Arrays.asList("FY2024.M01", "FY2024.M02", "FY2024.Q1", "FY2024.M04", "FY2024.Q2", "FY2024", "BudgetPeriod"),
                AlgoCalcUtils.sortMembersByBp(Arrays.asList("BudgetPeriod", "FY2024", "FY2024.Q2", "FY2024.M04", "FY2024.Q1", "FY2024.M02",
                        "FY2024.M01")));
        // A "._inv" member sorts after its base member.
        assertEquals(Arrays.asList("FY2024.Q1", "FY2024.Q1._inv"), AlgoCalcUtils.sortMembersByBp(Arrays.asList("FY2024.Q1", "FY2024.Q1._inv")));
        // A forward offset of 1 gives M11 -> M12 and M12 -> FY2025.M01, crossing the year.
        assertEquals(set("FY2024.M12,FY2025.M01"), AlgoCalcUtils.calcBp(set("FY2024.M11,FY2024.M12"), cache, 1));
        // FY2025.M12 has no following period and is dropped, leaving only M11's result, M12.
        assertEquals(set("FY2024.M12"), AlgoCalcUtils.calcBp(set("FY2025.M12,FY2024.M11"), cache, 1), "no period after the last one");
        Map<String, String> offsetCache = new HashMap<>();
        // Each member spans from offset -1 to +1 within its own level. M02 gives M01-M03, M04
        // gives M03-M05, and Q2 gives Q1-Q3, and the results are merged.
        assertEquals(set("FY2024.M01,FY2024.M02,FY2024.M03,FY2024.M04,FY2024.M05,FY2024.Q1,FY2024.Q2,FY2024.Q3"),
                AlgoCalcUtils.calcBp(cache, set("FY2024.M02,FY2024.M04,FY2024.Q2"), -1, 1, offsetCache));
        // Single offsets are memoized under the key "member!offset".
        assertEquals("FY2024.M01", offsetCache.get("FY2024.M02!-1"));
        // Both FY2024 months move one year ahead, to the named period M03, and merge into one
        // member.
        assertEquals(set("FY2025.M03"), AlgoCalcUtils.calcBpByYearOffsetVar(cache, set("FY2024.M01,FY2024.M05"), 1, "M03", false,
                cache.getBpMemberYearMap()), "a year offset takes the defined period of the next year");
    }

    @Test
    void changedCellsTreatZeroAsNullAndReturnClearedCells() {
        // M01 is null and M02 is 0 in the old list, while M03, M04 and M05 hold values. In the new
        // list M04 is absent and M05 holds the double 1.5.
        List<BGCell> old = Arrays.asList(cell("E0101/Revenue/FY2024.M01", null), cell("E0101/Revenue/FY2024.M02", 0),
                cell("E0101/Revenue/FY2024.M03", 5), cell("E0101/Revenue/FY2024.M04", 7), cell("E0101/Revenue/FY2024.M05", new BigDecimal("1.50")));
        List<BGCell> now = Arrays.asList(cell("E0101/Revenue/FY2024.M01", 0), cell("E0101/Revenue/FY2024.M02", null),
                cell("E0101/Revenue/FY2024.M03", null), cell("E0101/Revenue/FY2024.M05", 1.5));
        List<BGCell> changed = AlgoCalcUtils.getChangeCell(old, now, cache.getDimensionList(model.datasetId));
        // null vs 0 (M01, M02) and 1.50 vs 1.5 (M05) count as equal. M03 was set to null and M04
        // is missing, so both come back as null cells.
        assertEquals(map("E0101/Revenue/FY2024.M03", "null", "E0101/Revenue/FY2024.M04", "null"), values(changed));
        assertTrue(changed.stream().allMatch(c -> c.toString().contains("(was ")), "a cleared cell keeps its old value");
        // Arguments as passed: with true, false, a null and a 0 compare equal. Setting the fourth
        // flag to true makes the zero a change, and setting the third to false keeps 0 and null
        // apart.
        assertTrue(AlgoCalcUtils.equalsMetricValue(null, 0, true, false));
        assertFalse(AlgoCalcUtils.equalsMetricValue(null, 0, true, true), "a zero to save is a change");
        assertFalse(AlgoCalcUtils.equalsMetricValue(0, null, false, false));
        // The comparison is by numeric value across types: BigDecimal 2.50 equals double 2.5.
        assertTrue(AlgoCalcUtils.equalsMetricValue(new BigDecimal("2.50"), 2.5, true, false));
    }

    @Test
    void rulesTheShortFormCannotWriteTakeTheMdxPath() {
        // Nested @Max, @Round and @ABS calls still pass the short-form check.
        RuleDto simple = rule("R5", "MBR:[L] = @Max(@Round(MBR:[C] / 3, 2), @ABS(MBR:[C]))", "0", null, "E0101", "C", null);
        assertEquals(CheckResult.OlapCalc, CheckRuleSimpleUtils.check(cache, simple));
        RuleDto notLeaf = rule("R6", "MBR:[L] = MBR:[C] * 2", "0", null, "E0101", "C", null);
        // Marking the rule NOTLEAF is enough to send it to the algorithm path.
        notLeaf.setNewLeafFeature(LeafFeature.NOTLEAF);
        assertEquals(CheckResult.AlgoCalc, CheckRuleSimpleUtils.check(cache, notLeaf));
        // That path reaches the MDX engine, which this test setup does not provide, so calcAndSave
        // throws KDBizException.
        KDBizException error = assertThrows(KDBizException.class,
                () -> service.calcAndSave(request("E0101", "Revenue,Cost", "FY2024.M01", notLeaf)));
        assertTrue(error.getMessage().contains("MDX engine not available"), error.getMessage());
        assertEquals(FunReturnType.Numeric, OlapManager.getInstance().getFunReturnType(cache, notLeaf), "Amount is a currency");
    }

    /** Stores a rule writing Revenue (or leftAccount) over the entities and the fixed members, its item reading Cost. */
    private RuleDto rule(String number, String formula, String executeRange, String periodOffset, String entities, String itemKey,
                         String leftAccount) {
        // The Entity condition carries view "EV1". The fixed dimensions carry no view.
        List<FormulaCondition> scope = new ArrayList<>();
        scope.add(condition("Entity", entities, "EV1"));
        for (String fixed : FIXED) {
            scope.add(condition(fixed.split(":")[0], fixed.split(":")[1], null));
        }
        // Executes the stored rule set row, with Account as the main dimension and the scope
        // serialized as JSON conditions.
        long ruleId = TestModel.save("eb_bizruleset", "model", model.modelId, "number", number, "name", number, "status", true, "ifhasnotparam", false,
                "ruletype", "0", "executerange", executeRange, "formulastring", formula, "periodoffset", periodOffset,
                "bizctrlrange", model.businessModelId, "maindimension", model.dimensionIds.get("Account"), "usescope", JSON.toJSONString(scope));
        // The left side, under member key "L", writes Revenue unless leftAccount is given.
        TestModel.save("eb_bizrulesetacc", "ruleid", ruleId, "isleft", true, "memberkey", "L",
                "dimenstionjsonfix", JSON.toJSONString(Collections.singletonList(account(leftAccount == null ? "Revenue" : leftAccount))));
        // The right side, under itemKey with aggtype 0, reads Cost.
        TestModel.save("eb_bizrulesetacc", "ruleid", ruleId, "isleft", false, "memberkey", itemKey, "aggtype", 0,
                "dimenstionjsonfix", JSON.toJSONString(Collections.singletonList(account("Cost"))));
        TestModel.save("eb_updaterecord", "number", "oldrule_" + model.modelId);
        // The test then works on the RuleDto as RuleService builds it from the stored rows. Only
        // the first entry of the list is used.
        return RuleService.getInstance().listRule(model.businessModelId, true, Collections.singleton(ruleId)).get(0);
    }

    private FormulaCondition condition(String dim, String numbers, String view) {
        FormulaCondition condition = new FormulaCondition();
        condition.setDimensionNumber(dim);
        condition.setDimension(model.dimensionIds.get(dim));
        List<MemberCondition> members = new ArrayList<>();
        // Each comma-separated number becomes a member condition with range "1" and the given
        // view.
        for (String number : numbers.split(",")) {
            MemberCondition member = new MemberCondition();
            member.setNumber(number);
            member.setRange("1");
            member.setViewNumber(view);
            members.add(member);
        }
        condition.setMemberList(members);
        return condition;
    }

    private static FormulaMemberDto account(String number) {
        FormulaMemberDto dto = new FormulaMemberDto();
        dto.setDimNumber("Account");
        dto.setDimShortNumber("A");
        dto.setNumber(number);
        return dto;
    }

    private AlgoCalcRequest request(String entities, String accounts, String periods, RuleDto rule) {
        // The rule is copied into an ArrayList because, unlike singletonList, it accepts changes
        // to the request's rule list.
        return new AlgoCalcRequest(model.modelId, model.datasetId, scope(entities, accounts, periods), new ArrayList<>(Collections.singletonList(rule)));
    }

    private QueryRequest query(String entities, String accounts, String periods) {
        return new QueryRequest(model.modelId, model.datasetId, scope(entities, accounts, periods));
    }

    private static Map<String, Set<String>> scope(String entities, String accounts, String periods) {
        // Entity, Account and BudgetPeriod come from the arguments. Each other dimension gets its
        // single FIXED member.
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("Entity", set(entities));
        scope.put("Account", set(accounts));
        scope.put("BudgetPeriod", set(periods));
        for (String fixed : FIXED) {
            scope.put(fixed.split(":")[0], set(fixed.split(":")[1]));
        }
        return scope;
    }

    /** Saves "Entity/Account/Period=value" cells at the fixed members. */
    private void save(String... cells) {
        List<BGCell> list = new ArrayList<>();
        for (String cell : cells) {
            String[] keyAndValue = cell.split("=");
            // The value must parse as a BigDecimal, or a NumberFormatException ends the test. A
            // key needs three '/' parts.
            list.add(cell(keyAndValue[0], new BigDecimal(keyAndValue[1])));
        }
        service.save(new SaveRequest(model.modelId, model.datasetId, list));
    }

    private static BGCell cell(String key, Object value) {
        String[] parts = key.split("/");
        Map<String, String> members = new HashMap<>();
        members.put("Entity", parts[0]);
        members.put("Account", parts[1]);
        members.put("BudgetPeriod", parts[2]);
        for (String fixed : FIXED) {
            members.put(fixed.split(":")[0], fixed.split(":")[1]);
        }
        // The value is kept as given (null, Integer, Double or BigDecimal), so getChangeCell sees
        // mixed types.
        return new BGCell(members, value);
    }

    /** "Entity/Account/Period" to the value as plain text ("null" for none). */
    private static Map<String, String> values(List<BGCell> cells) {
        // A TreeMap keeps the keys sorted, so the comparison with map() does not depend on cell
        // order.
        Map<String, String> values = new TreeMap<>();
        for (BGCell cell : cells) {
            Map<String, String> m = cell.getMemberMap();
            Object v = cell.getValue();
            // Parsing through toString and then stripTrailingZeros prints 20.00 as "20" and 1.50
            // as "1.5", whatever the numeric type.
            values.put(m.get("Entity") + "/" + m.get("Account") + "/" + m.get("BudgetPeriod"),
                    v == null ? "null" : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString());
        }
        return values;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new TreeMap<>();
        // Reads the arguments in key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Set<String> set(String numbers) {
        // Keeps the listed order. An empty string gives a set holding one empty string.
        return new LinkedHashSet<>(Arrays.asList(numbers.split(",")));
    }
}
