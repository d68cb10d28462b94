/*
 * Resolves the budget period member reached by shifting the current period's year by a number of
 * years, within a defining period argument. The year segment of the current member is read from
 * its long number in the model cache and memoized per member name. That segment, the offset and
 * the defining period go to the model cache's year-offset lookup. The final OLAP member comes from
 * the evaluator's schema reader. Results, including the not-calc null member when no match exists,
 * are memoized per member name, defining period and offset. The model cache helper is created once
 * from the model id and reused afterwards.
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

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 期间年度偏移计算,返回具体的年度偏移成员
 */
public class PeriodYearOffsetCalc extends AbstractMemberCalc {
	
	public PeriodYearOffsetCalc(Exp exp, Calc[] calcList) {
        super(exp, calcList);
    }
	
	public PeriodYearOffsetCalc(Exp exp, MemberCalc currMemberCalc, IntegerCalc offsetCalc, StringCalc definePeriodCalc, StringCalc modelCalc) {
        // Only the current member and offset calcs reach the superclass; the defining period and
        // model calcs live in fields alone.
        super(exp, new Calc[] {currMemberCalc, offsetCalc});
        this.currMemberCalc = currMemberCalc;
        this.offsetCalc = offsetCalc;
        this.definePeriodCalc = definePeriodCalc;
        this.modelCalc = modelCalc;
    }
	
	private MemberCalc currMemberCalc;
    private IntegerCalc offsetCalc;
    private StringCalc definePeriodCalc;
    private StringCalc modelCalc;
    private IModelCacheHelper modelCache;
    /**
     * Maps a period member name to the second '!'-separated segment of its long number.
     */
    private Map<String, String> bpYearMemberMap = new HashMap<>(16);
    /**
     * Keyed by member name, defining period and offset joined with '!'.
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

	public StringCalc getDefinePeriodCalc() {
		return definePeriodCalc;
	}

	public void setDefinePeriodCalc(StringCalc definePeriodCalc) {
		this.definePeriodCalc = definePeriodCalc;
	}

	public StringCalc getModelCalc() {
		return modelCalc;
	}

	public void setModelCalc(StringCalc modelCalc) {
		this.modelCalc = modelCalc;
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

	public Map<String, String> getBpYearMemberMap() {
		return bpYearMemberMap;
	}

	public void setBpYearMemberMap(Map<String, String> bpYearMemberMap) {
		this.bpYearMemberMap = bpYearMemberMap;
	}

	@Override
	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		String modelIdStr = this.modelCalc.evaluateString(evaluator);
		IModelCacheHelper modelCacheHelper = this.getModelCache();
		// The first call creates the helper from the model id; later calls keep it even if the id
		// would differ.
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(modelIdStr));
			setModelCache(modelCacheHelper);
		}
		Member currMem = this.currMemberCalc.evaluateMember(evaluator);
		Member resultMem;
		String definePeriod = this.definePeriodCalc.evaluateString(evaluator);
		int offset = this.offsetCalc.evaluateInteger(evaluator);	//年度偏移年数
		String memberName = currMem.getName();
		// The defining period is part of the key, so the same member and offset under two defining
		// periods are cached separately.
		String key = memberName + '!' + definePeriod + '!' + offset;
		Member err = currMem.getHierarchy().getNotCalcNullMember();
		resultMem = offsetMemberMap.get(key);
		if (resultMem != null) {
			return resultMem;
		}
		//获取记账年
		String yearNum = bpYearMemberMap.get(memberName);
		// isEmpty treats both a missing entry and a stored empty string as a miss.
		if (StringUtils.isEmpty(yearNum)) {
			// The lookup passes null in the middle argument and matches on the member name alone.
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, memberName);
			if (member != null) {
				String longnumber = member.getLongNumber();
				// split takes a regex, but "!" has no special meaning there, so a long number
				// "A!B!C" yields "B" as the year segment.
				String[] longNumberParts = longnumber.split("!");
				// A long number without '!' leaves yearNum null and uncached, so the lookup is
				// repeated on the next miss for that name.
				if (longNumberParts.length > 1) {
					yearNum = longNumberParts[1];
					bpYearMemberMap.put(memberName, yearNum);
				}
			}
		}
		// yearNum may still be null here when the member or its second segment is missing; it is
		// passed on as is.
		kd.epm.eb.common.cache.impl.Member memberOffset = modelCacheHelper.getMemberOffsetByYearOffset(SysDimensionEnum.BudgetPeriod.getNumber(), null, yearNum, offset, definePeriod);
		if (memberOffset != null){
			resultMem = evaluator.getSchemaReader().getMemberByName(SysDimensionEnum.BudgetPeriod.getShortNumber(), memberOffset.getNumber());
		}
		else{
			// No matching member yields the not-calc null member of the current hierarchy, which
			// is cached too.
			resultMem = err;
		}
		offsetMemberMap.put(key, resultMem);
		return resultMem;
	}

}
