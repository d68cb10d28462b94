/*
 * Tests the expression tree of rule formulas: Parse2RPN turns formula text into reverse Polish
 * tokens and then an IExpress tree. The tree is then checked against a CheckEnvironment, written
 * back to text by FormulaVisit, translated to a short form and to MDX through an Environment,
 * split into display pieces through a PanelEnvironment, and analysed for data ranges and
 * enlargement through an Evaluator. Members are written by key: L is the written Profit, R is
 * Revenue and C is Cost, all on the Account main dimension. The RuleDto is built in memory, and
 * each helper call builds a fresh environment.
 */
package kd.epm.eb.olap.impl.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.TestModel;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;

/**
 * Rules over the small model: Profit = (Revenue - Cost) * 2 + IF(Revenue > 100, Revenue, null), the
 * members written by their keys MBR:[L], MBR:[R], MBR:[C].
 */
class RuleExpressTest {

    /**
     * One formula with every operator level: a bracketed subtraction, a multiplication, an
     * addition and an IF whose false branch is null.
     */
    private static final String FORMULA = "MBR:[L] = (MBR:[R] - MBR:[C]) * 2 + IF(MBR:[R] > 100, MBR:[R], null)";

    private final TestModel model = TestModel.create();
    /**
     * The cache belongs to this test's model, so translations and checks see its dimensions and
     * members.
     */
    private final IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);

    private static IExpress parse(String formula) {
        Parse2RPN parse2RPN = new Parse2RPN(formula);
        // parse must run before getExpr, which returns the tree built from the tokens.
        parse2RPN.parse();
        return parse2RPN.getExpr();
    }

    /**
     * Left range is Profit over E0101 and E0102; the right items R and C read Revenue and Cost.
     */
    private RuleDto rule(String formula) {
        RuleDto ruleDto = new RuleDto();
        ruleDto.setModelId(model.modelId);
        ruleDto.setNumber("R001");
        ruleDto.setDataSetId(model.datasetId);
        ruleDto.setFormulaString(formula);
        Map<String, Set<String>> leftMembers = new HashMap<>();
        leftMembers.put("Account", Sets.newHashSet("Profit"));
        leftMembers.put("Entity", Sets.newHashSet("E0101", "E0102"));
        ruleDto.setLeftMembers(leftMembers);
        ruleDto.setRuleRightItemDto(Arrays.asList(item("R", "Revenue"), item("C", "Cost")));
        return ruleDto;
    }

    private RuleRightItemDto item(String key, String account) {
        FormulaMemberDto dto = new FormulaMemberDto();
        dto.setDimNumber("Account");
        dto.setDimShortNumber("A");
        dto.setNumber(account);
        // The item carries its key, the Account member as a FormulaMemberDto with short dimension
        // number A, and the same account as a dimension-to-members map.
        RuleRightItemDto item = new RuleRightItemDto(key, 0, false, Collections.singletonList(dto),
                Collections.singletonMap("Account", Collections.singleton(account)));
        item.setDataSetId(model.datasetId);
        return item;
    }

    private Environment environment(RuleDto ruleDto) {
        Environment env = new Environment();
        env.setRuleDto(ruleDto);
        env.setModelCache(cache);
        env.setBizModelId(model.datasetId);
        env.setMainDimNumber("Account");
        return env;
    }

    private CheckEnvironment checkEnvironment() {
        // Metric data type "1" and left key L are set before checking; each key maps to a
        // FormulaPojo holding the account number.
        CheckEnvironment env = new CheckEnvironment(cache, model.datasetId, "Account");
        env.setMetricDataType("1");
        env.setLeftMemKey("L");
        Map<String, FormulaPojo> pojos = new HashMap<>();
        for (String[] keyAndNumber : new String[][]{{"L", "Profit"}, {"R", "Revenue"}, {"C", "Cost"}}) {
            FormulaPojo pojo = new FormulaPojo();
            pojo.setNumberString(keyAndNumber[1]);
            pojos.put(keyAndNumber[0], pojo);
        }
        env.setFormulaPojoMap(pojos);
        return env;
    }

    /**
     * Members show their name, operators their formula text and other tokens their class name, so
     * a number appears as NumberExpr.
     */
    private static String rpn(List<Object> tokens) {
        return tokens.stream().map(t -> t instanceof MdxMemberExpr ? ((MdxMemberExpr) t).getName()
                : t instanceof AbstractOper ? ((AbstractOper) t).getFormulaOper() : t.getClass().getSimpleName())
                .collect(Collectors.joining(" "));
    }

    @Test
    void parseBuildsTreeByPriorityAndWritesItBack() {
        Parse2RPN parse2RPN = new Parse2RPN("MBR:[L] = MBR:[R] - MBR:[C] * 2");
        parse2RPN.parse();
        // Multiplication binds before subtraction and assignment comes last: C and 2 are
        // multiplied, R minus that, then assigned to L.
        assertEquals("L R C NumberExpr * - =", rpn(parse2RPN.getTokens()));

        // The root is the assignment; its right side is the addition.
        BinaryExpr rule = (BinaryExpr) parse(FORMULA);
        assertInstanceOf(AssignmentOper.class, rule.getOperType());
        BinaryExpr plus = (BinaryExpr) rule.getRight();
        assertEquals("+", plus.getOperType().getOper());
        // The brackets make the subtraction the left operand of the multiplication.
        BinaryExpr times = (BinaryExpr) plus.getLeft();
        assertEquals("-", ((BinaryExpr) times.getLeft()).getOperType().getOper());
        IfExpr ifExpr = (IfExpr) plus.getRight();
        assertEquals(">", ((BinaryExpr) ifExpr.getCondition()).getOperType().getOper());
        // The IF's false branch holds the literal null.
        assertEquals("null", ifExpr.getRight().toString());

        String written = new FormulaVisit().visit(rule, new FormulaVisitContext()).getFormulaStr();
        // Writing the tree back yields the input text exactly, brackets and spaces included.
        assertEquals(FORMULA, written);
        // Nested brackets after a minus and a function with two arguments also come back
        // unchanged.
        for (String formula : new String[]{"MBR:[R] - (MBR:[C] - 1)", "MBR:[L] = @Round(MBR:[R] * 2, 0)"}) {
            assertEquals(formula, new FormulaVisit().visit(parse(formula), new FormulaVisitContext()).getFormulaStr());
        }
        for (String oper : new String[]{"&&", "||"}) {
            // Both logical operators inside an IF condition keep their formula text.
            IfExpr logic = (IfExpr) ((BinaryExpr) parse("MBR:[L] = IF(MBR:[R] > 1 " + oper + " MBR:[C] > 1, 1, 0)")).getRight();
            assertEquals(oper, ((BinaryExpr) logic.getCondition()).getOperType().getFormulaOper());
        }
        assertEquals("%", ((BinaryExpr) ((BinaryExpr) parse("MBR:[L] = MBR:[R] % 4")).getRight()).getOperType().getFormulaOper());
    }

    @Test
    void checkPassesAndCollectsRightMembers() {
        CheckEnvironment env = checkEnvironment();
        parse(FORMULA).doCheck(env);
        // Keys are collected in order of first appearance and include the left key L.
        assertEquals(Sets.newLinkedHashSet(Arrays.asList("L", "R", "C")), env.getRightMemberKeys());
        // AND as a function and the <> operator both pass the check.
        parse("MBR:[L] = IF(AND(MBR:[R] > 0, MBR:[C] <> 0), MBR:[R], 0)").doCheck(checkEnvironment());
    }

    @Test
    void translateToShortFormAndMdx() {
        RuleDto ruleDto = rule(FORMULA);
        // Only the right side is translated, without the assignment.
        IExpress right = ((BinaryExpr) parse(FORMULA)).getRight();
        // Each member becomes v('Dim@Member') and the IF becomes a conditional with ? and :.
        assertEquals("(v('Account@Revenue') - v('Account@Cost')) * 2 + (v('Account@Revenue') > 100 ? v('Account@Revenue') : null)",
                right.toShrekString(environment(ruleDto)));
        // In MDX each member path carries the left member Profit before the read account, and the
        // IF becomes IIF.
        String revenue = "Value(`A`.`Account`.`Profit`.`Revenue`)";
        assertEquals("(" + revenue + " - Value(`A`.`Account`.`Profit`.`Cost`)) * 2 + IIF(" + revenue + " > 100," + revenue + ",null)",
                right.toMdx(environment(ruleDto)));
        // Division is written as div with a third null argument rather than with /.
        assertEquals("div(v('Account@Revenue') , v('Account@Cost') , null )",
                ((BinaryExpr) parse("MBR:[L] = MBR:[R] / MBR:[C]")).getRight().toShrekString(environment(ruleDto)));
        // The Round function becomes round in the short form and Round in MDX, keeping its
        // precision argument.
        IExpress round = ((BinaryExpr) parse("MBR:[L] = @Round(MBR:[R] * 2, 0)")).getRight();
        assertEquals("round(v('Account@Revenue') * 2, 0)", round.toShrekString(environment(ruleDto)));
        assertEquals("Round(" + revenue + " * 2,0)", round.toMdx(environment(ruleDto)));
    }

    @Test
    void panelShowsPiecesWithMemberValues() {
        // R shows the value 150 and C the value 40.
        PanelEnvironment env = new PanelEnvironment(cache, rule(FORMULA));
        Map<String, ReportShowBizRuleMemberBo> members = new HashMap<>();
        for (String[] keyAndName : new String[][]{{"R", "Revenue"}, {"C", "Cost"}}) {
            ReportShowBizRuleMemberBo bo = new ReportShowBizRuleMemberBo();
            bo.setMemberKey(keyAndName[0]);
            bo.setName(keyAndName[1]);
            bo.addValue("R".equals(keyAndName[0]) ? "150" : "40");
            members.put(keyAndName[0], bo);
        }
        env.setRuleMemberMap(members);
        List<ExprPanel> panels = ((BinaryExpr) parse(FORMULA)).getRight().toPanel(env);
        // Every bracket, operator, member and literal is its own piece.
        assertEquals("( Revenue - Cost ) * 2 + IF( Revenue > 100 , Revenue , null )",
                panels.stream().map(ExprPanel::getShowString).collect(Collectors.joining(" ")));
        // Pieces go "(", "Revenue", "-", "Cost", so index 3 is the Cost member.
        ExprPanel cost = panels.get(3);
        assertEquals(ExprPanelType.Member, cost.getType());
        assertEquals("C", cost.getKey());
        assertEquals("40", cost.getValue());
        List<String> textKeys = panels.stream().filter(p -> p.getType() == ExprPanelType.String).map(ExprPanel::getKey)
                .collect(Collectors.toList());
        // Every text piece has a key of its own.
        assertEquals(textKeys.size(), textKeys.stream().distinct().count());
    }

    @Test
    void analyseRangesAndEnlargement() {
        RuleDto ruleDto = rule("MBR:[L] = MBR:[R] * MBR:[C]");
        Evaluator evaluator = new Evaluator(ruleDto, cache, cache.getDataSet(model.datasetId));
        // Ranges known for the items are used as they are (MdxMemberExpr asks the evaluator first).
        evaluator.addCollect("R", ImmutableMap.of("Entity", Sets.newHashSet("E0101", "E0102"),
                "BudgetPeriod", Sets.newHashSet("FY2024.M01")));
        // R and C overlap in E0101 and FY2024.M01 only.
        evaluator.addCollect("C", ImmutableMap.of("Entity", Sets.newHashSet("E0101"),
                "BudgetPeriod", Sets.newHashSet("FY2024.M01", "FY2024.M02")));
        Map<String, Set<String>> left = ImmutableMap.of("Entity", Sets.newHashSet("E0101", "E0102"));

        // Multiplication keeps the common part: Entity {E0101,E0102}∩{E0101} is E0101,
        // BudgetPeriod {M01}∩{M01,M02} is M01.
        Map<String, Set<String>> both = ((BinaryExpr) parse("MBR:[L] = MBR:[R] * MBR:[C]")).getRight().analyzeRange(left, evaluator);
        assertEquals(ImmutableMap.of("Entity", Sets.newHashSet("E0101"), "BudgetPeriod", Sets.newHashSet("FY2024.M01")), both);
        // Addition and subtraction join the ranges instead, giving both entities and both months.
        Map<String, Set<String>> either = ((BinaryExpr) parse("MBR:[L] = MBR:[R] - MBR:[C] + 1")).getRight().analyzeRange(left, evaluator);
        assertEquals(ImmutableMap.of("Entity", Sets.newHashSet("E0101", "E0102"),
                "BudgetPeriod", Sets.newHashSet("FY2024.M01", "FY2024.M02")), either);
        // A side without members, constants or a date literal, returns a map with the key
        // "ignore".
        assertTrue(((BinaryExpr) parse("MBR:[L] = 1 + 2")).getRight().analyzeRange(left, evaluator).containsKey("ignore"));
        assertTrue(((BinaryExpr) parse("MBR:[L] = @Date[F1]('2024-01-01')")).getRight().analyzeRange(left, evaluator).containsKey("ignore"));

        // R fixes its entity while the rule writes two: reading R enlarges the rule over Entity.
        FormulaMemberDto entity = new FormulaMemberDto();
        entity.setDimNumber("Entity");
        entity.setNumber("E01");
        RuleRightItemDto revenue = ruleDto.getRuleRightItemDto().get(0);
        // R's members become Account Revenue plus Entity E01.
        revenue.setFormulaMemberList(Arrays.asList(revenue.getFormulaMemberList().get(0), entity));
        // The enlarge evaluator gets every dimension number of the dataset.
        RuleEnlargeEvaluator enlarge = new RuleEnlargeEvaluator(ruleDto, cache.getDimensionMap(model.datasetId).keySet(), cache);
        assertEquals(Collections.singleton("Entity"), ((BinaryExpr) parse("MBR:[L] = MBR:[R] * 2")).getRight().checkRuleEnlarge(enlarge));
        // C names no entity, so reading it enlarges nothing.
        assertTrue(((BinaryExpr) parse("MBR:[L] = MBR:[C] * 2")).getRight().checkRuleEnlarge(enlarge).isEmpty());
    }

    @Test
    void parserAndCheckErrors() {
        // An unclosed bracket yields a message naming ")".
        ParseException bracket = assertThrows(ParseException.class, () -> parse("MBR:[L] = (MBR:[R] + MBR:[C]"));
        assertTrue(bracket.getMessage().contains(")"));
        // An unknown word is named in the message; a trailing operator gives a message about its
        // operands.
        assertTrue(assertThrows(ParseException.class, () -> parse("MBR:[L] = MBR:[R] + abc")).getMessage().contains("abc"));
        assertTrue(assertThrows(ParseException.class, () -> parse("MBR:[L] = MBR:[R] +")).getMessage().contains("两侧"));
        // a '-' before a member is a subtraction without a left side, not dropped
        assertThrows(ParseException.class, () -> parse("MBR:[L] = MBR:[R] + (-MBR:[C])"));
        // IF needs three arguments; two fail.
        assertThrows(ParseException.class, () -> parse("MBR:[L] = IF(MBR:[R] > 0, 1)"));
        // A single & is refused with a message that names &&.
        assertTrue(assertThrows(ParseException.class, () -> parse("MBR:[L] = IF(MBR:[R] > 1 & MBR:[C] > 1, 1, 0)")).getMessage().contains("&&"));

        // Parse and check run in one lambda, so a failure from either counts; assigning a
        // comparison fails.
        ParseException type = assertThrows(ParseException.class, () -> parse("MBR:[L] = MBR:[R] > 0").doCheck(checkEnvironment()));
        assertTrue(type.getMessage().contains("布尔"), type.getMessage());
        // A formula without an assignment fails the check.
        assertThrows(ParseException.class, () -> parse("MBR:[R] + MBR:[C]").doCheck(checkEnvironment()));
        ParseException text = assertThrows(ParseException.class, () -> parse("MBR:[L] = 'abc'").doCheck(checkEnvironment()));
        assertTrue(text.getMessage().contains("文本"), text.getMessage());
    }
}
