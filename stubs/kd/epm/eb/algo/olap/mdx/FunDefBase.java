// Stand-in for the MDX engine (not rebuilt here): the base of a function definition that the engine registers and compiles calls of.
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

public abstract class FunDefBase {
    protected final String name;
    protected final String signature;
    protected final String description;
    /** Syntax, return type and parameter types, one letter each (as "fSn": function, string, numeric). */
    protected final String flags;

    protected FunDefBase(String name, String signature, String description, String flags) {
        this.name = name;
        this.signature = signature;
        this.description = description;
        this.flags = flags;
    }

    public abstract Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
