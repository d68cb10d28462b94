package kd.epm.eb.common.rule.ruleFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;

/** Which members the rule functions refer to, for a rule's left members and for one cell. */
class RuleFunctionTest {

    private final IModelCacheHelper cache = ModelCacheContext.getOrCreate(TestModel.create().modelId);

    private static Set<String> set(String... members) {
        return new LinkedHashSet<>(Arrays.asList(members));
    }

    private FunctionRefMember refer(String type, String values, Map<String, Set<String>> left) {
        return RuleFunctionFactory.getFunction(type + "1", values, type).genRefMemberFirst(left, cache, new HashMap<>(),
                new HashMap<>(), new HashMap<>());
    }

    private Set<String> realMember(String type, String values, String dim, String cellMember, Set<String> left) {
        AnalyzeRealMemContext ctx = new AnalyzeRealMemContext(cache, new HashMap<>(), dim, Collections.singletonMap(dim, set(cellMember)),
                Collections.singletonMap(dim, cellMember), 0L, false, null, Collections.singletonMap(dim, left));
        return RuleFunctionFactory.getFunction(type + "1", values, type).analyzeRealMember(ctx);
    }

    private static MemberCondition condition(String number, RangeEnum range, boolean remove) {
        MemberCondition condition = new MemberCondition();
        condition.setNumber(number);
        condition.setName(number + " name");
        condition.setRange(String.valueOf(range.getIndex()));
        condition.setRemoveBoolean(remove);
        return condition;
    }

    @Test
    void relationFunctionsFromTheCurrentMember() {
        FunctionRefMember children = refer("Children", "{\"dimensionlist\":\"Entity\"}", Collections.singletonMap("Entity", set("E01")));
        assertEquals("Entity", children.getDimNumber());
        assertEquals(set("E0101", "E0102"), children.getMembers());
        assertTrue(children.isSkip() && children.isLoop());
        assertEquals(set("E01"), realMember("Parent", "{\"dimensionlist\":\"Entity\"}", "Entity", "E0102", set()));
        assertEquals(set("Entity"), realMember("Ancestor", "{\"dimensionlist\":\"Entity\",\"level\":1}", "Entity", "E0101", set()));
        // a named member makes the function fixed
        FunctionRefMember sibling = refer("Sibling", "{\"dimensionlist\":\"Entity\",\"dimmember\":\"E0101\"}", new HashMap<>());
        assertEquals(set("E0102"), sibling.getMembers());
        assertFalse(sibling.isSkip());
        // the same period a year before
        assertEquals(set("FY2024.M03"), realMember("YearValue", "{\"dimensionlist\":\"BudgetPeriod\",\"yearoffset\":\"-1\"}",
                "BudgetPeriod", "FY2025.M03", set()));
    }

    @Test
    void priorWithinTheLeftMembersInTreeOrder() {
        String values = "{\"dimensionlist\":\"BudgetPeriod\",\"offset\":-1}";
        FunctionRefMember prior = refer("Prior", values, Collections.singletonMap("BudgetPeriod", set("FY2024.M03", "FY2024.M02")));
        assertEquals(Arrays.asList("FY2024.M02", "FY2024.M03"), Arrays.asList(prior.getMembers().toArray()));
        assertEquals(set("FY2024.M02"), prior.getFilterMembers());
        assertEquals(set("FY2024.M02"), realMember("Prior", values, "BudgetPeriod", "FY2024.M03", set("FY2024.M02", "FY2024.M03")));
        assertEquals(set(), realMember("Prior", values, "BudgetPeriod", "FY2024.M02", set("FY2024.M02", "FY2024.M03")));
    }

    @Test
    void rangeConditionsLessRemovedOnesAndTheirShowString() {
        List<MemberCondition> conditions = Arrays.asList(condition("Profit", RangeEnum.ALL, false), condition("Cost", RangeEnum.ONLY, true));
        String range = SerializationUtils.serializeToBase64(conditions);
        FunctionRefMember list = refer("List", "{\"dimensionlist\":\"Account\",\"dimmemberrange\":\"" + range + "\"}", new HashMap<>());
        assertEquals(set("Profit", "Revenue"), list.getMembers());
        assertEquals("Profit name(含自身的所有下级),-Cost name", RuleFunctionUtils.getFunctionShowString(conditions));
    }

    @Test
    void nestedFunctionsFoundByName() {
        String prior = "{\"functionKey\":\"P1\",\"functionName\":\"Prior\",\"allVals\":{\"dimensionlist\":\"Entity\",\"offset\":1}}";
        RuleFunction member = RuleFunctionFactory.getFunction("M1", "{\"dimensionlist\":\"Entity\",\"stringfun\":"
                + JSON.toJSONString(prior) + "}", "Member");
        assertTrue(member instanceof MemberRuleFunction);
        List<RuleFunction> found = new ArrayList<>();
        RuleFunctionUtils.getFunctionsByChildFun(found, member, "Prior");
        assertEquals("P1", found.get(0).getFunctionKey());
        assertEquals(1, found.get(0).getAllVals().get("offset"));
    }
}
