// Stand-in for the MDX engine (not rebuilt here): the base of a calc, holding its argument calcs.
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public abstract class AbstractCalc implements Calc {
    private final Calc[] calcs;

    protected AbstractCalc(Exp exp, Calc[] calcs) {
        this.calcs = calcs;
    }

    @Override
    public Calc[] getCalcs() {
        return calcs;
    }
}
