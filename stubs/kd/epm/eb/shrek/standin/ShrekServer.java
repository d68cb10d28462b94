package kd.epm.eb.shrek.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OLAP server (which cannot be had here): a small working replacement that keeps
 * its cubes in memory, keyed by cube number, and reports the server version that it holds.
 */
public final class ShrekServer {

    private static final ShrekServer INSTANCE = new ShrekServer();

    /** Version of the server held here: major, minor, patch. */
    private static final int[] VERSION = {10, 4, 12};

    private final Map<String, ShrekCube> cubes = new ConcurrentHashMap<>();

    private ShrekServer() {
    }

    public static ShrekServer get() {
        return INSTANCE;
    }

    /** The cube with this number, or null when nothing was ever stored in it. */
    public ShrekCube getCube(String number) {
        return cubes.get(number);
    }

    /** The cube with this number; created over the given dimensions the first time. */
    public ShrekCube getOrCreateCube(String number, List<String> dims) {
        return cubes.computeIfAbsent(number, n -> new ShrekCube(n, dims));
    }

    public int[] getVersion() {
        return VERSION.clone();
    }
}
