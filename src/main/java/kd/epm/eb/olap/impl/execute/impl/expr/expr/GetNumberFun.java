package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/**
 * GetNumber(dim, member): the member's number.
 */
public class GetNumberFun extends PropertyFun {

    public GetNumberFun() {
        super(ToolEnum.GetNumber);
    }

    @Override
    protected String getProperty() {
        // The key PropertyFun reads the member's number by.
        return "number";
    }
}
