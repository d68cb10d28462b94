// Stand-in for the MDX engine (not rebuilt here): the base of a function definition that the engine registers and compiles calls of.
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

public abstract class FunDefBase {

    /**
     * The name, signature, description and flags (syntax, return type and parameter types, one letter each, as
     * "fSn") are for the engine's function table, which this stand-in does not hold.
     */
    protected FunDefBase(String name, String signature, String description, String flags) {
    }

    public abstract Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
