package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * A literal value of a custom property, the last argument of @Attribute; the property and the
 * value are written in square brackets ([Procedure], [P01]), which the getters drop.
 */
public class AttributeValueExpr extends SetFun {

    private final String attribute;
    private final String attributeValue;

    /**
     * The texts are kept as written, brackets included; every getter call unwraps them again.
     */
    public AttributeValueExpr(String attribute, String attributeValue) {
        this.attribute = attribute;
        this.attributeValue = attributeValue;
    }

    public String getAttribute() {
        return FunSupport.unwrap(attribute);
    }

    public String getAttributeValue() {
        return FunSupport.unwrap(attributeValue);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public List<IExpress> getChildren() {
        // A literal has no child expressions.
        return null;
    }

    private CustomPropertyValue getPropertyValue(Long modelId) {
        return MemberPropCacheService.getOrCreate(modelId).getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
    }

    /**
     * MDX compares a member's property by the value's global order (see AttributeFun).
     */
    @Override
    public String toMdx(Environment env) {
        // Assumes doCheck has found the value; the lookup is repeated here and must not come back
        // empty.
        return String.valueOf(getPropertyValue(env.getModelCache().getModelobj().getId()).getGlobalOrder());
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // The panel shows the value without its square brackets.
        panel.addShowStringAndValue(getAttributeValue(), null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The property and the value are looked up together, so a missing property fails here the
        // same way as a missing value.
        if (getPropertyValue(env.getModelCache().getModelobj().getId()) == null) {
            throw new ParseException(ResManager.loadResFormat("维度“%1”的属性“%2”没有属性值“%3”。", "AttributeValueExpr_0", "epm-eb-olap",
                    getDimNumber(), getAttribute(), getAttributeValue()));
        }
    }

    /**
     * A literal reads no cell.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return new HashMap<>(1);
    }
}
