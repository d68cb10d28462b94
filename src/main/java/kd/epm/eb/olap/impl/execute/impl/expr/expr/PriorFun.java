/*
 * Builds a Prior expression over one dimension from an integer offset and an optional child set
 * expression. toMdx writes Prior(`short`.CurrentMember,offset,set). The set is the rule's
 * left-side members when no child is bound or a range child resolves to nothing, the resolved
 * range members otherwise, or the child's own MDX. toPanel emits display pieces keyed by the
 * function key. doCheck validates placement and dimension, then checks the child with this as its
 * parent. analyzeRange lets a non-null child range override the narrowed left range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class PriorFun extends SingleMemberExpr{
	/**
	 * Optional child set; when null, toMdx falls back to the rule's left members for this
	 * dimension and toPanel emits no child pieces.
	 */
	private SetFun setFun;
	/**
	 * Written verbatim into both the MDX text and the panel text.
	 */
	private Integer offset;
	
	public SetFun getSetExpr() {
		return setFun;
	}
	
	public void setSetExpr(SetFun setFun) {
		// The child is passed through FunSupport.bind with this as owner before it is stored.
		this.setFun = FunSupport.bind(this, setFun);
	}
	
	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}
	
	@Override
	public String toMdx(Environment env) {
		StringBuilder sb = new StringBuilder();

		IModelCacheHelper modelCache = env.getModelCache();
		String dimNumber = getDimNumber();
		Dimension dimension = env.getModelCache().getDimension(dimNumber);
		
		RuleDto ruleDto = env.getRuleDto();
		Map<String, Long> viewMap = ruleDto.getViewMap();
		Long viewId = viewMap.get(dimNumber);
		Member rootMember = modelCache.getRootMember(dimNumber, viewId);
		// Pre-order list of every member under the view's root; both member-list branches filter
		// this list, so output follows hierarchy order rather than set order, e.g. a range {B, A}
		// where A precedes B in the tree is written as A then B.
		List<Member> allMemberSort = dimension.sortMembersPreOrder(rootMember);
		
		sb.append("Prior(");
		// With short number S and offset 1 this yields Prior(`S`.CurrentMember,1, and the set plus
		// ')' follow.
		sb.append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember").append(',')
		.append(offset).append(',');
		if (setFun == null) {
			doLeftMemRangeMdx(sb, dimNumber, dimension, ruleDto, allMemberSort);
		}
		else if(setFun instanceof RangeMemberSetFun) {
			Set<String> rangeMembers = getRangeMembers(env,getDimNumber(),getFunKey());
			// An empty or unresolved range falls back to the same left-member set as when no child
			// is bound.
			if (CollectionUtils.isEmpty(rangeMembers)) {
				doLeftMemRangeMdx(sb, dimNumber, dimension, ruleDto, allMemberSort);
			}
			else {
				List<Member> rangMembers = allMemberSort.stream()
						.filter(item -> rangeMembers.contains(item.getNumber())).collect(Collectors.toList());
				String rangMemberMdx = rangMembers.stream()
						.map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber()))
						.collect(Collectors.joining(",", "{", "}"));
				sb.append(rangMemberMdx);
			}
		}
		else if(setFun instanceof SingleMemberExpr) {
			String str = setFun.toMdx(env);
			sb.append('{').append(str).append('}');
		}
		else {
			sb.append(setFun.toMdx(env));
		}
		sb.append(')');
		return sb.toString();
	}

	private void doLeftMemRangeMdx(StringBuilder sb, String dimNumber, 
			Dimension dimension, RuleDto ruleDto, List<Member> allMemberSort) {
		// Left members come from the rule DTO for this dimension; only those found in the sorted
		// tree are written, so numbers outside the view's tree are dropped.
		Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);
		List<Member> leftMembers = allMemberSort.stream().filter(item -> leftMemSet.contains(item.getNumber()))
				.collect(Collectors.toList());
		String leftMemberMdx = leftMembers.stream()
				.map(item -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), item.getLongNumber()))
				.collect(Collectors.joining(",", "{", "}"));
		sb.append(leftMemberMdx);
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		// seq is incremented after the first two pieces only, so the keys are funKey+0, funKey+1
		// and funKey+2 for the closing ')', with any child pieces in between.
		int seq = 0;
		ExprPanel panel1 = new ExprPanel(getFunKey()+seq,ExprPanelType.String,false);
		Dimension dimension = env.getModelCache().getDimension(getDimNumber());
		panel1.addShowStringAndValue("@Prior("+dimension.getName()+",", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);
		
		ExprPanel panel2 = new ExprPanel(getFunKey()+seq,ExprPanelType.String,false);
		panel2.addShowStringAndValue(offset+",", null);
		panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel2);
		
		if(setFun != null){
			panels.addAll(setFun.toPanel(env));
		}
		
		ExprPanel panel3 = new ExprPanel(getFunKey()+seq,ExprPanelType.String,false);
		panel3.addShowStringAndValue(")", null);
		panel3.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel3);
		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// Prior is only allowed under a parent tool that accepts range functions.
		if (! ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
			ParseExceptionCatcher.throwRangeException();
		}
		String currentFunDimNumber = getDimNumber();
		
		// The function's dimension must be one of the current data set's dimensions.
		if(! env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
			ParseExceptionCatcher.throwException4();
		}
		env.addFunRefDimension(getFunKey(), currentFunDimNumber);
		
		IExpress parentExpress = env.getParentExpress();
		if(parentExpress != null){
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress, env.getFunctionRefDimension());
			// When nested, the parent expression must resolve to the same dimension as this
			// function.
			if(!currentFunDimNumber.equals(parentDimNumber)){
				ParseExceptionCatcher.throwException2(parentDimNumber, getDimNumber());
			}
		}
		
		if(setFun != null){
			// This is made the parent so the child's own dimension check compares against this
			// function; afterwards the parent is reset to null rather than restored.
			env.setParentExpress(this);
			setFun.doCheck(env);
			env.setParentExpress(null);
		}
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		if (setFun != null) {
			Map<String, Set<String>> childResultMap = setFun.analyzeRange(newLeftRange, evaluator);
			// A non-null child result replaces the left range entirely; a null result keeps it.
			if (childResultMap != null) {
				return childResultMap;
			}
		}
		return newLeftRange;
	}

    @Override
    public List<IExpress> getChildren() {
        if (setFun != null) {
            return Lists.newArrayList(setFun);
        }
        // Returns null, not an empty list, when there is no child.
        return null;
    }

    @Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		// Always a fresh empty set, so Prior adds nothing to rule enlargement.
		return Sets.newLinkedHashSet();
	}
}
