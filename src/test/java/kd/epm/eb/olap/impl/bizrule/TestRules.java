package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.TestModel;

/**
 * Test fixture: rules of a TestModel stored as a user's rules would be (entities and fields: as RuleService reads
 * them). Every rule works on Account (its main dimension), over E0101 and E0102, FY2024.M01..M03, Budget and
 * the metric given; members are written "Dim@Member" ("Account@Revenue"), the formula by member keys ("MBR:[L] = MBR:[R] * 2").
 */
public final class TestRules {

    /**
     * Each fixture owns a fresh model, so the rules of two fixtures never mix.
     */
    public final TestModel model = TestModel.create();

    /** Stores an enabled rule "MBR:[L] = ..." writing leftAccount (in metric) from the items "KEY=Dim@M;Dim@M" given. */
    public long rule(String number, String formula, String leftAccount, String metric, String... items) {
        // Every rule is saved enabled with Account as main dimension, and its use scope depends
        // only on the metric.
        long id = TestModel.save("eb_bizruleset", "model", model.modelId, "number", number, "name", number + " name",
                "bizctrlrange", model.businessModelId, "maindimension", model.dimensionIds.get("Account"), "status", true,
                "ruletype", "0", "ifhasnotparam", false, "executerange", "", "formulastring", formula, "usescope", useScope(metric));
        // The left item always has key "L", so formulas must write their target as MBR:[L].
        TestModel.save("eb_bizrulesetacc", "ruleid", id, "isleft", true, "memberkey", "L",
                "dimenstionjsonfix", members("Account@" + leftAccount));
        for (String item : items) {
            // An item must hold "=", or [1] below throws ArrayIndexOutOfBoundsException. The
            // members after "=" are separated by ";".
            String[] keyAndMembers = item.split("=");
            // Right items are saved with aggtype 0 and no period shift.
            TestModel.save("eb_bizrulesetacc", "ruleid", id, "isleft", false, "memberkey", keyAndMembers[0], "aggtype", 0,
                    "periodshift", false, "dimenstionjsonfix", members(keyAndMembers[1].split(";")));
        }
        return id;
    }

    /** Changes a stored rule (such as its "status" or "formulastring"); the caller clears the rule cache. */
    public void update(long ruleId, String field, Object value) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "eb_bizruleset");
        rule.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    /** Binds rules to a report template (eb_leafbizruletemplatedis). */
    public void bind(long templateId, long... ruleIds) {
        for (long ruleId : ruleIds) {
            TestModel.save("eb_leafbizruletemplatedis", "template", templateId, "bizrule", ruleId);
        }
    }

    /** A function of a rule (eb_rulefunctionsentity): values as JSON, such as {"dimensionlist":"Entity","refMemKey":"R"}. */
    public void function(long ruleId, String key, String type, String values) {
        TestModel.save("eb_rulefunctionsentity", "ruleid", ruleId, "functionkey", key, "functiontype", type,
                "functioninfostr", values, "functionshowstr", "@" + type + "(" + key + ")");
    }

    /** The formula members (FormulaMemberDto JSON) of "Dim@Member" texts. */
    private static String members(String... dimAndMembers) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String dimAndMember : dimAndMembers) {
            // Text without "@" fails at parts[1], and anything after a second "@" is dropped.
            String[] parts = dimAndMember.split("@");
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("dimNumber", parts[0]);
            dto.put("number", parts[1]);
            list.add(dto);
        }
        return JSON.toJSONString(list);
    }

    /** The use scope (FormulaCondition JSON): ranges "3" = the member's descendants, "1" = the member only. */
    private static String useScope(String metric) {
        // Range "3" on E01 gives E0101 and E0102, and on FY2024.Q1 it gives M01 to M03. Budget,
        // ICNone and the metric are taken alone.
        String[][] conditions = {{"Entity", "E01", "3"}, {"BudgetPeriod", "FY2024.Q1", "3"}, {"Version", "Budget", "1"},
                {"InternalCompany", "ICNone", "1"}, {"Metric", metric, "1"}};
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] c : conditions) {
            // LinkedHashMap keeps "number" before "range" in the written JSON.
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("number", c[1]);
            member.put("range", c[2]);
            Map<String, Object> condition = new LinkedHashMap<>();
            condition.put("dimensionNumber", c[0]);
            // Each dimension holds exactly one member.
            condition.put("memberList", java.util.Collections.singletonList(member));
            list.add(condition);
        }
        return JSON.toJSONString(list);
    }
}
