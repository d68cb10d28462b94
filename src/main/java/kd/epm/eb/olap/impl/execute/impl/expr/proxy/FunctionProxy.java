package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;

/**
 * The functions that pass straight through to MDX and to the short form with their arguments
 * (OtherFun), written "@Name(args)" or "@Name[key](args)": Round(value, digits).
 */
public class FunctionProxy {

    private static final Set<String> FUNCTIONS = ImmutableSet.of("Round");

    public static boolean check(String str) {
        return str != null && str.endsWith(")") && FUNCTIONS.contains(getName(str));
    }

    /**
     * The function with its arguments parsed, or null when the text is not one of these functions.
     */
    public static OtherFun parse(String str) {
        if (!check(str)) {
            return null;
        }
        String name = getName(str);
        String functionKey = null;
        // This is the index just past the name. For "@Round[k1](x, 2)", the name "Round" gives 6,
        // the '[' there, and the key "k1".
        int keyStart = name.length() + 1;
        if (str.charAt(keyStart) == '[') {
            functionKey = str.substring(keyStart + 1, str.indexOf(']', keyStart));
        }
        return new OtherFun(name, functionKey, str, FunctionExprProxy.parse(str));
    }

    /** The text between "@" and the first "[" or "(", or null. */
    private static String getName(String str) {
        if (!str.startsWith("@")) {
            return null;
        }
        int end = 1;
        // The name is letters and digits only. The next character must be "(" or "[", otherwise
        // getName gives null.
        while (end < str.length() && Character.isLetterOrDigit(str.charAt(end))) {
            end++;
        }
        if (end == str.length() || (str.charAt(end) != '(' && str.charAt(end) != '[')) {
            return null;
        }
        return str.substring(1, end);
    }
}
