package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.ParseUtils;

/**
 * Text formatting.
 */
public class StrUtils {

    /**
     * Puts the arguments in place of the {} placeholders, in order: format("a{}b{}", 1, 2) gives
     * "a1b2". Placeholders beyond the arguments stay as written; extra arguments are ignored.
     */
    public static String format(String pattern, Object... args) {
        // With no arguments the pattern is returned untouched, "{}" included.
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
            // A null argument prints as "null".
            sb.append(pattern, from, at).append(args[argIndex++]);
            // The search resumes after the placeholder, so a "{}" inside an argument is never
            // replaced.
            from = at + 2;
        }
        return sb.append(pattern, from, pattern.length()).toString();
    }

    /** Full-width (SBC) characters to their half-width (DBC) forms: "（Ａ＋１）" gives "(A+1)". */
    public static String getDbcString(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is mapped on its own; chars outside the full-width range stay as they are.
            chars[i] = ParseUtils.toDBC(chars[i]);
        }
        return new String(chars);
    }
}
