// Stand-in for the MDX engine (not rebuilt here): the base of a calc that gives a member.
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;

public abstract class AbstractMemberCalc extends AbstractCalc implements MemberCalc {

    protected AbstractMemberCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateMember(evaluator);
    }
}
