/*
 * Evaluates a left-substring function over an argument of any type. The first argument is
 * evaluated, and a date-type member value is swapped for its member value through
 * RuleFunctionUtils. The result is turned into text with toString and cut to the requested length.
 * Substrings are remembered per instance by text and length. As with the array constructor
 * elsewhere, calc and numLengthCalc stay null unless set.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * Description: 参数值 - 左字符
 */
public class LeftValParCalc extends AbstractStringCalc {
	
	public LeftValParCalc(Exp exp, Calc[] calcList) {
        super(exp, calcList);
    }
	
	public LeftValParCalc(Exp exp, Calc calc, IntegerCalc numLengthCalc) {
        super(exp, new Calc[] {calc, numLengthCalc});
        this.calc = calc;
        this.numLengthCalc = numLengthCalc;
    }
	
	private Calc calc;
    private IntegerCalc numLengthCalc;
    private java.util.Map<String, String> subStringMap = new HashMap<>(16);
	
    
    public Calc getCalc() {
        return calc;
    }

    public void setCalc(Calc calc) {
        this.calc = calc;
    }

    public IntegerCalc getNumLengthCalc() {
        return numLengthCalc;
    }

    public void setNumLengthCalc(IntegerCalc numLengthCalc) {
        this.numLengthCalc = numLengthCalc;
    }

    public Map<String, String> getSubStringMap() {
        return subStringMap;
    }

    public void setSubStringMap(Map<String, String> subStringMap) {
        this.subStringMap = subStringMap;
    }

    /**
     * The date conversion runs before the null check, so it is handed the raw value, including
     * null.
     */
    @Override
    public String evaluateString(Evaluator evaluator) throws OlapException {
    	
    	//拿到参数1值
    	Object object = calc.evaluate(evaluator);
    	
    	//日期类型成员时转换为对应的成员值
    	object = RuleFunctionUtils.getDateMemberValueObject(calc, evaluator, object);
    	
    	// Null is tested after the date conversion, so a value the conversion turns into null also
    	// yields null.
    	if (object == null) {
			return null;
		}
    	
    	//拿到参数2值
        int num = numLengthCalc.evaluateInteger(evaluator);
        
        //参数1转换字符串
        String str = object.toString();
        
        // The comparison uses the toString form, so a number such as 12.5 is cut as the four
        // characters "12.5".
        if (str.length() <= num)
        {
            return str;
        }
        
        //获取值是否已缓存
        String key = str + '!' + num;
        // The key joins the text form and the length with '!', so 12345 and 3 map "12345!3" to
        // "123".
        String result = subStringMap.get(key);
        if (result == null)
        {
        	// A negative length makes substring throw StringIndexOutOfBoundsException.
        	result = str.substring(0, num);
        	subStringMap.put(key, result);
        }
        return result;
    }
}
