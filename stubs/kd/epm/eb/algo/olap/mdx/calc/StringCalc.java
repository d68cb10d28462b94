// Stand-in for the MDX engine (not rebuilt here): a compiled expression that gives a string.
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface StringCalc extends Calc {
    String evaluateString(Evaluator evaluator) throws OlapException;
}
