package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

/**
 * The one word of the rule language: null (any case), the empty value.
 */
public class WordProxy {

    public static boolean check(String str) {
        // A null argument gives false.
        return "null".equalsIgnoreCase(str);
    }
}
