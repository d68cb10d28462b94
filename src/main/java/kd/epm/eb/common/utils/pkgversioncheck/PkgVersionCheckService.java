package kd.epm.eb.common.utils.pkgversioncheck;

/**
 * Checks the version of an installed package, found by a class it holds: the implementation
 * version of the class's package (from its jar manifest).
 */
public class PkgVersionCheckService {

    private static final PkgVersionCheckService INSTANCE = new PkgVersionCheckService();

    public static PkgVersionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * True when the package holding the class is at the version or later (versions compare part
     * by part as numbers: 2.12.2 is later than 2.9.9); the default when the class is missing or
     * its version unknown.
     */
    public boolean checkPkgVersionOverOrDefault(String className, String version, boolean defaultValue) {
        String installed;
        try {
            // false: the class is not initialised, so its static blocks do not run just for the
            // check.
            Class<?> type = Class.forName(className, false, PkgVersionCheckService.class.getClassLoader());
            // Null when the jar manifest sets no implementation version.
            installed = type.getPackage() == null ? null : type.getPackage().getImplementationVersion();
        } catch (ClassNotFoundException | LinkageError e) {
            return defaultValue;
        }
        if (installed == null || installed.trim().isEmpty()) {
            return defaultValue;
        }
        return compare(installed.trim(), version) >= 0;
    }

    private static int compare(String a, String b) {
        // Splits on dots and hyphens: "2.12.2-SNAPSHOT" gives [2, 12, 2, SNAPSHOT].
        String[] left = a.split("[.\\-]");
        String[] right = b.split("[.\\-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // Missing parts count as 0, so 2.1 equals 2.1.0.
            int l = i < left.length ? leadingNumber(left[i]) : 0;
            int r = i < right.length ? leadingNumber(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // Only leading digits count: "3rc1" is 3 and "SNAPSHOT" is 0. A digit run beyond int range
        // throws NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
