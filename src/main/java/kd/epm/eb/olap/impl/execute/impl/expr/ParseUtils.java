/*
 * Static helpers for the rule-expression parser and checker. They read the dimension number or
 * attribute number from an inner function expression according to its concrete type, and build
 * backtick-quoted MDX member paths from dimension and member numbers. They also classify
 * characters for the tokenizer (operators, whitespace, full-width conversion), check expression
 * return types against a CheckEnvironment by throwing ParseException, and test bracket balance
 * with a stack.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNameFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNumberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PriorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.XRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 *
 * @Description 工具类
 */
public class ParseUtils {

    /**
     * 获取内层函数表达式的解析维度
     */
    public static String getExpressDimNumber(IExpress iExpress, Map<String, String> functionRefDimension){
        // Concrete types are tested in this order and the first match wins; every branch except
        // XRangeFun returns that function's own dimension number unchanged.
        if(iExpress instanceof AttributeFun){
            return ((AttributeFun) iExpress).getDimNumber();
        }else if(iExpress instanceof GetAttributeFun){
            return ((GetAttributeFun) iExpress).getDimNumber();
        }else if(iExpress instanceof AncestorFun){
            return ((AncestorFun) iExpress).getDimNumber();
        }else if(iExpress instanceof ParentFun){
            return ((ParentFun) iExpress).getDimNumber();
        }else if(iExpress instanceof ChildrenFun){
            return ((ChildrenFun) iExpress).getDimNumber();
        }else if(iExpress instanceof RelativeFun){
            return ((RelativeFun) iExpress).getDimNumber();
        }else if(iExpress instanceof SiblingFun){
            return ((SiblingFun) iExpress).getDimNumber();
        }else if(iExpress instanceof ListFun){
            return ((ListFun) iExpress).getDimNumber();
        }else if(iExpress instanceof DateFun){
            return ((DateFun) iExpress).getDimNumber();
        }else if(iExpress instanceof GetNumberFun){
            return ((GetNumberFun) iExpress).getDimNumber();
        }else if(iExpress instanceof GetNameFun){
            return ((GetNameFun) iExpress).getDimNumber();
        }else if(iExpress instanceof MemberFun){
            return ((MemberFun) iExpress).getDimNumber();
        }else if(iExpress instanceof XRangeFun){
            // For XRangeFun a dimension already registered for its function key in
            // functionRefDimension takes precedence over its own number, and its own number is
            // only the fallback; AttributeFun.doCheck fills that map through addFunRefDimension.
            String funKey = ((XRangeFun) iExpress).getFunKey();
            String dimNumber = ((XRangeFun) iExpress).getDimNumber();
            return functionRefDimension.getOrDefault(funKey,dimNumber);
        }else if(iExpress instanceof PriorFun){
            return ((PriorFun) iExpress).getDimNumber();
        }
        // Any other expression type is reported through ParseExceptionCatcher with its simple
        // class name; the null return comes after that call.
        ParseExceptionCatcher.throwParseUtils1(iExpress.getClass().getSimpleName());
        return null;
    }

    /**
     * 获取内层函数表达式的属性编码
     */
    public static String getExpressAttributeNumber(IExpress iExpress){
        if(iExpress instanceof AttributeFun){
            return ((AttributeFun) iExpress).getAttribute();
        }else if(iExpress instanceof GetAttributeFun){
            return ((GetAttributeFun) iExpress).getAttribute();
        }
        // Only AttributeFun and GetAttributeFun carry an attribute; every other type goes to the
        // same ParseExceptionCatcher call as in getExpressDimNumber.
        ParseExceptionCatcher.throwParseUtils1(iExpress.getClass().getSimpleName());
        return null;
    }

    /**
     * Each "!"-separated segment of the long number becomes one quoted level after the quoted
     * dimension; for example, dimension "E" with long number "A!B" gives `E`.`A`.`B`, and a long
     * number with no "!" gives just two levels.
     */
    public static String genLongNumberMdx(String dimShortNumber,String longNumber){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }

    /**
     * Never returns normally, so callers can use it as the failure branch of a parse step.
     */
    public static void expected(String errStr) {
        throw new ParseException(" cannot Parse, sorry : " + errStr);
    }

    /**
     * Full width characters converted to half width characters
     */
    public static char toDBC(char look) {
        // Delegates to the shared utility of the same name.
        return kd.epm.eb.common.utils.ParseUtils.toDBC(look);
    }

