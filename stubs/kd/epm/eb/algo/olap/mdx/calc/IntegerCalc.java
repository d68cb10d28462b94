// Stand-in for the MDX engine (not rebuilt here): a compiled expression that gives an integer.
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface IntegerCalc extends Calc {
    int evaluateInteger(Evaluator evaluator) throws OlapException;
}
