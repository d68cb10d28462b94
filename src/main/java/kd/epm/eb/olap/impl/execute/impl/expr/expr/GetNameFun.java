package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/**
 * GetName(dim, member): the member's name.
 */
public class GetNameFun extends PropertyFun {

    public GetNameFun() {
        super(ToolEnum.GetName);
    }

    @Override
    protected String getProperty() {
        // The key PropertyFun reads the member's name by.
        return "name";
    }
}
