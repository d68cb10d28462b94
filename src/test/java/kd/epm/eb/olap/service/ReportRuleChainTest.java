/*
 * Runs report queries and saves with business rules against a model prepared by TestRules,
 * checking stored results, rule traces and execution logs. Each test gets a new TestRules and so a
 * new model, with R1 created as a field and bound to the template only where the test needs it.
 * reportQuery and export read a list of one-request scopes built by requests(); reportSave starts
 * the rule chain from the saved cells, and a failed chain run is left in eb_rule_instance_log for
 * RuleRetryService to retry. Edits to rules are followed by clearing the rule cache so the next
 * run reads the new rows.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.rule.execute.RuleRetryStatusEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.TestRules;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Reports with rules: a template (id 9001) binds R1 "Cost = Revenue * 2"; R2 "Revenue(Qty) = Cost(Amount) / 10" depends
 * on it through the rule chain.
 */
class ReportRuleChainTest {

    private static final long TEMPLATE = 9001L;

    private final TestRules rules = new TestRules();
    private final TestModel model = rules.model;
    private final OlapReportService reports = OlapReportService.getInstance();
    /**
     * R1 writes the Cost cell with metric Amount; its key R refers to Account Revenue, so per cell
     * Cost = Revenue * 2.
     */
    private final long r1 = rules.rule("R1", "MBR:[L] = MBR:[R] * 2", "Cost", "Amount", "R=Account@Revenue");

