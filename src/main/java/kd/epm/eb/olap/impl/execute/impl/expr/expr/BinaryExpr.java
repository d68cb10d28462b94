/*
 * Represents one binary operation in a parsed rule expression tree: an operator plus left and
 * right subexpressions, either of which may itself be a BinaryExpr. The same tree is rendered
 * three ways (MDX text, a list of display panels and the string built by toShrekString), each
 * recursing into both children and adding parentheses based on operator priority. analyzeRange,
 * checkRuleEnlarge and checkRuleRealEnlarge walk the children to combine the dimension members
 * they touch, while doCheck and getReturnType validate operators and operand types. The operator,
 * left and right must all be set before any of these run, because every method dereferences them.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class BinaryExpr implements IExpress {
	
	public BinaryExpr(AbstractOper operType) {
		this.operType = operType;
	}
	
	/**
	 * Resolves the operator object from its symbol text through OperationType.getOperByStr.
	 */
	public BinaryExpr(String oper) {
		this.operType = OperationType.getOperByStr(oper);
	}
	
	/**
	 * Leaves the operator and both children unset, so setOperType, setLeft and setRight must be
	 * called before the node is rendered or checked.
	 */
	public BinaryExpr() {
		
	}

	/**
	 * Decides rendering, priority, the union-or-intersection choice and the checks in doCheck;
	 * null until assigned when the no-argument constructor is used.
	 */
	private AbstractOper operType;
	
	public AbstractOper getOperType() {
		return operType;
	}

	public void setOperType(AbstractOper operType) {
		this.operType = operType;
	}

	/**
	 * Both children stay null until their setters run.
	 */
	private IExpress left = null;
	private IExpress right = null;
	
	public void setLeft(IExpress left) {
		this.left = left;
	}
	
	public IExpress getLeft(){
		return this.left;
	}
	
	public void setRight(IExpress right) {
        this.right = right;
    }
	
	public IExpress getRight(){
		return this.right;
	}
	
	@Override
	public String toMdx(Environment env) {
		StringBuilder mdx = new StringBuilder();
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			// The left child is wrapped when comparePRI of this operator against the child's is
			// zero or more, so a child of equal priority is also wrapped and the tree's grouping
			// survives in the text.
			if (OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) >= 0) {
				mdx.append('(').append(toMdx2Condition(env, left, right)).append(')');
			}
			else
				mdx.append(toMdx2Condition(env, left, right));
		}
		else {
			mdx.append(toMdx2Condition(env, left, right));
		}
		mdx.append(' ').append(getOperType().getOper()).append(' ');
		// For ASSIGNMENT, the operator that doCheck demands at the top of a rule and that the
		// text-comparison check allows, the right side is never wrapped in parentheses, whatever
		// its operator.
		if (getOperType().getSID() == OperationType.ASSIGNMENT) {
			// Passing left as the other expression lets toMdx2Condition see what the right side is
			// being compared against.
			mdx.append(toMdx2Condition(env, right, left));
		}
		else if (right instanceof BinaryExpr){
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				mdx.append('(').append(toMdx2Condition(env, right, left)).append(')');
			}
			else
				mdx.append(toMdx2Condition(env, right, left));
		}
		else
			mdx.append(toMdx2Condition(env, right, left));
		return mdx.toString();
	}

	/**
	 * Renders one operand, then inside a condition may swap in special text based on the left
	 * return type the environment holds; outside conditions the operand's own MDX is returned
	 * unchanged.
	 */
	private String toMdx2Condition(Environment env, IExpress currExpr, IExpress otherExpr) {
		String mdx = currExpr.toMdx(env);
		if (env.isCondition()) {
			if (env.getLeftReturnType() == FunReturnType.Date) {
				// A date condition compared against a non-string operand renders the string
				// literal through toDateMetMdx; when both sides are StringExpr the plain MDX is
				// kept.
				if (currExpr instanceof StringExpr && !(otherExpr instanceof StringExpr)) {
					mdx = ((StringExpr)currExpr).toDateMetMdx(env);
				}
			}
			else if (env.getLeftReturnType() == FunReturnType.String){
				// In a text condition the bare word null, in any letter case, becomes an empty
				// quoted string.
				if (currExpr instanceof WordExpr && ((WordExpr)currExpr).getName().equalsIgnoreCase("null"))
					mdx = "''";
			}
		}
		return mdx;
	}
	
	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		// AND and OR are laid out in prefix form, such as AND ( a , b ), and their operands are
		// never wrapped in extra parentheses because the commas already separate them.
		if (getOperType() instanceof AndOper || getOperType() instanceof OrOper) {
			appendStringPanel(env, panels, getOperType().getOper());
			appendStringPanel(env, panels, "(");
			appendPartPanel(env, panels, false, left);
			appendStringPanel(env, panels, ",");
			appendPartPanel(env, panels, false, right);
			appendStringPanel(env, panels, ")");
		}
		else{
			// Other operators use infix layout, with parentheses decided per side by the same
			// priority rule as toMdx.
			boolean leftAddParenthesis = isAddParenthesis(left);
			boolean rightAddParenthesis = isAddParenthesis(right);
			appendPartPanel(env, panels, leftAddParenthesis, left);
			appendStringPanel(env, panels, getOperType().getOper());
			appendPartPanel(env, panels, rightAddParenthesis, right);
		}
		return panels;
	}
	
	/**
	 * Returns true only for a BinaryExpr child whose operator priority compares at or below this
	 * node's; leaf expressions and functions never get parentheses.
	 */
	public boolean isAddParenthesis(IExpress express) {
		if (express instanceof BinaryExpr) {
			BinaryExpr binaryExpr = (BinaryExpr) express;
			return OperationType.comparePRI(getOperType().getSID(), binaryExpr.getOperType().getSID()) >= 0;
		}
		return false;
	}

	private void appendPartPanel(PanelEnvironment env, List<ExprPanel> panels, boolean addParenthesis,
			IExpress part) {
		if (addParenthesis) 
			appendStringPanel(env, panels, "(");
		panels.addAll(part.toPanel(env));
		if (addParenthesis) 
			appendStringPanel(env, panels, ")");
	}

	/**
	 * Each symbol becomes its own String-type panel with a fresh key from the environment and a
	 * null value, so every bracket or comma is a separate panel.
	 */
	private void appendStringPanel(PanelEnvironment env, List<ExprPanel> panels, String s) {
		ExprPanel panel1 = new ExprPanel(env.createKey(), ExprPanelType.String, false);
		panel1.addShowStringAndValue(s, null); 
		panels.add(panel1);
	}

	@Override
	public String toShrekString(Environment env) {
		StringBuilder mdx = new StringBuilder();
		// Division is rendered as a three-argument div call whose third argument is the literal
		// null, and both children are written without priority parentheses.
		if (getOperType() instanceof DivOper) {
			mdx.append("div(").append(left.toShrekString(env)).append(" , ").append(right.toShrekString(env))
			.append(" , ").append("null )");
			return mdx.toString();
		}
		if (left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) left;
			if (OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) >= 0) {
				mdx.append('(').append(left.toShrekString(env)).append(')');
			}
			else
				mdx.append(left.toShrekString(env));
		}
		else {
			mdx.append(left.toShrekString(env));
		}
		// Uses getOperForShrek instead of getOper, so the operator symbol here may differ from the
		// MDX form.
		mdx.append(' ').append(getOperType().getOperForShrek()).append(' ');
		// As in toMdx, the right side of an ASSIGNMENT is never wrapped.
		if (getOperType().getSID() == OperationType.ASSIGNMENT) {
			mdx.append(right.toShrekString(env));
		}
		else if (right instanceof BinaryExpr){
			BinaryExpr _right = (BinaryExpr) right;
			if (OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				mdx.append('(').append(right.toShrekString(env)).append(')');
			}
			else
				mdx.append(right.toShrekString(env));
		}
		else
			mdx.append(right.toShrekString(env));
		return mdx.toString();
	}
	
	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// step1: 保证left, right自己的范围不能超出结果范围
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		// Both children receive the same already-narrowed range, so neither can claim members
		// outside what the caller asked for.
		Map<String, Set<String>> leftAnalyzeRange = left.analyzeRange(newLeftRange, evaluator);
		Map<String, Set<String>> rightAnalyzeRange = right.analyzeRange(newLeftRange, evaluator);
		
		// step2: 计算left, right自己需要的范围, 比如rightAnalyzeRange有entity=e1,e2, leftAnalyzeRange有entity=e2,e3, 使用和还是交
		boolean union = getOperType().isUnion();
		// The intersection is taken only when the operator is not a union operator and both sides
		// are plain members; any function, literal or nested expression on either side falls back
		// to the union.
		boolean bothMember = left instanceof MdxMemberExpr && right instanceof MdxMemberExpr;
		if (!union && bothMember) {
			return RangeMapUtils.intersection(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
		}
		return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
	}
	
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		// A null result from a child means that side contributes no dimensions; when both are null
		// a fresh empty set is returned.
		Set<String> leftDim = left.checkRuleEnlarge(evaluator);
		Set<String> rightDim = right.checkRuleEnlarge(evaluator);
		if(leftDim == null && rightDim == null) {
			return Sets.newLinkedHashSet();
		} else if(leftDim == null){
			return rightDim;
		} else if(rightDim == null) {
			return leftDim;
		} else {
			// When both sides return sets, the left child's set is modified in place, gaining all
			// right-side dimensions for a union operator or keeping only shared ones otherwise,
			// and that same instance is returned.
			boolean union = getOperType().isUnion();
			if (union){
				leftDim.addAll(rightDim);
			}
			else{
				leftDim.retainAll(rightDim);
			}
			return leftDim;
		}
	}
	
	@Override
	public void checkRuleRealEnlarge(RuleEnlargeEvaluator evaluator) {
		// Only IF expressions and nested binary expressions are descended into, so operations
		// inside them are checked as well.
		if (left instanceof IfExpr || left instanceof BinaryExpr) {
			left.checkRuleRealEnlarge(evaluator);
		}
		if (right instanceof IfExpr || right instanceof BinaryExpr) {
			right.checkRuleRealEnlarge(evaluator);
		}
		
		// 加减不扩维
		String  operator= getOperType().getOper();
		// Multiplication and division are recognised by their operator text; for them the
		// dimensions of both operands are added to the evaluator's shared mul/div set.
		boolean isMulOrDiv = operator.equalsIgnoreCase("*") || operator.equalsIgnoreCase("/");
		if (isMulOrDiv) {
			Set<String> mulDivEnlargeDimNumbers = evaluator.getMulDivEnlargeDimNumbers();
			addRuleEnlargeDims(evaluator, mulDivEnlargeDimNumbers, left);
			addRuleEnlargeDims(evaluator, mulDivEnlargeDimNumbers, right);
		}
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// Validates this node, then its children, then the type compatibility of the two sides,
		// throwing on the first rule broken.
		int sid = getOperType().getSID();
		if (env.isMain()) {
			// At the top level the rule must be an ASSIGNMENT whose left side is a member.
			if (sid != OperationType.ASSIGNMENT) {
				throw new ParseException(
						ResManager.loadKDString("非赋值表达式，请重新设置", "RuleManagePlugin2_102", "epm-eb-formplugin", new Object[0]));
			}
			// A non-member left side at the top level raises KDBizException, whereas the other
			// failures here raise ParseException.
			if (!(getLeft() instanceof MdxMemberExpr)) {
				throw new KDBizException(ResManager.loadKDString("规则左式必须是成员。", "RuleManagePlugin2_93", "epm-eb-formplugin", new Object[0]));
			}
		}		
		else {
			// Below the top level only comparison and arithmetic operators are accepted.
			if (!OperationType.logicCompare.contains(sid) && !OperationType.jiajianchengchu.contains(sid)) {
				throw new ParseException(ResManager.loadResFormat("解析出错,不支持的符号：“%1”。", "RuleManagePlugin2_42", "epm-eb-formplugin", new Object[] { getOperType().getOper() }));
			}
		}
		// The left side is checked while the main flag is still as received; setMain(false) runs
		// before the right side, so the right operand and everything checked after this call are
		// treated as nested.
		getLeft().doCheck(env);
		env.setMain(false);
		getRight().doCheck(env);
		// With an IF that has an empty parameter, an IF operand may only take part in comparisons,
		// not arithmetic.
		if (env.isIfHasNotParam() && (getLeft() instanceof IfExpr || getRight() instanceof IfExpr)) {
			if (OperationType.jiajianchengchu.contains(sid)) {
				throw new ParseException(ResManager.loadKDString("当使用包含空参数的IF函数时，IF函数之外不允许使用任何计算符号。", "RuleManagePlugin2_128", "epm-eb-formplugin",
						new Object[0]));
			}
		}

		// AND and OR are the logic operators: each side must be a binary, OtherFun or
		// IsAttributeFun that returns Boolean.
		if (sid == OperationType.AND || sid == OperationType.OR) {
			checkAndOrExpr(getLeft(), env);
			checkAndOrExpr(getRight(), env);
		}
		else {
			// Return types come from getReturnType(env), which gives null for an operator that is
			// neither comparison nor arithmetic.
			FunReturnType leftReturnType = getLeft().getReturnType(env);
			FunReturnType rightReturnType = getRight().getReturnType(env);
			if (leftReturnType == null || rightReturnType == null) {
				throw new ParseException(
						ResManager.loadKDString("等式右侧不能出现赋值表达式", "RuleManagePlugin2_103", "epm-eb-formplugin", new Object[0]));
			}

			// A Word operand, such as NULL, may stand beside Word, Numeric, String or Date; the
			// error message prints the Word side as NULL.
			if (leftReturnType == FunReturnType.Word || rightReturnType == FunReturnType.Word) {
				FunReturnType otherFunReturnType = leftReturnType == FunReturnType.Word ? rightReturnType : leftReturnType;
				if (otherFunReturnType != FunReturnType.Word
						&& otherFunReturnType != FunReturnType.Numeric
						&& otherFunReturnType != FunReturnType.String
						&& otherFunReturnType != FunReturnType.Date) {
					String lName = leftReturnType == FunReturnType.Word ? "NULL" : leftReturnType.getName();
					String rName = rightReturnType == FunReturnType.Word ? "NULL" : rightReturnType.getName();
					throw new ParseException(ResManager.loadResFormat("类型无法比较/加减(%1 %2 %3)", "RuleManagePlugin2_105",
							"epm-eb-formplugin", new Object[] { lName, getOperType().getOper(), rName }));
				}
			}
			else {
				// Inside an IF condition the two types may differ, and only the left type is
				// tested below.
				if (!env.isIfCondition() && leftReturnType != rightReturnType) {
					throw new ParseException(ResManager.loadResFormat("不能跨数据类型进行比较或加减(%1 %2 %3)", "RuleManagePlugin2_106",
							"epm-eb-formplugin", new Object[] { leftReturnType.getName(), getOperType().getOper(), rightReturnType.getName() }));
				}
				// Arithmetic needs a Numeric left side; outside IF conditions the equality check
				// above makes the right side Numeric too.
				if (OperationType.jiajianchengchu.contains(sid)) {
					if (FunReturnType.Numeric != leftReturnType) {
						throw new ParseException(ResManager.loadResFormat("只能对数值类型加减乘除(%1 %2 %3)", "RuleManagePlugin2_107",
								"epm-eb-formplugin", new Object[] { leftReturnType.getName(), getOperType().getOper(), rightReturnType.getName() }));
					}
				}
				else if (OperationType.logicCompare.contains(sid)) {
					// Comparisons accept only Numeric, String or Date on the left.
					if (FunReturnType.Numeric != leftReturnType
							&& FunReturnType.String != leftReturnType
							&& FunReturnType.Date != leftReturnType) {
						throw new ParseException(ResManager.loadResFormat("该数据类型不能比较(%1 %2 %3)", "RuleManagePlugin2_100",
								"epm-eb-formplugin", new Object[] { leftReturnType.getName(), getOperType().getOper(), rightReturnType.getName() }));
					}
					// Text may be compared only with ASSIGNMENT or NOT_EQUAL, the operators this
					// message names as = and <>.
					if ((FunReturnType.String == leftReturnType)
							&& OperationType.ASSIGNMENT != sid
							&& OperationType.NOT_EQUAL != sid) {
						throw new ParseException(ResManager.loadResFormat("文本类型比较只能用=/<>(%1 %2 %3)", "RuleManagePlugin2_108",
								"epm-eb-formplugin", new Object[] { leftReturnType.getName(), getOperType().getOper(), rightReturnType.getName() }));
					}
				}
			}
		}

		// For an equals test inside an IF condition, member and number literals on the left are
		// exempt from this check.
		if (env.isIfCondition() && sid == OperationType.ASSIGNMENT) { // if函数的等于符号
			boolean notCheck = getLeft() instanceof MdxMemberExpr   // 维度
					|| getLeft() instanceof NumberExpr;    // 数字
			// Any other left side that returns Numeric may not be compared with the word null, in
			// any letter case.
			if (!notCheck) {
				// 经过上面的检查，这里就只有非维度的数值类型才可以等于空
				if (getLeft().getReturnType(env) == FunReturnType.Numeric) {
					if (getRight() instanceof WordExpr) {
						WordExpr wordExpr = (WordExpr)getRight();
						if ("null".equalsIgnoreCase(wordExpr.getName())) {
							throw new ParseException(
									ResManager.loadKDString("IF函数判断条件函数不能设置成等于null，请设置成等于0。", "RuleManagePlugin2_129", "epm-eb-formplugin",
											new Object[0]));
						}
					}
				}
			}
		}
	}

	/**
	 * The expression kind is checked before its return type, so a plain member or literal fails
	 * with the non-binary message even if it would return Boolean.
	 */
	private void checkAndOrExpr(IExpress express, CheckEnvironment env) {
		if (!(express instanceof BinaryExpr) 
				&& !(express instanceof OtherFun) 
				&& !(express instanceof IsAttributeFun)) {
			throw new ParseException(ResManager.loadResFormat("解析出错。逻辑表达式%1内部含有非二元表达式。", "RuleManagePlugin2_104", "epm-eb-formplugin", new Object[] { getOperType().getOper() }));
		}
		// A nested comparison returns Boolean here through getReturnType, while arithmetic does
		// not, so an operand such as a + b is rejected.
		FunReturnType returnType = express.getReturnType(env);
		if (FunReturnType.Boolean != returnType) {
			throw new ParseException(ResManager.loadResFormat("解析出错,AND/OR函数的参数必须返回布尔类型。", "RuleManagePlugin2_39", "epm-eb-formplugin", new Object[0]));
		}
	}

	@Override
	public FunReturnType getReturnType(CheckEnvironment env) {
		// Comparisons give Boolean; arithmetic takes the left type unless the left is Word, in
		// which case the right type is used, so NULL + x has the type of x; any other operator
		// gives null.
		int sid = getOperType().getSID();
		if (OperationType.logicCompare.contains(sid)) {
			return FunReturnType.Boolean;
		}
		else if (OperationType.jiajianchengchu.contains(sid)) {
			FunReturnType lReturnType = getLeft().getReturnType(env);
			if (FunReturnType.Word == lReturnType)
				return getRight().getReturnType(env);
			else
				return lReturnType;
		}
		return null;
	}
	
	@Override
	public FunReturnType getReturnType() {
		// Same logic as the environment-aware overload, but calling the children's no-argument
		// getReturnType.
		int sid = getOperType().getSID();
		if (OperationType.logicCompare.contains(sid)) {
			return FunReturnType.Boolean;
		}
		else if (OperationType.jiajianchengchu.contains(sid)) {
			FunReturnType lReturnType = getLeft().getReturnType();
			if (FunReturnType.Word == lReturnType)
				return getRight().getReturnType();
			else
				return lReturnType;
		}
		return null;
	}

	@Override
	public boolean checkRightHasNumber() {
		// Both children are always evaluated; a union operator needs a number on either side, any
		// other operator on both sides.
		boolean leftHave = getLeft().checkRightHasNumber();
		boolean rightHave = getRight().checkRightHasNumber();
		boolean union = getOperType().isUnion();
		if (union) {
			return leftHave || rightHave;
		}
		return leftHave && rightHave;
	}

	@Override
	public boolean checkRightHasCalcFuncValue() {
		// Unlike checkRightHasNumber, the operator is ignored and a calc-function value on either
		// side is enough.
		boolean leftHave = getLeft().checkRightHasCalcFuncValue();
		boolean rightHave = getRight().checkRightHasCalcFuncValue();
		return leftHave || rightHave;
	}
}
