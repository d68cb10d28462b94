// Stand-in for the MDX engine (not rebuilt here): compiles expressions into calcs.
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Exp;

public interface ExpCompiler {
    Calc compile(Exp exp) throws OlapException;
}
