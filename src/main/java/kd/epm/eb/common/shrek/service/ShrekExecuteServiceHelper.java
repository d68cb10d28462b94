package kd.epm.eb.common.shrek.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.shrek.standin.ShrekCube;
import kd.epm.eb.shrek.standin.ShrekServer;

/**
 * Range analysis on the OLAP server.
 */
public class ShrekExecuteServiceHelper {

    /**
     * Per dimension of the dataset's cube, the members that hold data within the range; the skipped
     * dimensions keep the range's members. Empty when the range holds no data.
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataset, Set<String> skipDims,
                                                        Map<String, Set<String>> range) {
        ShrekCube cube = ShrekServer.get().getCube(dataset.getCubeNumber());
        return cube == null ? new HashMap<>(0) : cube.membersWithData(range, skipDims);
    }
}
