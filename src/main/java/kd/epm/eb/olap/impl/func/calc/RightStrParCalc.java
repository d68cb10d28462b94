/*
 * Evaluates a right-substring function: it reads a string argument and a length argument and
 * returns the last length characters. Each result is cached per instance, keyed by the source text
 * and the length. The array constructor leaves stringCalc and numLengthCalc null, so they must be
 * set through the setters before evaluateString runs.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;

/**
 * Description: 右字符
 */
public class RightStrParCalc extends AbstractStringCalc {
	
	public RightStrParCalc(Exp exp, Calc[] calcList) {
        super(exp, calcList);
    }
	
	public RightStrParCalc(Exp exp, StringCalc stringCalc, IntegerCalc numLengthCalc) {
        super(exp, new Calc[] {stringCalc, numLengthCalc});
        this.stringCalc = stringCalc;
        this.numLengthCalc = numLengthCalc;
    }
	
	private StringCalc stringCalc;
    private IntegerCalc numLengthCalc;
    /**
     * Maps "text!length" to its suffix for the life of this instance and is never cleared here.
     */
    private java.util.Map<String, String> subStringMap = new HashMap<>(16);
	
    
    public StringCalc getStringCalc() {
        return stringCalc;
    }

    public void setStringCalc(StringCalc stringCalc) {
        this.stringCalc = stringCalc;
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

    @Override
    public String evaluateString(Evaluator evaluator) throws OlapException {
    	
    	//拿到参数1值
    	String str = (String)stringCalc.evaluate(evaluator);
        // A null string returns null before the length is evaluated.
        if(null == str) return null;

        //拿到参数2值
        int num = numLengthCalc.evaluateInteger(evaluator);
        
        // A length at or above the string length returns it whole and uncached, so "ABC" with 3
        // gives "ABC".
        if (str.length() <= num)
        {
            return str;
        }
        
        //获取值是否已缓存
        String key = str + '!' + num;
        // For "ABCDE" and 2 the key is "ABCDE!2" and the cached result is "DE".
        String result = subStringMap.get(key);
        if (result == null)
        {
        	// A length of 0 starts at the string length and gives "", while a negative length
        	// starts past the end and throws StringIndexOutOfBoundsException.
        	result = str.substring(str.length() - num);
        	subStringMap.put(key, result);
        }
        return result;
    }
}
