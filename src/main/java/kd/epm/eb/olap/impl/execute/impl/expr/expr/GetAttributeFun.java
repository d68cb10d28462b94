package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * GetAttribute(dim, member, [attribute]): the member's value of a custom property, the value that
 * an enclosing Attribute function looks for, e.g. {@code @Attribute[F1](Entity,RangeMemberSetFun,
 * [Region],@GetAttribute[F2](Entity,`E01`,[Region]))}.
 */
public class GetAttributeFun extends PropertyFun {

    private String attribute;

    public GetAttributeFun() {
        super(ToolEnum.GetAttribute);
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * The property number, without the square brackets it is written in.
     */
    public String getAttribute() {
        // Unwrapped so that "[Region]" and "Region" name the same property.
        return FunSupport.unwrap(attribute);
    }

    @Override
    protected String getProperty() {
        return getAttribute();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        CustomProperty property = env.getMemberPropCache().getProperty(getDimNumber(), getAttribute());
        // If the property is not found, the panel shows its number instead of its name.
        return FunSupport.panels(env, getFunKey(), ToolEnum.GetAttribute.getCode(), FunSupport.dimName(env, getDimNumber()),
                getMemberExpr(), property == null ? getAttribute() : property.getName());
    }

    /**
     * Used only as the value of an Attribute function of the same property.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        IExpress parent = env.getParentExpress();
        // The parent must be an Attribute function, and this is checked before the property,
        // dimension or member argument.
        if (!(parent instanceof AttributeFun)) {
            ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
        }
        String parentAttribute = ParseUtils.getExpressAttributeNumber(parent);
        // The property looked up must be the one the enclosing Attribute compares; otherwise the
        // value could never match.
        if (!getAttribute().equals(parentAttribute)) {
            ParseExceptionCatcher.throwGetAttributeNotEqualsAttributeException(parentAttribute, getAttribute());
        }
        // The dimension check runs before the member argument is checked under this function.
        FunSupport.checkDimension(env, this, getDimNumber());
        FunSupport.checkArgs(env, this, getMemberExpr());
    }

    /**
     * One member's property needs no cells; the enclosing Attribute adds this range to its own.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The range is empty because the enclosing Attribute covers the cells.
        return new HashMap<>(1);
    }
}
