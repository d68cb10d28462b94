package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;

/**
 * Max(a, b): the larger of two numbers (members or numbers); it has a short form.
 */
public class MaxFun extends MathFun {

    public MaxFun() {
        super(ToolEnum.Max, 2);
    }

    @Override
    public String toMdx(Environment env) {
        return pick(env, false, ">=");
    }

    @Override
    public String toShrekString(Environment env) {
        return pick(env, true, ">=");
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkNumeric(env, 0, ParseExceptionCatcher::loadMaxParam2Error);
        checkNumeric(env, 1, ParseExceptionCatcher::loadMaxParam2Error);
    }
}
