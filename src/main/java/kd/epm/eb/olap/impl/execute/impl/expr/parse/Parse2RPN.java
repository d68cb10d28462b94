/*
 * Turns a formula string into a postfix (reverse Polish) token list with a shunting-yard pass,
 * then hands that list to ExprParse to build an IExpress tree. Characters are read one at a time
 * through look and point. readOperand cuts out the next operand, keeping bracketed, quoted and
 * backticked runs whole, and classifies it with proxy checks and prefix tests into expression or
 * function objects. readOperation turns operator characters into AbstractOper instances routed
 * through the operator stack. Function arguments are handled by recursion: most parse* methods
 * slice the argument text and run a fresh Parse2RPN on each piece, then check the resulting
 * expression type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ExprParse;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeSFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbsFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeValueExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ConcatFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateDifFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FunctionExprProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNameFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNumberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IRRFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IsAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.LeftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MonthFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NPVFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PriorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RightFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.XRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearValueFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AddOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.CommaOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.EqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.GreaterThanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LeftParentheses;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LessthanOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LogicAndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.LogicOrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.ModOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MultiplyOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.SubOper;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.ConditionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.DateProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.FunctionProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.LogicProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.MemberProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.NumberProxy;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.WordProxy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Parse2RPN {

	/**
	 * Text being scanned. After init it holds the trimmed, StrUtils.getDbcString-converted form,
	 * not the caller's original string.
	 */
	private String formulaStr;
	/**
	 * Length of the converted formulaStr; getChar treats point == length as end of input.
	 */
	private int length = 0;
	/**
	 * Index of the next character getChar will read, so while text remains it is one past the
	 * position of look. For example, right after init on "1+2", look is '1' and point is 1.
	 */
	private int point = 0;

	/**
	 * Current character under the cursor. '\0' marks end of input and is the stop condition for
	 * both parse and getOperandStr.
	 */
	private char look;

	/**
	 * Despite its name this is the output sequence in postfix order. It holds parsed operand
	 * objects and, once they are popped from the operator stack, AbstractOper instances as well.
	 * getTokens returns it directly.
	 */
	private Stack<Object> operand = new Stack<Object>(); // 操作数栈
	/**
	 * Operators waiting for a lower- or equal-ranked successor, plus LeftParentheses and CommaOper
	 * markers that fence off a bracket or argument.
	 */
	private Stack<AbstractOper> operator = new Stack<AbstractOper>(); // 操作符栈


	/**
	 * True when the last item read was an operator character and false after any operand.
	 * getOperandStr reads it to decide whether a '-' may begin a negative number rather than be a
	 * subtraction.
	 */
	@SuppressWarnings("unused")
	private boolean isOperation = false;

	/**
	 * init runs here, so the no-argument parse() can be called straight after construction.
	 */
	public Parse2RPN(String formulaStr) {
		this.formulaStr = formulaStr;
		init();
	}

	/**
	 * Null or blank input is reported through ParseUtils.expected. Otherwise the cursor and both
	 * stacks are reset and the first character is read, leaving look on index 0 and point at 1.
	 */
	private void init() {
		if (formulaStr == null || (formulaStr = formulaStr.trim()).length() == 0) {
			ParseUtils.expected(" formulaStr is null!");
			return;
		}
		// The conversion happens before length is taken, so length and charAt both refer to the
		// converted text.
		formulaStr = StrUtils.getDbcString(formulaStr);

		point = 0;
		length = formulaStr.length();
		operator.clear();
		operand.clear();

		getChar();
	}
	/**
	 * Lets one instance be reused: the new text replaces the old and init clears the stacks before
	 * parsing.
	 */
	public void parse(String formulaStr) {
		this.formulaStr = formulaStr;
		init();
		parse();
	}
	/**
	 * 算术表达式解析
	 */
	public void parse() {

		// Each round reads at most one operand and then at most one operator or bracket. The
		// operand is empty when look already sits on an operator, for example right after a ')'.
		while (look != '\0') {
			readOperand(); // 读入并推入操作数栈中
			// Brackets are tested alongside ParseUtils.isOperation so they reach readOperation.
			// Only an operator character sets isOperation, so '(' and ')' leave it false.
			if (ParseUtils.isOperation(look) || look == '(' || look == ')') { // 如果当前读入的是运算符
				if (ParseUtils.isOperation(look)) {
					isOperation = true;
				} else {
					isOperation = false;
				}
				readOperation(look); // 读入运算符
			}
		}
		// Whatever is still pending is appended in stack order. This includes any LeftParentheses
		// or CommaOper marker that no ')' removed.
		push2S1();
	}

	/**
	 * Returns the output stack itself rather than a copy, in postfix order. It is only complete
	 * after parse has run.
	 */
	public List<Object> getTokens() {
		return operand;
	}

	/**
	 * ExprParse builds the expression tree from the postfix tokens. Each call creates a new
	 * ExprParse over the same token list.
	 */
	public IExpress getExpr() {
		ExprParse exprParse = new ExprParse(getTokens());
		return exprParse.parse();
	}

	/**
	 * Leaves point unchanged at end of input, so repeated calls keep returning '\0'.
	 */
	private void getChar() {
		if (point == length ) {
			look = '\0';
			return ;
		}
		look = formulaStr.charAt(point++);
	}

	/**
	 * Final drain: operators pop in reverse push order, so the most recently pushed one is emitted
	 * first.
	 */
	private void push2S1() {
		while (!operator.isEmpty()) { // 将S2栈剩余的数据全部压入到S1中
			operand.push(operator.pop());
		}
	}

	/**
	 * Pushes without any precedence unwinding. It is used for the '(' and ',' markers, which must
	 * stay on the stack as fences.
	 */
	private void push2S2(AbstractOper oper) {
		operator.push(oper);
	}
	/**
	 * Shunting-yard step. Pending operators are moved to the output while the incoming operator
	 * does not rank above them. LEFT_PARENTHESES and COMMA entries stop the unwinding, so operators
	 * inside a bracket or argument are never emitted past its opening marker. For example, "1+2*3"
	 * gives 1 2 3 * + when comparePRI ranks * above +, and "1-2-3" gives 1 2 - 3 - when equal
	 * ranks compare as not greater.
	 */
	private void pushCheck2S2(AbstractOper oper) {
		// A null operator is ignored, leaving both stacks as they were.
		if(oper == null) return;

		AbstractOper top = null;
		while (!operator.isEmpty()) {
			top = operator.pop();
			if (top.getSID() == OperationType.LEFT_PARENTHESES || top.getSID() == OperationType.COMMA
					|| OperationType.comparePRI(oper.getSID(), top.getSID()) > 0) {
				// The stopping entry is put back, so the new operator sits above it and the fence
				// or higher-ranked operator is kept.
				operator.push(top);
				break;
			} else {
				operand.push(top);
			}
		}
		operator.push(oper);
	}

	/**
	 * Handles ')': pops operators to the output up to the nearest LEFT_PARENTHESES entry, and discards that
	 * entry itself. With no such entry the whole operator stack is emptied into the output, and
	 * there is no error for an unmatched ')'.
	 */
	private void pushS22S1ByRightP() {
		AbstractOper top = null;
		while (!operator.isEmpty()) {
			top = operator.pop();
			// CommaOper markers between the brackets are moved to the output here, because only
			// LEFT_PARENTHESES ends the loop.
			if (OperationType.LEFT_PARENTHESES == top.getSID()) {
				break;
			} else {
				operand.push(top);
			}
		}
	}

	/**
	 * Each branch consumes its own character through match. Two-character operators are resolved
	 * inside the helpers by looking at look after the first character has been consumed.
	 */
	private void readOperation(char c) {
		if ('+' == c) {
			add();
		} else if ('-' == c) {
			sub();
		} else if ('*' == c) {
			multiply();
		} else if ('/' == c) {
			div();
		} else if ('%' == c) {
			mod();
		} else if ('=' == c) {
			assignment();
		} else if ('>' == c) {
			greaterThan();
		} else if ('<' == c) {
			lessThan();
		} else if ('(' == c) {
			leftParentheses();
		} else if (')' == c) {
			rightParentheses();
		} else if ('&' == c) {
			and();
		} else if ('|' == c) {
			or();
		} else if (',' == c) {
			comma();
		}

	}

	/**
	 * The arithmetic operators all take the precedence path in pushCheck2S2, so their relative
	 * order in the output depends only on OperationType.comparePRI.
	 */
	private void add() {
		match('+');
		pushCheck2S2(new AddOper());
	}

	private void sub() {
		match('-');
		pushCheck2S2(new SubOper());
	}

	private void multiply() {
		match('*');
		pushCheck2S2(new MultiplyOper());
	}

	private void div() {
		match('/');
		pushCheck2S2(new DivOper());
	}

	private void mod() {
		match('%');
		pushCheck2S2(new ModOper());
	}

	/**
	 * match has already skipped whitespace, so a second '=' after spaces still counts. For
	 * example, "a = = b" yields EqualOper rather than two assignments.
	 */
	private void assignment() {
		match('=');
		if (look == '=') {
			equal();
		} else {
			pushCheck2S2(new AssignmentOper());
		}
	}

	private void equal() {
		match('=');
		pushCheck2S2(new EqualOper());

	}

	/**
	 * Same whitespace rule as assignment: "> =" is read as GreaterEqualOper.
	 */
	private void greaterThan() {
		match('>');
		if (look == '=') {
			greaterEqual();
		} else {
			pushCheck2S2(new GreaterThanOper());
		}
	}

	private void greaterEqual() {
		match('=');
		pushCheck2S2(new GreaterEqualOper());

	}

	/**
	 * Three outcomes from one leading '<': "<=" gives LessEqualOper, "<>" gives NotEqualOper, and
	 * anything else gives LessthanOper.
	 */
	private void lessThan() {
		match('<');
		if (look == '=') {
			lessEqual();
		} else if (look == '>') {
			notEqual();
		} else {
			pushCheck2S2(new LessthanOper());
		}
	}

	private void lessEqual() {
		match('=');
		pushCheck2S2(new LessEqualOper());
	}

	private void notEqual() {
		match('>');
		pushCheck2S2(new NotEqualOper());
	}


	/**
	 * The marker is pushed without unwinding, so operators before the bracket stay below it. For
	 * example, "2*(3+4)" keeps '*' under the marker until the end and yields 2 3 4 + *.
	 */
	private void leftParentheses() {
		match('(');
		push2S2(new LeftParentheses());
	}

	/**
	 * No precedence check is made, and the marker then stops pushCheck2S2 from popping past it.
	 * Each argument's operators therefore stay on its own side, and the markers reach the output
	 * on ')' or in the final drain.
	 */
	private void comma() {
		match(',');
		push2S2(new CommaOper());
	}

	private void rightParentheses() {
		match(')');
		pushS22S1ByRightP();
	}

	/**
	 * Only the doubled form is accepted. A single '&' raises ParseException with the localized
	 * message instead of producing an operator.
	 */
	private void and() {
		match('&');

		if (look == '&') {
			logicAnd();
		} else {
			throw new ParseException(ResManager.loadKDString("不支持&操作符，请使用逻辑与&&。", "Parse2RPN_0", "epm-eb-business", new Object[0])); // 逻辑与
		}

	}

	private void logicAnd() {
		match('&');
		pushCheck2S2(new LogicAndOper());
	}

	/**
	 * Mirrors and(): a lone '|' raises ParseException, and only "||" becomes LogicOrOper.
	 */
	private void or() {
		match('|');

		if (look == '|') {
			logicOr();
		} else {
			throw new ParseException(ResManager.loadKDString("不支持|操作符，请使用逻辑或||。", "Parse2RPN_1", "epm-eb-business", new Object[0])); // 逻辑或
		}
	}
	private void logicOr() {
		match('|');
		pushCheck2S2(new LogicOrOper());
	}

	/**
	 * On a mismatch the cursor does not move and the problem goes to ParseUtils.expected. On a
	 * match the cursor advances and whitespace is skipped, so look lands on the next significant
	 * character.
	 */
	private void match(char x) {
		if (look != x) {
			ParseUtils.expected("" + x + "");
		} else {
			getChar();
			skipWhite();
		}
	}
	/**
	 * Whitespace is whatever ParseUtils.isWhite accepts.
	 */
	private void skipWhite() {
		while (ParseUtils.isWhite(look)) {
			getChar();
		}
	}

	private String getOperandStr() {

		int brace = 0;// 花括号 {}
		int bracket = 0;// 中括号 []
		int parenthes = 0;//()
		// Either quote character raises the count, and reaching two resets it to 0, so it toggles
		// between 0 and 1. While it is 1, operator characters do not end the operand.
		int strCount = 0;// " '
		// Same toggle for backticks, except that a backtick is not counted when the text collected
		// so far ends with "formult".
		int memberStrCount = 0;// `
		
		StringBuilder str = new StringBuilder();

		// 为了兼容表达式中，开头带着括号括号的情况，例如下面，例如最外层的()，因为()本身不是函数，所以会带着()
		// ((@List([report].[EXR_A053].Relative(SimpleMemberSetFun[Function0],8), @MemberRange('98'))) ))
		while(look == '('){
			// Each leading '(' goes onto the operator stack as a marker, so a later ')' handled by
			// readOperation can close it.
			if(look == '('){
				leftParentheses();
			}
		}

		//括号计数都<=0时，!ParseUtils.isOperation(look) 判断是否有符号
		//先记录没有特殊情况下，不字符是否能通过，如果不能，进行特殊排除
		boolean check = brace <= 0 && bracket <= 0 && parenthes <= 0 ? !ParseUtils.isOperation(look):true;

		// Set when the scan starts at a '-' that may be a sign. It makes the end of the method
		// test the text as a number.
		boolean isSub = false;
		// Stays -1 unless a possible sign is seen.
		int backpoint = -1;
		//-负号的情况
		if(look == '-' && (isOperation || point == 1)){
			// A '-' just after an operator, or as the very first character (point is 1 then), may
			// be a sign. check is forced true because a '-' would otherwise end the scan before
			// anything is collected. For example, "2*-3" collects "-3".
			check = true;
			// Records point while look is the '-', which is the index just after it, so the cursor
			// can be rewound there.
			backpoint = point;
			isSub = true;
		}

		while (check && look != '\0') {
			if( look == '(' ) {
				parenthes ++;
			}
			if (look == ')') {
				parenthes--;
			}
			if(look == '[' ) {
				bracket ++;
			}
			if (look == ']') {
				bracket--;
			}
			if(look == '{' ) {
				brace ++;
			}
			if (look == '}') {
				brace--;
			}
			if(look == '"' || look == '\''){
				strCount ++;
			}
			if(strCount >=2 ) {
				strCount = 0;
			}
			if(look == '`' && !checkBeforeIsFormult(str)){
				memberStrCount ++;
			}
			if(memberStrCount >=2 ) {
				memberStrCount = 0;
			}
			// A negative count means a closing bracket belongs to an enclosing group. It is not
			// appended and is left for readOperation. For example, in "(1+@Max(1,2))" the last ')'
			// drives the count to -1, so the operand ends as "@Max(1,2)".
			if(brace<0 || bracket < 0 || parenthes < 0 ){
				break;
			}
			str.append(look);
			getChar();
			//最后也是根据换个字符再去判断是否退出循环
			check = brace <= 0 && bracket <= 0 && parenthes <= 0 && strCount <= 0 && memberStrCount <= 0
					? !ParseUtils.isOperation(look) : true;
		}
		// Skipping here lets parse see the operator, not the whitespace before it.
		skipWhite();

		// If NumberProxy rejects the signed text, for example "-[A]", the cursor is rewound and an
		// empty operand is returned. The '-' is then read again by parse as a SubOper.
		if (isSub) {
			if (NumberProxy.check(str.toString().trim())) {
				return str.toString().trim();
			}else {
				// look is set back to the '-' that point was just past.
				point = backpoint;
				look = '-';
				return "";
			}
		}
		//返回当前字符，当前操作符前的内容，当前内容如果没有值，是直接返回空，比如  -1e- 直接返回空
		return str.toString().trim();
	}

	/**
	 * Returns false for fewer than seven collected characters. Otherwise it compares only the last
	 * seven.
	 */
	private boolean checkBeforeIsFormult(StringBuilder str) {
		if(str.length()<7)
			return false;
		return str.substring(str.length()-7,str.length()).equals("formult");
	}

	private void readOperand() {
		skipWhite(); // 跳过空白符
		String str = getOperandStr();

		// An empty operand pushes nothing and returns early. The function-text tagging and the
		// isOperation reset below are then skipped, so a pending sign decision stays as it was.
		if (str == null || str.length() == 0) {
			// 没有读到操作数
			return;
		} else if (isCondition(str)) {
			// Condition, logic, member and number forms are delegated to their proxies before any
			// '@'-prefixed function test.
			readCondition(str);
		} else if(isLogic(str)){
			readLogic(str);
		}else if(isMember(str)){
			readMember(str);
		}else if(isNumber(str)){
			readNumber(str);
		}else if (isSumRangeFun(str)) {
			operand.add(parseSumRangeFun(str));

		}
		else if (isAbsFun(str)) {
			operand.add(parseAbsFun(str));

		}
		else if (isAVGRangeFun(str)) {
			operand.add(parseAVGRangeFun(str));

		}
		else if (isAVGRangeSFun(str)) {
			operand.add(parseAVGRangeSFun(str));

		}
		else if (isMaxFun(str)) {
			operand.add(parseMaxFun(str));
		} else if (isMaxRangeFun(str)) {
			operand.add(parseMaxRangeFun(str));

		}else if (isMinFun(str)) {
			operand.add(parseMinFun(str));

		}else if (isMinRangeFun(str)) {
			operand.add(parseMinRangeFun(str));

		}else if (isIRRFun(str)) {
			operand.add(parseIRRFun(str));

		}else if (isNPVFun(str)) {
			operand.add(parseNPVFun(str));

		}
		else if (isAttributeFun(str)) {
			operand.add(parseAttributeFun(str));
		}else if (isGetAttributeFun(str)) {
			operand.add(parseGetAttributeFun(str));
		}else if (isSiblingFun(str)) {
			operand.add(parseSiblingFun(str));
		}
		else if (isListFun(str)) {
			operand.add(parseListFun(str));
		}
		else if (isChildrenFun(str)) {
			operand.add(parseChildrenFun(str));
		}
		else if (isIsAttributeFun(str)) {
			operand.add(parseIsAttributeFun(str));
		}
		else if (isRelativeFun(str)) {
			operand.add(parseRelativeFun(str));
		}
		else if (isAncestorFun(str)) {
			operand.add(parseAncestorFun(str));
		}
		else if (isParentFun(str)) {
			operand.add(parseParentFun(str));
		}
		else if (isCurrMBR(str)) {
			operand.add(parseCurrMBRFun(str));
		}
		else if (isIRR(str)) {
			operand.add(parseCurrMBRFun(str));
		}
		else if (isNPV(str)) {
			operand.add(parseCurrMBRFun(str));
		}
		else if (isPeriodShiftFun(str)) {
			operand.add(parsePeriodShiftFun(str));
		}
		else if (isGetNumberFun(str)) {
			operand.add(parseGetNumberFun(str));
		}else if (isGetNameFun(str)) {
			operand.add(parseGetNameFun(str));
		}else if (isMemberFun(str)) {
			operand.add(parseMemberFun(str));
		}else if (isLeftFun(str)) {
			operand.add(parseLeftFun(str));
		}else if (isRightFun(str)) {
			operand.add(parseRightFun(str));
		}else if (isConcatFun(str)){
			operand.add(parseConcatFun(str));
		}else if (isRoundFunction(str)){
			// "@Round(" goes straight to FunctionProxy.parse without first passing
			// FunctionProxy.check.
			readOtherFunExpr(str);
		}else if(isFunction(str)){
			readOtherFunExpr(str);
		}else if(str.length() > 1 && ( (str.startsWith("'") && str.endsWith("'")) || (str.startsWith("\"") && str.endsWith("\"")) )){
			// Applies to text of at least two characters that starts and ends with the same quote
			// kind. readString strips those quotes.
			readString(str);
		}else if(str.length() > 1 && ( (str.startsWith("`") && str.endsWith("`")) ) ){
			// Backticked text becomes a single member with the backticks removed.
			readSingleMember(str);
		}else if(isWord(str)){
			readWord(str);
		}
		else if(isMonthFun(str)){
			operand.add(parseMonthFun(str));
		}
		else if(isYearFun(str)){
			operand.add(parseYearFun(str));
		}else if(isDateDifFun(str)) {
			operand.add(parseDateDifFun(str));
		}
		else if(isDateFunction(str)){
			operand.add(parseDateFun(str));
		}
		else if(isYearValueFun(str)){
			operand.add( parseYearValueFun(str));
		}
		else if(isXRangeFun(str)){
			operand.add(parseXRangeFun(str));
		}
		else if(isPriorFun(str)){
			operand.add(parsePriorFun(str));
		}
		else {
			// Reached when no test matches. The text is reported through ParseUtils.expected.
			ParseUtils.expected(" error str!" + str);
		}

		// A function keeps its text, so FormulaVisit can write it back as it was.
		if (operand.peek() instanceof AbstractFun) {
			((AbstractFun) operand.peek()).setFormulaStr(str);
		}
		// Every operand read resets the flag, so a following '-' is treated as binary subtraction.
		isOperation = false;
	}


	private MemberFun parseMemberFun(String parseStr){
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');
		MemberFun memberFun = new MemberFun();

		String dimNumber =parseStr.substring(firstIndex + 1, firstParamIndex);
		memberFun.setDimNumber(dimNumber);

		// funKey is the text between the first '[' and the first ']' anywhere in the string. The
		// other parse* methods extract it the same way.
		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		memberFun.setFunKey(funKey);

		String member = parseStr.substring(firstParamIndex + 1, lastIndex);

		// The member text is parsed by a separate instance, so nested functions and operators
		// inside it are handled recursively.
		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();

		// Only SetFun, MdxMemberExpr or StringExpr results are stored. Any other result type
		// leaves all three unset without an error.
		if(expr instanceof SetFun){
			memberFun.setStringFun((SetFun)expr);
		}else if(expr instanceof MdxMemberExpr){
			memberFun.setDimGroup((MdxMemberExpr)expr);
		}else if(expr instanceof StringExpr){
			memberFun.setFixString((StringExpr)expr);
		}

		return memberFun;
	}

	/**
	 * Takes the string argument from the first '(' to the last ',', so it may itself contain
	 * commas. The length is taken from the last ',' to the last ')'.
	 */
	private LeftFun parseLeftFun(String parseStr){
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int lastParamIndex = parseStr.lastIndexOf(',');

		LeftFun leftFun = new LeftFun();

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		leftFun.setFunKey(funKey);

		String funcName = RuleFunctionEnum.Left.getName();

		String leftStr = parseStr.substring(firstIndex + 1, lastParamIndex);
		// An empty first argument, as in "@Left(,3)", fails with the parameter-1 error before any
		// recursive parse.
		if(StringUtils.isEmpty(leftStr)){
			throw new KDBizException(ParseExceptionCatcher.loadFunc2ParamEmptyError(funcName, "1"));
		}

		Parse2RPN parse = new Parse2RPN(leftStr);
		parse.parse();
		IExpress expr = parse.getExpr();

		if(expr instanceof SetFun){
			leftFun.setStringFun((SetFun)expr);
		}else if(expr instanceof MdxMemberExpr){
			leftFun.setDimGroup((MdxMemberExpr)expr);
		}else if(expr instanceof StringExpr){
			leftFun.setFixString((StringExpr)expr);
		}

		String numLength = parseStr.substring(lastParamIndex + 1, lastIndex);
		if(StringUtils.isEmpty(numLength)){
			throw new KDBizException(ParseExceptionCatcher.loadFunc2ParamEmptyError(funcName, "2"));
		}
		// The length text must be accepted by Integer.parseInt, or a NumberFormatException is
		// thrown.
		leftFun.setNumLength(Integer.parseInt(numLength));
		return leftFun;
	}

	/**
	 * Same slicing, checks and result-type dispatch as parseLeftFun, storing into a RightFun.
	 */
	private RightFun parseRightFun(String parseStr){
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int lastParamIndex = parseStr.lastIndexOf(',');

		RightFun rightFun = new RightFun();

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		rightFun.setFunKey(funKey);

		String funcName = RuleFunctionEnum.Right.getName();

		String rightStr = parseStr.substring(firstIndex + 1, lastParamIndex);
		if(StringUtils.isEmpty(rightStr)){
			throw new KDBizException(ParseExceptionCatcher.loadFunc2ParamEmptyError(funcName, "1"));
		}

		Parse2RPN parse = new Parse2RPN(rightStr);
		parse.parse();
		IExpress expr = parse.getExpr();

		if(expr instanceof SetFun){
			rightFun.setStringFun((SetFun)expr);
		}else if(expr instanceof MdxMemberExpr){
			rightFun.setDimGroup((MdxMemberExpr)expr);
		}else if(expr instanceof StringExpr){
			rightFun.setFixString((StringExpr)expr);
		}

		String numLength = parseStr.substring(lastParamIndex + 1, lastIndex);
		if(StringUtils.isEmpty(numLength)){
			throw new KDBizException(ParseExceptionCatcher.loadFunc2ParamEmptyError(funcName, "2"));
		}
		rightFun.setNumLength(Integer.parseInt(numLength));
		return rightFun;
	}

	private ConcatFun parseConcatFun(String parseStr){
		ConcatFun concatFun = new ConcatFun();

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		concatFun.setFunKey(funKey);

		// parse2Strings splits the argument list into raw parameter texts. Exactly two are
		// required, and each is parsed on its own.
		List<String> params = FunctionExprProxy.parse2Strings(parseStr);
		if(params.size() == 2){
			String param1 = params.get(0);
			Parse2RPN parse = new Parse2RPN(param1);
			parse.parse();
			IExpress expr = parse.getExpr();
			if(expr instanceof SetFun){
				concatFun.setStringFun((SetFun)expr);
			}else if(expr instanceof MdxMemberExpr){
				concatFun.setDimGroup((MdxMemberExpr)expr);
			}else if(expr instanceof StringExpr){
				concatFun.setFixString((StringExpr)expr);
			}


			String param2 = params.get(1);
			Parse2RPN parse2 = new Parse2RPN(param2);
			parse2.parse();
			IExpress expr2 = parse2.getExpr();
			// The second parameter follows the same three-way dispatch but fills the *2 setters. A
			// type outside the three is ignored here too.
			if(expr2 instanceof SetFun){
				concatFun.setStringFun2((SetFun)expr2);
			}else if(expr2 instanceof MdxMemberExpr){
				concatFun.setDimGroup2((MdxMemberExpr)expr2);
			}else if(expr2 instanceof StringExpr){
				concatFun.setFixString2((StringExpr)expr2);
			}

		}else {
			throw new KDBizException(ParseExceptionCatcher.loadTwoParamSizeError(RuleFunctionEnum.Concat.getName()));
		}

		return concatFun;

	}

	private boolean isPeriodShiftFun(String str){
		if(null != str && str.startsWith("@PeriodShift(") ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Drops the first and last character. For example, "`A`" becomes "A".
	 */
	private void readSingleMember(String str) {

		operand.add(new SingleMemberExpr(str.substring(1, str.length() -1)));

	}

	/**
	 * Drops the surrounding quote pair. For example, "'abc'" becomes "abc".
	 */
	private void readString(String str) {

		operand.add(new StringExpr(str.substring(1, str.length() -1)));

	}

	private void readWord(String str) {

		operand.add(new WordExpr(str));

	}

	/**
	 * FunctionProxy.parse builds the function object. A null result is reported through
	 * ParseUtils.expected.
	 */
	private void readOtherFunExpr(String str) {
		OtherFun parse = FunctionProxy.parse(str);
		if(null == parse) {
			ParseUtils.expected(" error member!" + str);
		}
		operand.add(parse);
	}

	private void readDateFunExpr(String str) {
		DateExpr parse = DateProxy.parse(str);
		if(null == parse) {
			ParseUtils.expected(" error member!" + str);
		}
		operand.add(parse);
	}

	private boolean isNumber(String memberStr){
		return NumberProxy.check(memberStr);
	}

	private void readNumber(String str) {
		operand.add(new NumberExpr(str));

	}

	private boolean isMember(String memberStr){
		return  MemberProxy.isMember(memberStr);
	}

	/**
	 * MemberProxy.parse builds the member expression. A null result is reported before the push.
	 */
	private void readMember(String str) {
		MdxMemberExpr parse = MemberProxy.parse(str);
		if(null == parse) {
			ParseUtils.expected(" error member!" + str);
		}
		operand.add(parse);

	}

	private boolean isLogic(String formulaStr) {
		return LogicProxy.isLogic(formulaStr);
	}

	private void readLogic(String str) {
		BinaryExpr parse = LogicProxy.parse(str);
		if(null == parse) {
			ParseUtils.expected(" error logic!" + str);
		}
		operand.add(parse);
	}

	private boolean isCondition(String conditionStr) {
		return ConditionProxy.check(conditionStr);
	}

	/**
	 * ConditionProxy builds the IfExpr. A null result is reported through ParseUtils.expected.
	 */
	private void readCondition(String str) {
		IfExpr parse = ConditionProxy.parse(str);
		if(null == parse) {
			ParseUtils.expected(" error condition!" + str);
		}
		operand.add(parse);
	}

	/**
	 * Everything between the first '(' and the last ')' becomes the dimension number, so this form
	 * carries no second argument.
	 */
	private CurrentMemberFun parseCurrMBRFun(String parseStr) {

		CurrentMemberFun currentMemberFun = new CurrentMemberFun();
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
		currentMemberFun.setFunKey(funKey);
		String dimNumber  = parseStr.substring(firstIndex + 1, lastIndex);
		currentMemberFun.setDimNumber(dimNumber);
		return currentMemberFun;
	}

	private SumFun parseSumRangeFun(String parseStr) {
		// CollectionUtils.isEmpty treats a null list as empty, so both a null and a wrong-sized
		// result fail the same two-argument check.
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.SumRange.name()}));
		}

		SumFun sumFun = new SumFun();
		// The first argument must be a member expression.
		if(!(expressList.get(0) instanceof MdxMemberExpr))
			throw new KDBizException(ParseExceptionCatcher.loadSumParam1Error());

		sumFun.setMemberExpr((MdxMemberExpr)expressList.get(0));

		// The second must be a SetFun, and a DateFun is rejected even though it passes that test.
		if(!(expressList.get(1) instanceof SetFun) || (expressList.get(1) instanceof DateFun))
			throw new KDBizException(ParseExceptionCatcher.loadSumParam2Error());
		sumFun.setSetExpr((SetFun)expressList.get(1));

		return sumFun;
	}

	/**
	 * Both arguments must report FunReturnType.Numeric. They are kept in order as the argument
	 * list.
	 */
	private MaxFun parseMaxFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.Max.name()}));
		}

		MaxFun maxFun = new MaxFun();

		List<IExpress> args = Lists.newArrayList();

		IExpress arg0 = expressList.get(0);
		if(arg0.getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadMaxParam2Error());
		args.add(arg0);

		IExpress arg1 = expressList.get(1);
		if(arg1.getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadMaxParam2Error());
		args.add(arg1);

		maxFun.setArgs(args);

		return maxFun;
	}

	/**
	 * The first argument must be a member expression. The second may be a single member or a
	 * member set.
	 */
	private MaxRangeFun parseMaxRangeFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.MaxRange.name()}));
		}

		MaxRangeFun maxRangeFun = new MaxRangeFun();

		LambdaUtils.run(() -> {
			IExpress express = expressList.get(0);
			if(!(express instanceof MdxMemberExpr))
				throw new KDBizException(
						ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", new Object[] {ToolEnum.MaxRange.name()}));

			maxRangeFun.setArg0(express);
		});

		LambdaUtils.run(() -> {
			IExpress express = expressList.get(1);
			// Accepts both Member and MemberSet return types, unlike AVGRange, which accepts only
			// MemberSet.
			if(express.getReturnType() != FunReturnType.MemberSet && express.getReturnType() != FunReturnType.Member)
				throw new KDBizException(ParseExceptionCatcher.loadMaxRangeParam2Error());

			maxRangeFun.setArg1(express);
		});

		return maxRangeFun;
	}

	/**
	 * Same two Numeric-argument rule as parseMaxFun, producing a MinFun.
	 */
	private MinFun parseMinFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.Min.name()}));
		}

		MinFun minFun = new MinFun();

		List<IExpress> args = Lists.newArrayList();

		IExpress arg0 = expressList.get(0);
		if(arg0.getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadMinParam2Error());
		args.add(arg0);

		IExpress arg1 = expressList.get(1);
		if(arg1.getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadMinParam2Error());
		args.add(arg1);

		minFun.setArgs(args);

		return minFun;
	}

	/**
	 * Same rules as parseMaxRangeFun, producing a MinRangeFun.
	 */
	private MinRangeFun parseMinRangeFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.MinRange.name()}));
		}

		MinRangeFun minRangeFun = new MinRangeFun();

		LambdaUtils.run(() -> {
			IExpress express = expressList.get(0);
			if(!(express instanceof MdxMemberExpr))
				throw new KDBizException(
						ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", new Object[] {ToolEnum.MinRange.name()}));

			minRangeFun.setArg0(express);
		});

		LambdaUtils.run(() -> {
			IExpress express = expressList.get(1);
			if(express.getReturnType() != FunReturnType.MemberSet && express.getReturnType() != FunReturnType.Member)
				throw new KDBizException(ParseExceptionCatcher.loadMinRangeParam2Error());

			minRangeFun.setArg1(express);
		});

		return minRangeFun;
	}

	/**
	 * Exactly one argument, and it must report FunReturnType.Numeric.
	 */
	private AbsFun parseAbsFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 1 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有一个参数。", "ParseExceptionCatcher_41", "epm-eb-olap", new Object[] {ToolEnum.ABS.name()}));
		}

		AbsFun absFun = new AbsFun();

		IExpress express = expressList.get(0);
		if(express.getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadAbsError());

		absFun.setExpress(express);

		return absFun;
	}

	/**
	 * Exactly one argument, with no check on its return type.
	 */
	private MonthFun parseMonthFun(String parseStr){
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 1 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有一个参数。", "ParseExceptionCatcher_41", "epm-eb-olap", new Object[] {ToolEnum.Month.name()}));
		}

		MonthFun monthFun = new MonthFun();

		IExpress express = expressList.get(0);

		monthFun.setExpress(express);
		return monthFun;
	}
	/**
	 * Same single-argument rule as parseMonthFun, producing a YearFun.
	 */
	private Object parseYearFun(String parseStr){
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 1 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有一个参数。", "ParseExceptionCatcher_41", "epm-eb-olap", new Object[] {ToolEnum.Year.name()}));
		}

		YearFun yearFun = new YearFun();
		IExpress express = expressList.get(0);
		yearFun.setExpress(express);
		return yearFun;
	}
	/**
	 * Exactly three arguments are required and passed on in order.
	 */
	private Object parseDateDifFun(String parseStr){
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 3 ) {
			throw new KDBizException(
					ResManager.loadResFormat("%1函数有且仅有3个参数", "ParseExceptionCatcher_53", "epm-eb-olap", new Object[] {ToolEnum.DateDif.name()}));
		}
		return new DateDifFun(expressList.get(0), expressList.get(1), expressList.get(2));
	}
	/**
	 * The whole text between the first '(' and the last ')' is treated as one argument.
	 */
	private Object parseDateFun(String parseStr){
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');


		DateFun dateFun = new DateFun();

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
		dateFun.setFunKey(funKey);

		String setFunStr = parseStr.substring(firstIndex + 1, lastIndex);
		// Text beginning "SimpleMemberSetFun" is not parsed. A SimpleMemberSetFun is built from
		// funKey and bound to the BudgetPeriod dimension instead.
		if (!setFunStr.startsWith("SimpleMemberSetFun")) {
			Parse2RPN parse = new Parse2RPN(setFunStr);
			parse.parse();

			IExpress expr = parse.getExpr();
			if(expr instanceof SetFun){
				// A set argument forces the BudgetPeriod dimension. A string argument is kept as
				// is, and any other result is rejected.
				dateFun.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
				dateFun.setSetFun((SetFun)expr);
			}else if(expr instanceof StringExpr){
				dateFun.setExpr((StringExpr)expr);
			}else {
				throw new KDBizException(ParseExceptionCatcher.loadDateParamError());
			}
		} else {
			SimpleMemberSetFun setFun = new SimpleMemberSetFun(funKey);
			setFun.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
			dateFun.setSetFun(setFun);
		}

		return dateFun;
	}

	/**
	 * Needs at least three arguments. The first must be a member, the second and third supply year
	 * offset and specified period, and an optional fourth supplies the relation set. Arguments
	 * past the fourth are not read.
	 */
	private YearValueFun parseYearValueFun(String parseStr){
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() < 3 ) {
			throw new KDBizException(
					ResManager.loadResFormat("%1函数参数个数不能小于3个", "ParseExceptionCatcher_61", "epm-eb-olap", new Object[] {ToolEnum.YearValue.name()}));
		}
		YearValueFun yearValueFun = new YearValueFun();
		String funKey = parseStr.substring(parseStr.indexOf('[') + 1, parseStr.indexOf(']'));
		if(!(expressList.get(0) instanceof MdxMemberExpr))
			throw new KDBizException(ParseExceptionCatcher.loadSumParam1Error());
		yearValueFun.setMemberExpr((MdxMemberExpr)expressList.get(0));
		yearValueFun.setFunctionKey(funKey);
		// The second and third arguments are cast to StringExpr, so any other type raises
		// ClassCastException. Their getName text is stored.
		yearValueFun.setYearoffset(((StringExpr)expressList.get(1)).getName());
		yearValueFun.setSpecifiedperiod(((StringExpr)expressList.get(2)).getName() );
		if(expressList.size() > 3){
			IExpress iExpress = expressList.get(3);
			// A non-empty string fourth argument is parsed again from its toString() text and cast
			// to SetFun. A SetFun argument is used directly, and any other type is ignored.
			if(iExpress instanceof StringExpr){
				StringExpr relationStr = (StringExpr)iExpress;
				if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(relationStr.toString())){
					Parse2RPN parse = new Parse2RPN(relationStr.toString());
					parse.parse();
					IExpress expr = parse.getExpr();
					yearValueFun.setRelationfun((SetFun)expr);
				}
			}else if(iExpress instanceof SetFun){
				yearValueFun.setRelationfun((SetFun)iExpress);
			}
		}
		return yearValueFun;
	}

	/**
	 * The first argument must report Numeric and also be a member expression. The second must
	 * report MemberSet. The full argument list is then stored unchanged.
	 */
	private AVGRangeFun parseAVGRangeFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.AVGRange.name()}));
		}

		if(expressList.get(0).getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadAVGRange1Error());

		if(!(expressList.get(0) instanceof MdxMemberExpr))
			throw new KDBizException(
					ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", new Object[] {ToolEnum.AVGRange.name()}));

		if(expressList.get(1).getReturnType() != FunReturnType.MemberSet)
			throw new KDBizException(ParseExceptionCatcher.loadAVGRange2Error());


		AVGRangeFun avgRangeFun = new AVGRangeFun();
		avgRangeFun.setArgs(expressList);

		return avgRangeFun;
	}

	/**
	 * The first argument must be a member expression and the second must report Numeric. Both are
	 * stored as the argument list.
	 */
	private PeriodShiftFun parsePeriodShiftFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.PeriodShift.name()}));
		}

		if(!(expressList.get(0) instanceof MdxMemberExpr))
			throw new KDBizException(
					ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", new Object[] {ToolEnum.PeriodShift.name()}));

		if(expressList.get(1).getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadPeriodShift2Error());


		PeriodShiftFun periodShiftFun = new PeriodShiftFun();
		periodShiftFun.setArgs(expressList);

		return periodShiftFun;
	}

	/**
	 * Same checks as parseAVGRangeFun, with the AVGRangeS error messages.
	 */
	private AVGRangeSFun parseAVGRangeSFun(String parseStr) {
		List<IExpress> expressList = FunctionExprProxy.parse(parseStr);
		if(CollectionUtils.isEmpty(expressList) || expressList.size() != 2 ) {
			throw new KDBizException(
					ResManager.loadResFormat("“%1”函数有且仅有两个参数。", "ParseExceptionCatcher_40", "epm-eb-olap", new Object[] {ToolEnum.AVGRangeS.name()}));
		}

		if(expressList.get(0).getReturnType() != FunReturnType.Numeric)
			throw new KDBizException(ParseExceptionCatcher.loadAVGRangeS1Error());

		if(!(expressList.get(0) instanceof MdxMemberExpr))
			throw new KDBizException(
					ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap", new Object[] {ToolEnum.AVGRangeS.name()}));

		if(expressList.get(1).getReturnType() != FunReturnType.MemberSet)
			throw new KDBizException(ParseExceptionCatcher.loadAVGRangeS2Error());


		AVGRangeSFun avgRangeSFun = new AVGRangeSFun();
		avgRangeSFun.setArgs(expressList);

		return avgRangeSFun;
	}

	/**
	 * Expects exactly four raw parameters, in order: dimension number, member-set text, attribute
	 * name and attribute value.
	 */
	private AttributeFun parseAttributeFun(String parseStr) {
		AttributeFun attributeExpr = new AttributeFun();

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		attributeExpr.setFunKey(funKey);

		List<String> params = FunctionExprProxy.parse2Strings(parseStr);
		if (params.size() == 4) {

			String dimNumber = params.get(0);
			attributeExpr.setDimNumber(dimNumber);

			String setFunStr = params.get(1);

			// Text beginning "RangeMemberSetFun" is not parsed. A RangeMemberSetFun placeholder is
			// built from funKey and the dimension instead.
			if(!setFunStr.startsWith("RangeMemberSetFun")) {
				Parse2RPN parse = new Parse2RPN(setFunStr);
				parse.parse();
				IExpress expr = parse.getExpr();

				if (!(expr instanceof SetFun)) {
					throw new KDBizException(
							ParseExceptionCatcher.loadAttributeParam2Error());
				}

				attributeExpr.setSetExpr((SetFun) expr);
			}else {
				RangeMemberSetFun setFun = new RangeMemberSetFun(funKey);
				setFun.setDimNumber(dimNumber);
				attributeExpr.setSetExpr(setFun);
			}
			String attribute = params.get(2);
			attributeExpr.setAttribute(attribute);

			String attributeValue = params.get(3);
			// A value beginning with '@' is parsed as a nested function and cast to SetFun.
			// Anything else is kept as a literal AttributeValueExpr paired with the attribute
			// name.
			if (attributeValue.startsWith("@")) {
				Parse2RPN parse = new Parse2RPN(attributeValue);
				parse.parse();
				IExpress expr = parse.getExpr();
				attributeExpr.setAttributeValue((SetFun)expr);
			}else {
				AttributeValueExpr setFun = new AttributeValueExpr(attribute, attributeValue);
				attributeExpr.setAttributeValue(setFun);
			}
		}else {
			throw new KDBizException(ParseExceptionCatcher.loadAttributeParamSizeError());
		}

		return attributeExpr;
	}

	private GetAttributeFun parseGetAttributeFun(String parseStr) {
		GetAttributeFun getAttributeExpr = new GetAttributeFun();

		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');
		int lastParamIndex = parseStr.lastIndexOf(',');

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		getAttributeExpr.setDimNumber(dimNumber);

		String member = parseStr.substring(firstParamIndex + 1, lastParamIndex);
		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();
		if (expr instanceof SingleMemberExpr) {
			getAttributeExpr.setMemberExpr((SingleMemberExpr)expr);
		}else {
			throw new KDBizException(
					ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.GetAttribute.getName()));
		}

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		getAttributeExpr.setFunKey(funKey);

		String attribute = parseStr.substring(lastParamIndex + 1, lastIndex);
		getAttributeExpr.setAttribute(attribute);

		return getAttributeExpr;
	}

	/**
	 * Uses the same first-comma and last-comma split as parseGetAttributeFun, but keeps the middle
	 * and last pieces as raw attribute and value text without parsing them.
	 */
	private IsAttributeFun parseIsAttributeFun(String parseStr) {
		IsAttributeFun isAttributeExpr = new IsAttributeFun();

		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');
		int lastParamIndex = parseStr.lastIndexOf(',');

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		isAttributeExpr.setDimNumber(dimNumber);

		String attribute = parseStr.substring(firstParamIndex + 1, lastParamIndex);
		isAttributeExpr.setAttribute(attribute);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		isAttributeExpr.setFunKey(funKey);

		String attributeVal = parseStr.substring(lastParamIndex + 1, lastIndex);
		isAttributeExpr.setAttributeValue(attributeVal);

		return isAttributeExpr;
	}

	/**
	 * Dimension, member and level are split on the first and last comma. The member must parse to
	 * a SingleMemberExpr.
	 */
	private AncestorFun parseAncestorFun(String parseStr) {
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');
		int lastParamIndex = parseStr.lastIndexOf(',');
		AncestorFun ancestorFun = new AncestorFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		ancestorFun.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		ancestorFun.setFunKey(funKey);

		String member = parseStr.substring(firstParamIndex + 1, lastParamIndex);
		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();
		if (expr instanceof SingleMemberExpr) {
			ancestorFun.setMemberExpr((SingleMemberExpr)expr);
		}else {
			throw new KDBizException(
					ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.Ancestor.getName()));
		}

		// An empty level fails with the parameter-3 error. Otherwise Integer.parseInt must accept
		// it.
		String level = parseStr.substring(lastParamIndex + 1, lastIndex);
		if(StringUtils.isEmpty(level)){
			throw new KDBizException(ParseExceptionCatcher.loadAncestorParam3Error());
		}
		ancestorFun.setLevel(Integer.parseInt(level));

		return ancestorFun;
	}


	/**
	 * Two arguments. The member runs from the first ',' to the last ')' and must parse to a
	 * SingleMemberExpr.
	 */
	private ParentFun parseParentFun(String parseStr) {

		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');
		ParentFun parentExpr = new ParentFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		parentExpr.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		parentExpr.setFunKey(funKey);

		String member = parseStr.substring(firstParamIndex + 1, lastIndex);
		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();
		if (expr instanceof SingleMemberExpr) {
			parentExpr.setMemberExpr((SingleMemberExpr)expr);
		}else {
			throw new KDBizException(
					ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.Parent.getName()));
		}

		return parentExpr;
	}

	/**
	 * The second argument is either a "SimpleMemberSetFun" placeholder bound to the same
	 * dimension, or text that must parse to a SetFun.
	 */
	private ChildrenFun parseChildrenFun(String parseStr) {
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');
		ChildrenFun childrenFun = new ChildrenFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		childrenFun.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		childrenFun.setFunKey(funKey);

		String setFunStr = parseStr.substring(firstParamIndex + 1, lastIndex);
		if (!setFunStr.startsWith("SimpleMemberSetFun")) {
			Parse2RPN parse = new Parse2RPN(setFunStr);
			parse.parse();

			IExpress expr = parse.getExpr();
			if (expr instanceof SetFun) {
				childrenFun.setSetExpr((SetFun) expr);
			} else{
				throw new KDBizException(ParseExceptionCatcher.loadChildrenParam2Error());
			}
		} else {
			SimpleMemberSetFun setFun = new SimpleMemberSetFun(funKey);
			setFun.setDimNumber(dimNumber);
			childrenFun.setSetExpr(setFun);
		}

		return childrenFun;
	}

	/**
	 * Same two-argument shape as parseParentFun. The member must be a SingleMemberExpr.
	 */
	private GetNumberFun parseGetNumberFun(String parseStr) {
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');

		GetNumberFun getNumberFun = new GetNumberFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		getNumberFun.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		getNumberFun.setFunKey(funKey);

		String member = parseStr.substring(firstParamIndex + 1, lastIndex);

		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();

		if (expr instanceof SingleMemberExpr) {
			getNumberFun.setMemberExpr((SingleMemberExpr)expr);
		}else {
			throw new KDBizException(
					ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.GetNumber.getName()));
		}

		return getNumberFun;
	}

	/**
	 * Same shape as parseGetNumberFun, producing a GetNameFun.
	 */
	private GetNameFun parseGetNameFun(String parseStr) {
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');

		GetNameFun getNameFun = new GetNameFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		getNameFun.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		getNameFun.setFunKey(funKey);

		String member = parseStr.substring(firstParamIndex + 1, lastIndex);
		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();

		if (expr instanceof SingleMemberExpr) {
			getNameFun.setMemberExpr((SingleMemberExpr)expr);
		}else {
			throw new KDBizException(
					ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.GetName.getName()));
		}

		return getNameFun;
	}


	/**
	 * Same two branches as parseChildrenFun, using the Relative error message.
	 */
	private RelativeFun parseRelativeFun(String parseStr) {
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');

		RelativeFun relativeFun = new RelativeFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		relativeFun.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		relativeFun.setFunKey(funKey);


		String setFunStr = parseStr.substring(firstParamIndex + 1, lastIndex);
		if (!setFunStr.startsWith("SimpleMemberSetFun")) {
			Parse2RPN parse = new Parse2RPN(setFunStr);
			parse.parse();

			IExpress expr = parse.getExpr();
			if (expr instanceof SetFun) {
				relativeFun.setSetExpr((SetFun) expr);
			} else {
				throw new KDBizException(ParseExceptionCatcher.loadRelativeParam2Error());
			}
		}else{
			SimpleMemberSetFun setFun = new SimpleMemberSetFun(funKey);
			setFun.setDimNumber(dimNumber);
			relativeFun.setSetExpr(setFun);
		}

		return relativeFun;
	}

	/**
	 * Same two-argument shape as parseParentFun, producing a SiblingFun.
	 */
	private SiblingFun parseSiblingFun(String parseStr) {
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');
		SiblingFun siblingExpr = new SiblingFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		siblingExpr.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		siblingExpr.setFunKey(funKey);

		String member = parseStr.substring(firstParamIndex + 1, lastIndex);
		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();
		if (expr instanceof SingleMemberExpr) {
			siblingExpr.setMemberExpr((SingleMemberExpr)expr);
		}else {
			throw new KDBizException(
					ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.Sibling.getName()));
		}

		return siblingExpr;
	}

	/**
	 * Like parseRelativeFun, but the placeholder prefix is "RangeMemberSetFun" and produces a
	 * RangeMemberSetFun.
	 */
	private ListFun parseListFun(String parseStr) {
		int firstIndex = parseStr.indexOf('(');
		int lastIndex = parseStr.lastIndexOf(')');
		int firstParamIndex = parseStr.indexOf(',');

		ListFun listFun = new ListFun();

		String dimNumber = parseStr.substring(firstIndex + 1, firstParamIndex);
		listFun.setDimNumber(dimNumber);

		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		listFun.setFunKey(funKey);


		String setFunStr = parseStr.substring(firstParamIndex + 1, lastIndex);
		if (!setFunStr.startsWith("RangeMemberSetFun")) {
			Parse2RPN parse = new Parse2RPN(setFunStr);
			parse.parse();

			IExpress expr = parse.getExpr();
			if (expr instanceof SetFun) {
				listFun.setSetFun((SetFun) expr);
			} else {
				throw new KDBizException(ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.List.getName()));
			}
		}else{
			RangeMemberSetFun setFun = new RangeMemberSetFun(funKey);
			setFun.setDimNumber(dimNumber);
			listFun.setSetFun(setFun);
		}

		return listFun;
	}

	/**
	 * Accepts two or three arguments: a member expression, a member set, and an optional Numeric
	 * third argument.
	 */
	private IRRFun parseIRRFun(String parseStr) {
		List<IExpress> params = parseParams(parseStr, Sets.newHashSet(2, 3));

		IRRFun irrFun = new IRRFun();

		IExpress arg0 = params.get(0);
		if(!(arg0 instanceof MdxMemberExpr))
			throw new KDBizException(ParseExceptionCatcher.loadIRR1Error());
		irrFun.setArg0(arg0);

		IExpress arg1 = params.get(1);
		if(arg1.getReturnType() != FunReturnType.MemberSet)
			throw new KDBizException(ParseExceptionCatcher.loadIRR2Error());
		irrFun.setArg1(arg1);

		if(params.size() == 3){
			IExpress arg2 = params.get(2);
			if(arg2.getReturnType() != FunReturnType.Numeric)
				throw new KDBizException(ParseExceptionCatcher.loadIRR3Error());
			irrFun.setArg2(arg2);
		}

		return irrFun;
	}

	/**
	 * Requires exactly three arguments: a member expression, a member set and a Numeric value.
	 */
	private NPVFun parseNPVFun(String parseStr) {
		List<IExpress> params = parseParams(parseStr, Sets.newHashSet(3));

		NPVFun npvFun = new NPVFun();

		if(!(params.get(0) instanceof MdxMemberExpr)){
			throw new KDBizException(ParseExceptionCatcher.loadNPV1Error());
		}
		npvFun.setArg0(params.get(0));

		IExpress param1 = params.get(1);
		if(param1.getReturnType() != FunReturnType.MemberSet){
			throw new KDBizException(ParseExceptionCatcher.loadNPV2Error());
		}
		npvFun.setArg1(param1);

		IExpress param2 = params.get(2);
		if(param2.getReturnType() != FunReturnType.Numeric){
			throw new KDBizException(ParseExceptionCatcher.loadNPV3Error());
		}
		npvFun.setArg2(param2);

		return npvFun;
	}

	/**
	 * Parses the whole argument list as one expression, flattens its comma tree and checks the
	 * count against the allowed sizes.
	 */
	private List<IExpress> parseParams(String parseStr,Set<Integer> paramLength) {
		int firstIndex = parseStr.indexOf('(') + 1;
		int lastIndex = parseStr.lastIndexOf(')');
		// The last ')' must be the final character, so trailing text after the call fails.
		if(lastIndex != parseStr.length()-1) {
			// The name in the message is the text between the leading character and '('. For
			// example, "@IRR(" gives "IRR".
			throw new ParseException(ResManager.loadResFormat("(%1)函数参数错误。","","",new Object[] {parseStr.substring(1,firstIndex-1)}));
		}
		String paramStr = StringUtils.substring(parseStr, firstIndex, lastIndex);

		Parse2RPN parse2RPN = new Parse2RPN(paramStr);

		parse2RPN.parse();

		IExpress expr = parse2RPN.getExpr();

		List<IExpress> params = new ArrayList<>();
		// For "[A],[B],3", the tokens are [A] [B] 3 , , because commas are pushed without
		// unwinding. The nested comma expression flattens to the three arguments in source order.
		dfs(expr, params);

		if(!paramLength.contains(params.size())){
			throw new ParseException(ResManager.loadResFormat("(%1)函数参数错误。","","",new Object[] {parseStr.substring(1,firstIndex-1)}));
		}
		return params;
	}

	/**
	 * Reads four raw parameters: dimension, set text, second dimension and second set text. Each
	 * set text must parse to a SetFun.
	 */
	private XRangeFun parseXRangeFun(String parseStr){
		XRangeFun xRangeExpr = new XRangeFun();
		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		xRangeExpr.setFunKey(funKey);

		List<String> params = FunctionExprProxy.parse2Strings(parseStr);
		String dimNumber = params.get(0);
		xRangeExpr.setDimNumber(dimNumber);

		String member = params.get(1);
		Parse2RPN parse = new Parse2RPN(member);
		parse.parse();
		IExpress expr = parse.getExpr();

		if (expr instanceof SetFun) {
			xRangeExpr.setSetFun((SetFun)expr);
			String dimNumber2 = params.get(2);
			xRangeExpr.setDimNumber2(dimNumber2);

			String member2 = params.get(3);
			Parse2RPN parse2 = new Parse2RPN(member2);
			parse2.parse();
			IExpress expr2 = parse2.getExpr();
			if (expr2 instanceof SetFun) {
				xRangeExpr.setSetFun2((SetFun)expr2);
			}else {
				throw new KDBizException(
						ParseExceptionCatcher.loadParam4MemberError(RuleFunctionEnum.XRange.getName()));
			}

		}else {
			throw new KDBizException(
					ParseExceptionCatcher.loadParam2MemberError(RuleFunctionEnum.XRange.getName()));
		}

		return xRangeExpr;
	}

	/**
	 * Needs at least two parameters: dimension and integer offset. An optional third is either a
	 * "RangeMemberSetFun" placeholder or text that must parse to a SetFun.
	 */
	private PriorFun parsePriorFun(String parseStr){
		PriorFun priorFun = new PriorFun();
		String funKey = parseStr.substring(parseStr.indexOf('[') + 1,
				parseStr.indexOf(']'));
		priorFun.setFunKey(funKey);

		List<String> params = FunctionExprProxy.parse2Strings(parseStr);
		if(params.size() >= 2){
			String dimNumber = params.get(0);
			priorFun.setDimNumber(dimNumber);

			String offsetStr = params.get(1);
			// The offset text must be accepted by Integer.parseInt.
			priorFun.setOffset(Integer.parseInt(offsetStr));

			if(params.size() > 2){
				String setFunStr = params.get(2);
				if(!setFunStr.startsWith("RangeMemberSetFun")) {
					Parse2RPN parse = new Parse2RPN(setFunStr);
					parse.parse();
					IExpress expr = parse.getExpr();

					if (!(expr instanceof SetFun)) {
						throw new KDBizException(
								ParseExceptionCatcher.loadFunc2SameParamError(RuleFunctionEnum.Prior.getName(), "3"));
					}

					priorFun.setSetExpr((SetFun) expr);
				}else {
					RangeMemberSetFun setFun = new RangeMemberSetFun(funKey);
					setFun.setDimNumber(dimNumber);
					priorFun.setSetExpr(setFun);
				}
			}
		}else {
			throw new KDBizException(ParseExceptionCatcher.loadAtLeastTwoParamSizeError(RuleFunctionEnum.Prior.getName()));
		}
		return priorFun;
	}

	private boolean isRoundFunction(String str){
		if(null != str && str.startsWith("@Round(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isDateFunction(String str){
		if(null != str && str.startsWith("@Date")){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isYearValueFun(String str){
		if(null != str && str.startsWith("@YearValue")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isSumRangeFun(String str) {
		if(null != str && str.startsWith("@SumRange(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isMaxFun(String str) {
		if(null != str && str.startsWith("@Max(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isMaxRangeFun(String str) {
		if(null != str && str.startsWith("@MaxRange(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isMinFun(String str) {
		if(null != str && str.startsWith("@Min(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isMinRangeFun(String str) {
		if(null != str && str.startsWith("@MinRange(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isIRRFun(String str) {
		if(null != str && str.startsWith("@IRR(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isNPVFun(String str) {
		if(null != str && str.startsWith("@NPV(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isAbsFun(String str) {
		if(null != str && str.startsWith("@ABS(")){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isMonthFun(String str) {
		if(null != str && str.startsWith("@Month(")){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isYearFun(String str) {
		if(null != str && str.startsWith("@Year(")){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isDateDifFun(String str) {
		if(null != str && str.startsWith("@DateDif(")){
			return true;
		}else{
			return false;
		}
	}


	private boolean isAVGRangeFun(String str) {
		if(null != str && str.startsWith("@AVGRange(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isAVGRangeSFun(String str) {
		if(null != str && str.startsWith("@AVGRangeS(")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isSiblingFun(String str){
		if(null != str && str.startsWith("@Sibling")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isListFun(String str){
		if(null != str && str.startsWith("@List")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isChildrenFun(String str){
		if(null != str && str.startsWith("@Children")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isIsAttributeFun(String str){
		if(null != str && str.startsWith("@IsAttribute")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isRelativeFun(String str){
		if(null != str && str.startsWith("@Relative")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isAncestorFun(String str){
		if(null != str && str.startsWith("@Ancestor")){
			return true;
		}else{
			return false;
		}
	}



	private boolean isParentFun(String str){
		if(null != str && str.startsWith("@Parent")){
			return true;
		}else{
			return false;
		}
	}


	private boolean isAttributeFun(String str){
		if(null != str && str.startsWith("@Attribute")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isGetAttributeFun(String str){
		if(null != str && str.startsWith("@GetAttribute")){
			return true;
		}else{
			return false;
		}
	}


	private boolean isCurrMBR(String str){
		if(null != str && str.startsWith("@CurrMBR")){
			return true;
		}else{
			return false;
		}
	}


	private boolean isIRR(String str){
		if(null != str && str.startsWith("@IRR(")){
			return true;
		}else{
			return false;
		}
	}


	private boolean isNPV(String str){
		if(null != str && str.startsWith("@NPV(")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Whether other function names count is decided entirely by FunctionProxy.check.
	 */
	private boolean isFunction(String str){
		return FunctionProxy.check(str);
	}
	
	/**
	 * WordProxy.check decides whether a leftover text is a plain word.
	 */
	private boolean isWord(String str){
		return WordProxy.check(str);
	}

	private boolean isGetNumberFun(String str){
		if(null != str && str.startsWith("@GetNumber")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isGetNameFun(String str){
		if(null != str && str.startsWith("@GetName")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isMemberFun(String str){
		if(null != str && str.startsWith("@Member")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isXRangeFun(String str){
		if(null != str && str.startsWith("@XRange")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isLeftFun(String str){
		if(null != str && str.startsWith("@Left")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isRightFun(String str){
		if(null != str && str.startsWith("@Right")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isConcatFun(String str){
		if(null != str && str.startsWith("@Concat")){
			return true;
		}else{
			return false;
		}
	}

	private boolean isPriorFun(String str){
		if(null != str && str.startsWith("@Prior")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Walks left before right, so arguments come out in source order. A node that is not a comma
	 * BinaryExpr is taken whole, even if it contains other operators.
	 */
	private void dfs(IExpress expr, List<IExpress> params) {
		if (expr instanceof BinaryExpr && (((BinaryExpr) expr).getOperType() instanceof CommaOper)) {
			dfs(((BinaryExpr) expr).getLeft(), params);
			dfs(((BinaryExpr) expr).getRight(), params);
		} else {
			params.add(expr);
		}
	}

}
