package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Reads the arguments of a function call such as "@Name[key](a, b, c)" or "IF(c, a, b)".
 */
public class FunctionExprProxy {

    /**
     * Each argument parsed on its own into an expression.
     */
    public static List<IExpress> parse(String funcStr) {
        // Each argument goes through its own Parse2RPN, so the brackets of one argument never
        // close those of another.
        List<IExpress> expressList = new ArrayList<>();
        for (String param : parse2Strings(funcStr)) {
            Parse2RPN parse = new Parse2RPN(param);
            parse.parse();
            expressList.add(parse.getExpr());
        }
        return expressList;
    }

    /**
     * The text between the first "(" and the last ")", split at the commas that lie outside
     * brackets, quotes and backticks; each argument trimmed. "f()" gives no argument, "f(a,)" an
     * empty second one.
     */
    public static List<String> parse2Strings(String funcStr) {
        // Text before the first "(", such as "@Name[key]", is skipped, and so is anything after
        // the last ")".
        int firstIndex = funcStr.indexOf('(');
        int lastIndex = funcStr.lastIndexOf(')');
        // A missing "(", a missing ")", or a ")" that comes before the "(" all fail here.
        if (firstIndex < 0 || lastIndex < firstIndex) {
            throw new ParseException(ResManager.loadResFormat("函数“%1”缺少括号。", "FunctionExprProxy_0", "epm-eb-olap", funcStr));
        }
        String paramStr = funcStr.substring(firstIndex + 1, lastIndex);
        List<String> params = new ArrayList<>();
        if (paramStr.trim().isEmpty()) {
            return params;
        }
        int depth = 0;
        char quote = 0;
        int start = 0;
        // Example: "(a,(b,c),'x,y')" splits into "a", "(b,c)" and "'x,y'", since commas inside
        // brackets or quotes do not split.
        for (int i = 0; i < paramStr.length(); i++) {
            char c = paramStr.charAt(i);
            if (quote != 0) {
                // A quote is closed only by the same character, so a "'" inside "`...`" is plain
                // text.
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                params.add(paramStr.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The text after the last splitting comma is always added, so "f(a,)" ends with an empty
        // argument.
        params.add(paramStr.substring(start).trim());
        return params;
    }
}