    /**
     * Character to be treated as an operator.
     */
    private static final char[] OPERATIONS = {'+', '-', '*', '/', '=', '<', '>', ',', '%', '&', '|'};


    /**
     * Linear scan of OPERATIONS, so parentheses, brackets, quotes and '.' are not operators here.
     */
    public static boolean isOperation(char look) {
        for (char tmpChar : OPERATIONS) {
            if (tmpChar == look) {
                return true;
            }
        }
        return false;
    }

    private static final char TAB = '\t';

    private static final char ENTER = '\r';

    private static final char LINE_FEED = '\n';

    private static final char WHITE = ' ';

    /**
     * Determine whether it is a blank character
     */
    public static boolean isWhite(char look) {
        // Only these four ASCII characters count as blank; other Unicode spaces, such as the
        // full-width space, return false unless toDBC has converted them first.
        return look == WHITE || look == TAB || look == ENTER || look == LINE_FEED;
    }


    /**
     * The type comes from the expression itself under the check environment, and anything other
     * than Numeric fails, including Date and String.
     */
    public static void checkReturnIsNumber(IExpress expr, CheckEnvironment env) {
        FunReturnType returnType = expr.getReturnType(env);
        if (FunReturnType.Numeric != returnType){
            throw new ParseException(ResManager.loadKDString("返回值必须为数值类型", "RuleManagePlugin2_96", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Same pattern as checkReturnIsNumber, accepting only Date.
     */
    public static void checkReturnIsDate(IExpress expr, CheckEnvironment env) {
        FunReturnType returnType = expr.getReturnType(env);
        if (FunReturnType.Date != returnType){
            throw new ParseException(ResManager.loadKDString("返回值必须为日期类型", "RuleManagePlugin2_94", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Three checks run in order: first the type must be Numeric, Word, String or Date; then a text
     * or enum metric narrows it to String or Word; then a date metric narrows it to Date or Word,
     * so Word passes every check.
     */
    public static void checkReturnIsNumberOrNullOrStrOrDate(IExpress expr, CheckEnvironment env) {
        FunReturnType returnType = expr.getReturnType(env);
        if (FunReturnType.Numeric != returnType && FunReturnType.Word != returnType && FunReturnType.String != returnType && FunReturnType.Date != returnType){
            throw new ParseException(ResManager.loadKDString("返回值必须为数值类型", "RuleManagePlugin2_96", "epm-eb-formplugin", new Object[0]));
        }
        if(env.isTextOrEnumMetricDataType() && FunReturnType.String != returnType && FunReturnType.Word != returnType){
            throw new ParseException(ResManager.loadKDString("文本或者枚举赋值的业务规则，IF输出表达式的返回值必须为文本类型。", "RuleManagePlugin2_138", "epm-eb-formplugin", new Object[0]));
        }
        if(env.isDateMetricDataType() && FunReturnType.Date != returnType && FunReturnType.Word != returnType){
            throw new ParseException(ResManager.loadKDString("日期赋值的业务规则，IF输出表达式的返回值必须为日期类型。", "RuleManagePlugin2_140", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 检查表达式的括号是否完整。
     * @param brackets 括号组合 {([ 必须出现在)]}前
     * @return 括号是否完全匹配
     */
    public static boolean isBalanced(String brackets) {
        // Only the bracket characters are inspected and all other characters are skipped;
        // brackets inside quoted text are counted as well.
        Stack<Character> stack = new Stack<>();

        // Each closer must pop the most recent opener of the same kind; for example "([)]" pushes
        // '(' and '[', then ')' pops '[' and returns false, while "(()" ends with one '(' left and
        // also returns false.
        for (char ch : brackets.toCharArray()) {
            switch (ch) {
                case '(':
                case '[':
                case '{':
                    // 左括号入栈
                    stack.push(ch);
                    break;
                case ')':
                case ']':
                case '}':
                    // 右括号匹配
                    if (stack.isEmpty()) {
                        return false; // 没有左括号，不匹配
                    }
                    char top = stack.pop();
                    if (!matches(top, ch)) {
                        return false; // 括号类型不匹配
                    }
                    break;
                default:
                    break;
            }
        }

        // 最后，如果栈为空，表示括号完全匹配
        return stack.isEmpty();
    }

    /**
     * Works because each opener and its closer sit at the same index in the two strings; both
     * arguments are always one of those characters when called from isBalanced.
     */
    private static boolean matches(char open, char close) {
        String opens = "([{";
        String closers = ")]}";
        return opens.indexOf(open) == closers.indexOf(close);
    }

}
