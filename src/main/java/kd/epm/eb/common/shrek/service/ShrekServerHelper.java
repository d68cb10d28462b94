package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.shrek.standin.ShrekServer;

/**
 * What the module asks about the OLAP server itself.
 */
public class ShrekServerHelper {

    private static final ShrekServerHelper INSTANCE = new ShrekServerHelper();

    public static ShrekServerHelper get() {
        return INSTANCE;
    }

    /** Whether the server that holds the model's dataset is at least of version major.minor.patch. */
    public boolean equalsVersion(Model model, Dataset dataset, int major, int minor, int patch) {
        int[] version = ShrekServer.get().getVersion();
        int[] wanted = {major, minor, patch};
        for (int i = 0; i < wanted.length; i++) {
            if (version[i] != wanted[i]) {
                return version[i] > wanted[i];
            }
        }
        return true;
    }
}
