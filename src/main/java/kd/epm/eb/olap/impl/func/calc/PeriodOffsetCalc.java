/*
 * Resolves the budget period member that lies a given number of periods away from the current
 * period member. It first asks the model cache for the offset member, then fetches the OLAP member
 * by that member's number through the evaluator's schema reader. The model cache helper is looked
 * up once from the model id and kept on the instance. Every outcome is memoized per member name
 * and signed offset, including the not-calc null member returned when no offset exists. The array
 * constructor leaves all four calc fields null, so they must be set before evaluateMember runs.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Description: 期间偏移计算,返回具体的偏移成员
 */
public class PeriodOffsetCalc extends AbstractMemberCalc {
	
	public PeriodOffsetCalc(Exp exp, Calc[] calcList) {
        super(exp, calcList);
    }
	
	public PeriodOffsetCalc(Exp exp, MemberCalc currMemberCalc, IntegerCalc offsetCalc, StringCalc modelCalc, StringCalc reverseCalc) {
        // Only the current member and offset calcs reach the superclass; the model and reverse
        // calcs are held in fields alone.
        super(exp, new Calc[] {currMemberCalc, offsetCalc});
        this.currMemberCalc = currMemberCalc;
        this.offsetCalc = offsetCalc;
        this.modelCalc = modelCalc;
        this.reverseCalc = reverseCalc;
    }
	
	private MemberCalc currMemberCalc;
    private IntegerCalc offsetCalc;
    private StringCalc modelCalc;
    private StringCalc reverseCalc;
    private IModelCacheHelper modelCache;
    /**
     * Keyed by member name, '!' and the offset after any reversal.
     */
    private Map<String, Member> offsetMemberMap = new HashMap<>(16);
	
    
    public MemberCalc getCurrMemberCalc() {
		return currMemberCalc;
	}

	public void setCurrMemberCalc(MemberCalc currMemberCalc) {
		this.currMemberCalc = currMemberCalc;
	}

	public IntegerCalc getOffsetCalc() {
		return offsetCalc;
	}

	public void setOffsetCalc(IntegerCalc offsetCalc) {
		this.offsetCalc = offsetCalc;
	}

	public StringCalc getModelCalc() {
		return modelCalc;
	}

	public void setModelCalc(StringCalc modelCalc) {
		this.modelCalc = modelCalc;
	}

	public StringCalc getReverseCalc() {
		return reverseCalc;
	}

	public void setReverseCalc(StringCalc reverseCalc) {
		this.reverseCalc = reverseCalc;
	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	public Map<String, Member> getOffsetMemberMap() {
		return offsetMemberMap;
	}

	public void setOffsetMemberMap(Map<String, Member> offsetMemberMap) {
		this.offsetMemberMap = offsetMemberMap;
	}

	@Override
	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		// The model id is evaluated on every call but is only used while no helper has been stored
		// yet.
		String modelId = this.modelCalc.evaluateString(evaluator);
		IModelCacheHelper modelCacheHelper = this.getModelCache();
		// Once a helper is stored it is reused, even if later calls would yield a different model
		// id.
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(modelId));
			this.setModelCache(modelCacheHelper);
		}
		Member currMem = this.currMemberCalc.evaluateMember(evaluator);
		Member resultMem;
		int offset = this.offsetCalc.evaluateInteger(evaluator);
		String reverse = this.reverseCalc.evaluateString(evaluator);
		// The reverse argument must equal "true" exactly, so an offset of 2 becomes -2; a zero
		// offset is left alone because negating it changes nothing.
		if (offset != 0 && "true".equals(reverse))//只有reverse为true时才会反转offset
		{
			offset = -offset;
		}
		// The key is built after reversal, so reversed and plain requests for the same offset
		// share an entry only when their signed values match.
		String key = currMem.getName() + '!' + offset;
		Member err = currMem.getHierarchy().getNotCalcNullMember();
		resultMem = offsetMemberMap.get(key);
		if (resultMem != null)
		{
			return resultMem;
		}
		// The cache is queried by the budget period dimension number, while the schema reader
		// below is queried by its short number.
		kd.epm.eb.common.cache.impl.Member memberOffset = modelCacheHelper.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), currMem.getName(), offset);
		if (memberOffset != null){
			resultMem = evaluator.getSchemaReader().getMemberByName(SysDimensionEnum.BudgetPeriod.getShortNumber(),memberOffset.getNumber());
		}
		else{
			// The not-calc null member of the current member's hierarchy stands for "no such
			// period" and is cached like any hit.
			resultMem = err;
		}
		offsetMemberMap.put(key, resultMem);
		return resultMem;
	}
}
