/*
 * Tests built-in functions of rule formulas. Each formula is parsed with Parse2RPN and checked
 * against a CheckEnvironment that maps the keys L1 and R1 to R4 to an account and a Metric member
 * from MEMBERS; it is then either translated and analysed or expected to fail with a given
 * message. The RuleDto from rule() gives every key a right item with Account and Metric members,
 * so MDX and short forms can name both. fails accepts any RuntimeException whose message contains
 * the expected text, taken from ParseExceptionCatcher or written out.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

class RuleFunctionsTest {

    /** The rule's members by member key: account and metric (main dimension Account). */
    private static final String[][] MEMBERS = {{"L1", "Revenue", "Amount"}, {"R1", "Cost", "Amount"}, {"R2", "Revenue", "Qty"},
            {"R3", "Revenue", "Remark"}, {"R4", "Revenue", "DueDate"}};

    private final TestModel model = TestModel.create();
    private final IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);

    /**
     * L1 is the left key; each key gets its account as number string and its metric as the only
     * non-main member. doCheck throws on a fault, so a return means the formula passed.
     */
    private IExpress check(String formula) {
        Parse2RPN parse = new Parse2RPN(formula);
        parse.parse();
        IExpress expr = parse.getExpr();
        CheckEnvironment env = new CheckEnvironment(cache, model.datasetId, "Account");
        env.setLeftMemKey("L1");
        env.setMetricDataType("1");
        for (String[] member : MEMBERS) {
            FormulaPojo pojo = new FormulaPojo();
            pojo.setNumberString(member[1]);
            FormulaMembPojo metric = new FormulaMembPojo();
            metric.setDimNumber("Metric");
            metric.setNumberString(member[2]);
            pojo.setNotMainMemberList(Collections.singletonList(metric));
            env.getFormulaPojoMap().put(member[0], pojo);
        }
        expr.doCheck(env);
        return expr;
    }

    /**
     * Items follow MEMBERS order, each with Account (short A) and Metric (short M); an empty view
     * map and function list are set for the translators.
     */
    private RuleDto rule() {
        List<RuleRightItemDto> items = new ArrayList<>();
        for (String[] member : MEMBERS) {
            RuleRightItemDto item = new RuleRightItemDto();
            item.setMemberKey(member[0]);
            item.setDataSetId(model.datasetId);
            item.setFormulaMemberList(Arrays.asList(dto("Account", "A", member[1]), dto("Metric", "M", member[2])));
            items.add(item);
        }
        RuleDto rule = new RuleDto();
        rule.setModelId(model.modelId);
        rule.setDataSetId(model.datasetId);
        rule.setViewMap(new HashMap<>());
        rule.setFunctions(new ArrayList<>());
        rule.setRuleRightItemDto(items);
        return rule;
    }

    private static FormulaMemberDto dto(String dimNumber, String shortNumber, String number) {
        FormulaMemberDto dto = new FormulaMemberDto();
        dto.setDimNumber(dimNumber);
        dto.setDimShortNumber(shortNumber);
        dto.setNumber(number);
        return dto;
    }

    private Environment env() {
        Environment env = new Environment();
        env.setModelCache(cache);
        env.setRuleDto(rule());
        env.setBizModelId(model.datasetId);
        env.setMainDimNumber("Account");
        return env;
    }

    private void fails(String formula, String message) {
        // Any RuntimeException passes if its message holds the given text; the formula is added to
        // the failure text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> check(formula), formula);
        assertTrue(e.getMessage().contains(message), formula + ": " + e.getMessage());
    }

    @Test
    void ruleWithFunctionsParsedCheckedAndTranslated() {
        // SumRange adds R1 over the children of E01, and ABS of R2 is added to that sum.
        IExpress rule = check("MBR:[L1] = @SumRange(MBR:[R1],@Children[F1](Entity,`E01`)) + @ABS(MBR:[R2])");
        BinaryExpr right = (BinaryExpr) ((BinaryExpr) rule).getRight();
        SumFun sum = (SumFun) right.getLeft();
        String cost = "Value(`A`.`Account`.`Profit`.`Cost`,`M`.`Metric`.`Amount`)";
        String qty = "Value(`A`.`Account`.`Profit`.`Revenue`,`M`.`Metric`.`Qty`)";
        // SumRange becomes Sum over the member set, Children becomes a .Children path under short
        // E, and ABS becomes Abs.
        assertEquals("Sum(`E`.`Entity`.`E01`.Children," + cost + ") + Abs(" + qty + ")", right.toMdx(env()));
        // ABS has a short form; SumRange is left to MDX
        String v = "(v('Account@Revenue,Metric@Qty'))";
        // ABS expands to a conditional: below zero it gives 0 minus the value, otherwise the
        // value.
        assertEquals("(" + v + " < 0 ? 0 - " + v + " : " + v + ")", right.getRight().toShrekString(env()));
        // SumRange has no short form, so translating it throws.
        assertThrows(KDBizException.class, () -> sum.toShrekString(env()));
        List<ExprPanel> panels = sum.getChildren().get(1).toPanel(new PanelEnvironment(cache, rule()));
        // The panel names the member by its name, "E01 name", rather than its number.
        assertEquals("@Children(Entity,E01 name)", panels.stream().map(ExprPanel::getShowString).collect(Collectors.joining()));
        // With an empty left range the children of E01 still give E0101 and E0102.
        Evaluator evaluator = new Evaluator(rule(), cache, cache.getDataSet(model.datasetId));
        assertEquals(Collections.singletonMap("Entity", new HashSet<>(Arrays.asList("E0101", "E0102"))),
                sum.getChildren().get(1).analyzeRange(new HashMap<>(), evaluator));
    }

    @Test
    void parameterMustBeMemberOrNumber() {
        // The first SumRange argument must be a member, not a number; the second must be a range
        // function, not a plain member.
        fails("MBR:[L1] = @SumRange(1,@Children[F1](Entity,`E01`))", ParseExceptionCatcher.loadSumParam1Error());
        fails("MBR:[L1] = @SumRange(MBR:[R1],`E01`)", ParseExceptionCatcher.loadSumParam2Error());
        // R3, whose metric is Remark, is refused where a number is needed.
        fails("MBR:[L1] = @MaxRange(MBR:[R3],@Children[F1](Entity,`E01`))", ParseExceptionCatcher.loadMaxRangeParam1Error());
        fails("MBR:[L1] = @SumRange(MBR:[R1],@Children[F1](Entity,@Parent[F2](Entity,1)))", ParseExceptionCatcher.loadParam2MemberError("Parent"));
        fails("MBR:[L1] = @Max(MBR:[R3],1)", ParseExceptionCatcher.loadMaxParam2Error());
        // PeriodShift refuses a member as its second argument.
        fails("MBR:[L1] = @PeriodShift(MBR:[R1],MBR:[R2])", ParseExceptionCatcher.loadPeriodShift2Error());
        // The second YearValue argument 'x' is refused.
        fails("MBR:[L1] = @YearValue[F1](MBR:[R1],'x','M12')", ParseExceptionCatcher.loadFunc2SameParamError("YearValue", "2"));
        // An Ancestor level of 31 is refused.
        fails("MBR:[L1] = @SumRange(MBR:[R1],@Children[F1](Entity,@Ancestor[F2](Entity,`E0101`,31)))",
                ParseExceptionCatcher.loadAncestorParam3Error());
        fails("MBR:[L1] = IF(@IsAttribute[F1](Entity,[Region],[North]),MBR:[R1],MBR:[R2])",
                ParseExceptionCatcher.loadFunc2SameParamError("IsAttribute", "2"));
    }

    @Test
    void wrongCount() {
        // ABS takes one argument; DateDif takes three.
        fails("MBR:[L1] = @ABS(MBR:[R1],MBR:[R2])", "“ABS”函数有且仅有一个参数。");
        fails("MBR:[L1] = @DateDif(MBR:[R4],MBR:[R4])", "DateDif函数有且仅有3个参数");
    }

    @Test
    void dateParameter() {
        // Month accepts R4, whose metric is DueDate, but refuses R1, whose metric is Amount.
        check("MBR:[L1] = @Month(MBR:[R4])");
        fails("MBR:[L1] = @Month(MBR:[R1])", ParseExceptionCatcher.loadMonthError());
        // The unit 'W' is refused as DateDif's third argument.
        fails("MBR:[L1] = @DateDif(MBR:[R4],MBR:[R4],'W')", ParseExceptionCatcher.loadFunc2SameParamError("DateDif", "3"));
    }

    @Test
    void whereFunctionsMayStand() {
        // Children and Parent must sit inside a range function, Parent may also sit in GetNumber
        // or GetName.
        fails("MBR:[L1] = @Children[F1](Entity,`E01`)", "关系函数必须嵌套在范围函数中使用。");
        fails("MBR:[L1] = @Parent[F1](Entity,`E01`)", "Parent函数必须嵌套在范围函数或GetNumber、GetName函数中使用。");
        // A relation function may not name the main dimension Account, whose members the rule
        // already fixes.
        fails("MBR:[L1] = @SumRange(MBR:[R1],@Children[F1](Account,`Profit`))", "关系函数指定的成员与主维度指定的成员范围相同。");
        fails("MBR:[L1] = @SumRange(MBR:[R1],@List[F1](Account,`Profit`))", "List中主维度成员指定的成员范围与关系函数中指定的维度存在冲突。");
        // A nested Parent must use the dimension of the function around it; the message names
        // both.
        fails("MBR:[L1] = @SumRange(MBR:[R1],@Children[F1](Entity,@Parent[F2](Version,`Budget`)))", "当前函数维度“Version”,父函数维度“Entity”");
        fails("MBR:[L1] = @SumRange(MBR:[R1],@XRange[F1](Entity,`E01`,Entity,`E0101`))", "XRange函数选择的两个维度不能重复。");
        // GetNumber and GetAttribute are refused as plain assignments.
        fails("MBR:[L1] = @GetNumber[F1](Entity,`E01`)", "GetNumber函数必须在IF函数条件表达式、嵌套在Member函数、文本赋值、枚举赋值中使用。");
        fails("MBR:[L1] = @GetAttribute[F1](Entity,`E01`,[Region])", "GetAttribute函数必须嵌套在Attribute函数中使用。");
    }
}
