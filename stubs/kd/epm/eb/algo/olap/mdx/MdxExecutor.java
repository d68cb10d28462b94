// Stand-in for the MDX engine (not rebuilt here): the entry that runs an MDX statement on a cube. The engine
// cannot be had here and this stand-in evaluates no MDX: every call raises an OlapException that says so and
// names the statement; no cells are returned.
package kd.epm.eb.algo.olap.mdx;

import java.util.List;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.OlapException;

public final class MdxExecutor {

    private MdxExecutor() {
    }

    /**
     * Runs the statement over the cells of the execution range; the engine would give one row per cell: the
     * member number of each dimension of the cube (in the cube's dimension order), then the value.
     */
    public static List<Object[]> execute(String mdx, LeafFeature leafFeature) throws OlapException {
        throw new OlapException("MDX engine not available here, statement not evaluated (" + leafFeature + "): " + mdx);
    }
}
