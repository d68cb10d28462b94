package kd.epm.eb.olap.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Stands a rule in for a formula of its own (e.g. "left = one function of the rule", to calculate
 * that function alone): bind() gives a rule with all the settings of the original (members, items,
 * functions, views...) whose formula is the given one; the MDX stored for the original right side
 * is dropped, so the calculation writes it again from the formula.
 */
public class FormulaStrProxyHandler {

    private final RuleDto target;
    private final String formulaStr;

    public FormulaStrProxyHandler(RuleDto target, String formulaStr) {
        this.target = target;
        this.formulaStr = formulaStr;
    }

    /**
     * Returns Object, so callers cast the result to RuleDto.
     */
    public Object bind() {
        RuleDto proxy = new RuleDto();
        try {
            // Walks up the class chain so that inherited fields are copied too. Static fields are
            // left alone.
            for (Class<?> type = RuleDto.class; type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        // References are copied, so lists and maps are shared: changing them
                        // through the copy changes the original rule.
                        field.set(proxy, field.get(target));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new KDBizException(e, "copy rule " + target.getNumber() + " failed");
        }
        proxy.setFormulaString(formulaStr);
        // Dropped so that the calculation writes the MDX again from the new formula, not from the
        // original right side.
        proxy.setMdxRight(null);
        return proxy;
    }
}
