package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Operator ids and priorities. "(" (1) and "," (2) are markers of the parser; "=" (20) is the
 * assignment at the top of a rule and the equality inside conditions.
 */
public class OperationType {

    /**
     * These ids are the keys of PRIORITY and the values comparePRI takes, so a new operator needs
     * an entry in both places.
     */
    public static final int LEFT_PARENTHESES = 1;
    public static final int COMMA = 2;
    public static final int ADD = 3;
    public static final int SUB = 4;
    public static final int MULTIPLY = 5;
    public static final int DIV = 6;
    public static final int MOD = 7;
    public static final int GREATER_THAN = 14;
    public static final int GREATER_EQUAL = 15;
    public static final int LESS_THAN = 16;
    public static final int LESS_EQUAL = 17;
    public static final int NOT_EQUAL = 18;
    public static final int EQUAL = 19;
    public static final int ASSIGNMENT = 20;
    public static final int AND = 22;
    public static final int OR = 23;

    /** Arithmetic: + - * / %. */
    public static final Set<Integer> jiajianchengchu = ImmutableSet.of(ADD, SUB, MULTIPLY, DIV, MOD);

    /** Operators that give a boolean: comparisons, "=" and the logic ones. */
    public static final Set<Integer> logicCompare = ImmutableSet.of(GREATER_THAN, GREATER_EQUAL, LESS_THAN,
            LESS_EQUAL, NOT_EQUAL, EQUAL, ASSIGNMENT, AND, OR);

    /**
     * Higher binds tighter; the markers bind loosest. "=" binds looser than the comparisons, so
     * "a = b > 0" assigns a comparison (and fails its check) rather than comparing an assignment.
     */
    private static final Map<Integer, Integer> PRIORITY = ImmutableMap.<Integer, Integer>builder()
            .put(LEFT_PARENTHESES, 0).put(COMMA, 0)
            .put(OR, 1).put(AND, 2).put(ASSIGNMENT, 3)
            .put(GREATER_THAN, 4).put(GREATER_EQUAL, 4).put(LESS_THAN, 4).put(LESS_EQUAL, 4)
            .put(NOT_EQUAL, 4).put(EQUAL, 4)
            .put(ADD, 5).put(SUB, 5)
            .put(MULTIPLY, 6).put(DIV, 6).put(MOD, 6)
            .build();

    /**
     * Above zero when the first operator binds tighter than the second, zero when they are on the
     * same level, below zero otherwise.
     */
    public static int comparePRI(int sid1, int sid2) {
        // Ids missing from PRIORITY rank 0, with the markers, below OR. For example,
        // comparePRI(MULTIPLY, ADD) compares 6 with 5 and returns 1.
        return Integer.compare(PRIORITY.getOrDefault(sid1, 0), PRIORITY.getOrDefault(sid2, 0));
    }

    /**
     * The operator for its formula text (e.g. "+", "<>", "AND", "&&").
     */
    public static AbstractOper getOperByStr(String oper) {
        // Null becomes "" and so falls to the error. Trimming and upper-casing let "and" and " Or
        // " match, but the message shows the text as it was given.
        String text = oper == null ? "" : oper.trim().toUpperCase();
        switch (text) {
            case "+": return new AddOper();
            case "-": return new SubOper();
            case "*": return new MultiplyOper();
            case "/": return new DivOper();
            case "%": return new ModOper();
            // A single "=" always parses to the assignment. Equality inside a condition has to be
            // written "==".
            case "=": return new AssignmentOper();
            case "==": return new EqualOper();
            case "<>": return new NotEqualOper();
            case ">": return new GreaterThanOper();
            case ">=": return new GreaterEqualOper();
            case "<": return new LessthanOper();
            case "<=": return new LessEqualOper();
            case "AND": return new AndOper();
            case "OR": return new OrOper();
            // "&&" and "||" give their own operator classes, not AndOper and OrOper.
            case "&&": return new LogicAndOper();
            case "||": return new LogicOrOper();
            case ",": return new CommaOper();
            case "(": return new LeftParentheses();
            default:
                throw new ParseException(ResManager.loadResFormat("解析出错,不支持的符号：“%1”。", "RuleManagePlugin2_42",
                        "epm-eb-formplugin", oper));
        }
    }
}