    @AfterEach
    void backToDefaultUser() {
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void reportQueryRunsTheTemplateRule() {
        rules.bind(TEMPLATE, r1);
        save(cell("E0101", "Revenue", "FY2024.M01", "Amount", 100));
        // The query runs R1 for the bound template: Revenue 100 gives Cost 200, returned beside
        // the Revenue cell.
        assertEquals(map("E0101/Cost/FY2024.M01/Amount", "200", "E0101/Revenue/FY2024.M01/Amount", "100"),
                values(reports.reportQuery(TEMPLATE, requests("Revenue,Cost"), true)));
        // export reads without running rules
        save(cell("E0101", "Revenue", "FY2024.M01", "Amount", 10));
        // Export gives 200, the Cost left in the store by the query, not 20 from the new Revenue
        // of 10; the plain save did not recompute it either.
        assertEquals("200", values(reports.export(TEMPLATE, requests("Cost"))).get("E0101/Cost/FY2024.M01/Amount"));
    }

    @Test
    void reportSaveSetsOffTheChainOfDependentRules() {
        // R2 writes Revenue with metric Qty from C, Account Cost with metric Amount, so it depends
        // on R1's output.
        rules.rule("R2", "MBR:[L] = MBR:[C] / 10", "Revenue", "Qty", "C=Account@Cost;Metric@Amount");
        // No rule is bound to the template in this test, yet the saved Revenue 50 starts the
        // chain: R1 gives Cost 100, and R2 then gives Revenue Qty 100 / 10 = 10.
        List<BGCell> changed = reports.reportSave(new RuleTemplateInfo(model.modelId, TEMPLATE),
                Collections.singletonList(new SaveRequest(model.modelId, model.datasetId,
                        new ArrayList<>(Collections.singletonList(cell("E0102", "Revenue", "FY2024.M02", "Amount", 50))))));
        // Only the saved cell is reported as changed; the rule results are checked in the store.
        assertEquals(1, changed.size());
        Map<String, String> stored = values(OlapCommService.getInstance().queryList(query("E0102", "Revenue,Cost", "FY2024.M02", "Amount,Qty")));
        assertEquals("100", stored.get("E0102/Cost/FY2024.M02/Amount"));
        assertEquals("10", stored.get("E0102/Revenue/FY2024.M02/Qty"));
        // The chain run leaves a log row for the model, marked as a success.
        DynamicObject log = QueryServiceHelper.queryOne("eb_rule_instance_log", "executestatus,exetype",
                new QFilter("model", "=", model.modelId).toArray());
        assertEquals(RuleExecuteLogStatusEnum.SUCCESS.getCode(), log.getString("executestatus"));
    }

    @Test
    void theRuleBehindACellComesWithItsFormulaAndMembers() {
        rules.bind(TEMPLATE, r1);
        save(cell("E0101", "Revenue", "FY2024.M01", "Amount", 100));
        // The query runs R1 so the Cost cell holds 200 for the trace below.
        reports.reportQuery(TEMPLATE, requests("Cost"), true);
        // Tracing the Cost Amount cell finds R1: its left member is that cell with value 200, its
        // one right member, key R, is Revenue at 100, and its main dimension is Account.
        ReportShowBizRuleBo bo = ShowBizRuleUtils.getReportShowBizRuleBo(cell("E0101", "Cost", "FY2024.M01", "Amount", null).getMemberMap(),
                model.modelId, null);
        assertEquals("R1", bo.getNumber());
        assertEquals("MBR:[L] = MBR:[R] * 2", bo.getFormulaString());
        assertEquals("Account", bo.getMainDimensionNum());
        assertEquals("Cost", bo.getLeftMember().getDimNumberToMemberNumber().get("Account"));
        assertEquals("200", String.valueOf(bo.getLeftMember().getValue()));
        assertEquals(1, bo.getRightMembers().size());
        assertEquals("R", bo.getRightMembers().get(0).getMemberKey());
        assertEquals("Revenue", bo.getRightMembers().get(0).getDimNumberToMemberNumber().get("Account"));
        assertEquals("100", String.valueOf(bo.getRightMembers().get(0).getValue()));
        // no rule writes Revenue
        assertNull(ShowBizRuleUtils.getReportShowBizRuleBo(cell("E0101", "Revenue", "FY2024.M01", "Amount", null).getMemberMap(),
                model.modelId, null));
        // R3 reads the children of the leaf Revenue: its item has no Account member and cannot be traced
        long r3 = rules.rule("R3", "MBR:[L] = MBR:[P] * 2", "Revenue", "Qty", "P=Account@Cost;Metric@Qty");
        rules.function(r3, "F1", "Children", "{\"dimensionlist\":\"Account\",\"refMemKey\":\"P\",\"dimmember\":\"Revenue\"}");
        // Cleared so the trace below sees R3 and its function.
        RuleCacheService.getInstance().clearCache(model.businessModelId);
        assertFalse(ShowBizRuleUtils.getReportShowBizRuleBo(cell("E0101", "Revenue", "FY2024.M01", "Qty", null).getMemberMap(),
                model.modelId, null).getRightMembers().get(0).isCanTraceBack());
    }

    @Test
    void aFailedChainRunIsRetriedAndMarkedDone() throws InterruptedException {
        long first = failedRun("FY2024.M03");
        // The failure is recorded per rule, with an error message starting with the rule number.
        DynamicObject detail = QueryServiceHelper.queryOne("eb_rule_inst_detail_log", "errormsg", new QFilter("logid", "=", first).toArray());
        assertTrue(detail.getString("errormsg").startsWith("R1:"), detail.getString("errormsg"));
        // Retries the failed runs of the model; the same lambda serves both retries below.
        Runnable retry = () -> RuleRetryService.getInstance().retryErrorCalc(model.modelId, ModelCacheContext.getOrCreate(model.modelId));
        retryUntilDone(first, retry);
        // a second failed run of the same model, retried from another thread
        long second = failedRun("FY2024.M02");
        // The retry runs on a separate thread and is joined, so each loop pass still waits for it
        // to finish.
        retryUntilDone(second, () -> {
            Thread other = new Thread(retry);
            other.start();
            try {
                other.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The retries recompute Cost from the Revenue of 7 saved in each period: 7 * 2 = 14.
        Map<String, String> costs = values(OlapCommService.getInstance().queryList(query("E0101", "Cost", "FY2024.M02,FY2024.M03", "Amount")));
        assertEquals("14", costs.get("E0101/Cost/FY2024.M03/Amount"));
        assertEquals("14", costs.get("E0101/Cost/FY2024.M02/Amount"));
    }

    /** A report save whose chain run fails on R1's unclosed bracket; R1 is mended afterwards. Gives the failed run's log id. */
    private long failedRun(String period) {
        // The unclosed bracket makes R1 fail when the chain runs.
        rules.update(r1, "formulastring", "MBR:[L] = (MBR:[R] * 2");
        RuleCacheService.getInstance().clearCache(model.businessModelId);
        // No template info: the chain starts from the saved Revenue alone.
        reports.reportSave(null, Collections.singletonList(new SaveRequest(model.modelId, model.datasetId,
                new ArrayList<>(Collections.singletonList(cell("E0101", "Revenue", period, "Amount", 7))))));
        // Looks for a failed run not yet retried: after retryUntilDone the first run has a retry
        // count of 1, so the second call finds only its own run.
        DynamicObject log = QueryServiceHelper.queryOne("eb_rule_instance_log", "id", new QFilter("model", "=", model.modelId)
                .and("executestatus", "=", RuleExecuteLogStatusEnum.FAIL.getCode()).and("retrynumber", "<", 1).toArray());
        // R1 is mended and the cache cleared before returning, so the retry runs the working
        // formula.
        rules.update(r1, "formulastring", "MBR:[L] = MBR:[R] * 2");
        RuleCacheService.getInstance().clearCache(model.businessModelId);
        return log.getLong("id");
    }

    private void retryUntilDone(long logId, Runnable retry) throws InterruptedException {
        QFilter retried = new QFilter("id", "=", logId).and("retrystatus", "=", RuleRetryStatusEnum.SUCCESS.getCode());
        // Up to 100 passes with a 50 ms pause, about five seconds, until the run is marked as
        // successfully retried.
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("eb_rule_instance_log", retried.toArray()); i++) {
            retry.run();
            Thread.sleep(50);
        }
        // The retry count must be exactly 1 however many passes the loop made.
        assertEquals(1, QueryServiceHelper.queryOne("eb_rule_instance_log", "retrynumber", retried.toArray()).getInt("retrynumber"));
    }

    @Test
    void theTemplateRunRuleSwitchOffRunsNoRule() {
        rules.bind(TEMPLATE, r1);
        // The template parameter runrule set to false keeps R1 from running although it is bound.
        TestModel.save("eb_templateparam", "template", TEMPLATE, "number", "runrule", "value", "false");
        save(cell("E0101", "Revenue", "FY2024.M01", "Amount", 100));
        // Only Revenue comes back; no Cost was computed.
        assertEquals(map("E0101/Revenue/FY2024.M01/Amount", "100"), values(reports.reportQuery(TEMPLATE, requests("Revenue,Cost"), true)));
    }

    @Test
    void aRuleNotBoundToTheTemplateDoesNotRun() {
        // R1 is bound to another template id, so querying TEMPLATE returns no Cost.
        rules.bind(TEMPLATE + 1, r1);
        save(cell("E0101", "Revenue", "FY2024.M01", "Amount", 100));
        assertEquals(map("E0101/Revenue/FY2024.M01/Amount", "100"), values(reports.reportQuery(TEMPLATE, requests("Revenue,Cost"), true)));
    }

    @Test
    void permissionFilteringThatEmptiesTheRequestRunsNothing() {
        rules.bind(TEMPLATE, r1);
        save(cell("E0101", "Revenue", "FY2024.M01", "Amount", 100));
        // User 7 may write only E0102, so the E0101 request is filtered to nothing.
        TestModel.save(DimMembPermHelper.ENTITY, "model", model.modelId, "user", 7L, "permgroup", "G1", "dimension", "Entity",
                "member", "E0102", "permtype", DimMembPermType.WRITE.getValue());
        RequestContext.get().setCurrUserId(7L);
        assertTrue(reports.reportQuery(TEMPLATE, requests("Revenue,Cost"), true).isEmpty());
        // the rule did not run: the store holds no Cost
        OlapReadOption allCells = new OlapReadOption();
        // Reading with permission filtering off shows the store as it is, whatever user 7 may see.
        allCells.setFilterPermRead(false);
        assertEquals(map("E0101/Revenue/FY2024.M01/Amount", "100"), values(OlapManager.getInstance().queryList(requests("Revenue,Cost").get(0), allCells)));
    }

    private void save(BGCell... cells) {
        // A plain save runs no rules, unlike reportSave, as the first test's unchanged Cost shows.
        OlapCommService.getInstance().save(new SaveRequest(model.modelId, model.datasetId, new ArrayList<>(Arrays.asList(cells))));
    }

    private List<QueryRequest> requests(String accounts) {
        // One request for E0101 at FY2024.M01 with metric Amount, held in a mutable list.
        return new ArrayList<>(Collections.singletonList(query("E0101", accounts, "FY2024.M01", "Amount")));
    }

    private QueryRequest query(String entities, String accounts, String periods, String metrics) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        cell(entities, accounts, periods, metrics, null).getMemberMap()
                .forEach((dim, members) -> scope.put(dim, new LinkedHashSet<>(Arrays.asList(members.split(",")))));
        return new QueryRequest(model.modelId, model.datasetId, scope);
    }

    private static BGCell cell(String entity, String account, String period, String metric, Object value) {
        Map<String, String> members = new LinkedHashMap<>();
        // Metric varies here as well, so cells of the same account can differ by Amount and Qty.
        String[][] dims = {{"Entity", entity}, {"Account", account}, {"BudgetPeriod", period}, {"Version", "Budget"}, {"DataType", "Plan"},
                {"AuditTrail", "EntityInput"}, {"ChangeType", "CurrentPeriod"}, {"Currency", "CNY"}, {"InternalCompany", "ICNone"},
                {"Metric", metric}};
        for (String[] dim : dims) {
            members.put(dim[0], dim[1]);
        }
        return new BGCell(members, value);
    }

    /** Entity/Account/BudgetPeriod/Metric -> value as text (numbers without trailing zeros). */
    private static Map<String, String> values(List<BGCell> cells) {
        Map<String, String> values = new TreeMap<>();
        for (BGCell cell : cells) {
            Map<String, String> m = cell.getMemberMap();
            Object v = cell.getValue();
            // Numbers go through BigDecimal with trailing zeros stripped and plain notation, so
            // 200.00 and 200 both read "200" and 1E+2 reads "100"; other values, null included, go
            // through String.valueOf.
            String text = v instanceof Number ? new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : String.valueOf(v);
            values.put(m.get("Entity") + "/" + m.get("Account") + "/" + m.get("BudgetPeriod") + "/" + m.get("Metric"), text);
        }
        return values;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new TreeMap<>();
        // Reads the arguments as key, value pairs, so their count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
