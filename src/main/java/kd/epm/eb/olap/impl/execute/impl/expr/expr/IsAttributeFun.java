package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * IsAttribute(dim, [attribute], [value]): whether the cell's member of the dimension holds the value
 * of the custom property; a condition of IF, AND and OR.
 */
public class IsAttributeFun extends SetFun {

    private String attribute;
    private String attributeValue;

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    private CustomPropertyValue getPropertyValue(MemberPropCache memberPropCache) {
        // The property and the value are unwrapped on each lookup, so both may be written with or
        // without square brackets.
        return memberPropCache.getPropertyValue(getDimNumber(), FunSupport.unwrap(attribute), FunSupport.unwrap(attributeValue));
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Boolean;
    }

    @Override
    public List<IExpress> getChildren() {
        // An empty list, not null: this condition has no child expressions.
        return Collections.emptyList();
    }

    /**
     * The property is compared by the value's global order, as Attribute does.
     */
    @Override
    public String toMdx(Environment env) {
        // Assumes doCheck has found the value; getGlobalOrder is read from it without a null test.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(env.getModelCache().getModelobj().getId());
        String shortNumber = env.getModelCache().getDimension(getDimNumber()).getShortNumber();
        // Records on env which property of the dimension this MDX reads.
        env.addDimAttribute(getDimNumber(), FunSupport.unwrap(attribute));
        // The property is compared by the value's global order, not its text, e.g. the value with
        // global order 3 gives "... = 3".
        return "`" + shortNumber + "`.CurrentMember.Properties('" + FunSupport.unwrap(attribute) + "') = "
                + getPropertyValue(memberPropCache).getGlobalOrder();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        CustomPropertyValue value = getPropertyValue(env.getMemberPropCache());
        // Assumes the value exists; both the property name and the value name are read from it.
        return FunSupport.panels(env, getFunKey(), ToolEnum.IsAttribute.getCode(), FunSupport.dimName(env, getDimNumber()),
                value.getProp().getName(), value.getName());
    }

    /**
     * The dimension is one of the dataset's, and the property and its value exist.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        // The dataset check comes first, then the property, then its value, so each error names
        // the first argument that fails.
        if (!env.getCurrentDataSetDimSet().contains(getDimNumber())) {
            ParseExceptionCatcher.throwException4();
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(env.getModelCache().getModelobj().getId());
        if (memberPropCache.getProperty(getDimNumber(), FunSupport.unwrap(attribute)) == null) {
            // An unknown property is reported against the second argument.
            throw new ParseException(ParseExceptionCatcher.loadFunc2SameParamError(ToolEnum.IsAttribute.getCode(), "2"));
        }
        if (getPropertyValue(memberPropCache) == null) {
            // A property without this value is reported against the third argument.
            throw new ParseException(ParseExceptionCatcher.loadFunc2SameParamError(ToolEnum.IsAttribute.getCode(), "3"));
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // This condition reads only the current member's property, not other cells.
        return createIgnoreRange();
    }
}
