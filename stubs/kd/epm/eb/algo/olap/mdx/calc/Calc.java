// Stand-in for the MDX engine (not rebuilt here): a compiled expression.
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface Calc {
    Object evaluate(Evaluator evaluator) throws OlapException;

    /** The argument calcs this calc is built of. */
    Calc[] getCalcs();
}
