/*
 * Returns the member found a given number of positions away from the current member in a sorted
 * member list. The list comes from sortListCalc on the first call only. It is kept on the instance
 * together with an array snapshot that is used for the linear index search. The offset is added to
 * the found index. Both hits and misses are memoized per member name and offset, with misses
 * stored as the not-calc null member. Later calls reuse the first list even if the evaluator
 * context changes.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * Description: 参数前面位次
 */
public class PriorCalc extends AbstractMemberCalc {
	
	public PriorCalc(Exp exp, Calc[] calcList) {
        super(exp, calcList);
    }
	
	public PriorCalc(Exp exp, MemberCalc currMemberCalc, IntegerCalc offsetCalc, ListCalc sortListCalc) {
        // All three calcs, including the list calc, are passed to the superclass.
        super(exp, new Calc[] {currMemberCalc, offsetCalc, sortListCalc});
        this.currMemberCalc = currMemberCalc;
        this.offsetCalc = offsetCalc;
        this.sortListCalc = sortListCalc;
    }
	
	private MemberCalc currMemberCalc;
	private IntegerCalc offsetCalc;
    private ListCalc sortListCalc;
    
    private Map<String, Member> offsetMemberMap = new HashMap<>(16);
    private IList sortMemberList;
    /**
     * Array copy of sortMemberList that indexOf scans; it is filled together with the list.
     */
    private Object[] elementData;
	
    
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

    public ListCalc getSortListCalc() {
		return sortListCalc;
	}

	public void setSortListCalc(ListCalc sortListCalc) {
		this.sortListCalc = sortListCalc;
	}

	public Map<String, Member> getOffsetMemberMap() {
		return offsetMemberMap;
	}

	public void setOffsetMemberMap(Map<String, Member> offsetMemberMap) {
		this.offsetMemberMap = offsetMemberMap;
	}

	public IList getSortMemberList() {
		return sortMemberList;
	}

	public void setSortMemberList(IList sortMemberList) {
		this.sortMemberList = sortMemberList;
	}

	public Object[] getElementData() {
		return elementData;
	}

	public void setElementData(Object[] elementData) {
		this.elementData = elementData;
	}

	@Override
	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		Member currMem = this.currMemberCalc.evaluateMember(evaluator);
        // A positive offset moves toward the end of the list and a negative one toward the start.
        int offset = this.offsetCalc.evaluateInteger(evaluator);	//排序偏移量
		
		//第一次计算时，先获取排序成员集合
		IList sortMemberList = getSortMemberList();
		// The list is evaluated once; setting sortMemberList from outside skips this block and
		// leaves elementData as it was.
		if (sortMemberList == null) {
			sortMemberList = this.sortListCalc.evaluateList(evaluator);
			setSortMemberList(sortMemberList);
			// The snapshot is typed as Member, so a non-Member element in the list makes toArray
			// throw ArrayStoreException.
			Object[] elementData = sortMemberList.toArray(new Member[0]);
			setElementData(elementData);
		}
		
		//先查找已缓存的偏移结果
		String key = currMem.getName() + '!' + offset;
		Member err = currMem.getHierarchy().getNotCalcNullMember();
		Member resultMem = offsetMemberMap.get(key);
		if (resultMem != null) {
			return resultMem;
		}
		
		//获取当前维度成员的排序位置索引值，越界时返回空成员
		int index = this.indexOf(currMem, sortMemberList.size(), getElementData());
		if (index >= 0) {
			Object obj = null;
			try {
				// Index 2 with offset -1 reads element 1; a target outside the list throws, the
				// exception is swallowed, and obj stays null.
				obj = sortMemberList.get(index + offset);
			} catch (Exception e) {}
			
			// A null or non-Member element falls through to the not-calc null member.
			if (obj instanceof Member) {
				resultMem = (Member) obj;
				offsetMemberMap.put(key, resultMem);
				return resultMem;
			}
		}
		
		// A member missing from the list and an offset past either end are both cached as the null
		// member.
		offsetMemberMap.put(key, err);
        return err;
	}
	
	/**
	 * Returns the first position whose element equals elem, searching only the first size slots; a
	 * null elem matches the first null slot, and -1 means not found.
	 */
	public int indexOf(Object elem, int size, Object[] elementData) {
		if (elem == null) {
			for (int i = 0; i < size; i++) {
				if (elementData[i] == null) {
					return i;
				}
			}
			
		} else {
			for (int i = 0; i < size; i++) {
				if (elem.equals(elementData[i])) {
					return i;
				}
			}
		}
		
		return -1;
	}

}
