package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.util.regex.Pattern;

/**
 * A number literal: digits with an optional fraction and an optional leading minus, e.g. "2",
 * "-0.5".
 */
public class NumberProxy {

    /**
     * A leading "+", an exponent, ".5" and "1." are all rejected.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    public static boolean check(String numberStr) {
        return numberStr != null && NUMBER.matcher(numberStr).matches();
    }
}
