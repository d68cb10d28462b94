package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * A math function that reads a member (first argument) across the members of a set (second argument,
 * a relation function or a member), e.g. {@code @MaxRange([A1],@Children[F1](Entity,SimpleMemberSetFun))}.
 */
public abstract class RangeFun extends MathFun {

    private final Supplier<String> memberError;
    private final Supplier<String> setError;

    protected RangeFun(ToolEnum tool, int size, Supplier<String> memberError, Supplier<String> setError) {
        super(tool, size);
        this.memberError = memberError;
        this.setError = setError;
    }

    public void setArg0(IExpress member) {
        setArg(0, member);
    }

    public void setArg1(IExpress set) {
        setArg(1, set);
    }

    /**
     * name(set,member): the MDX function that folds the member's values over the set.
     */
    protected String toMdx(Environment env, String name) {
        // The set comes first and the member second, as the MDX fold functions take them.
        return name + "(" + FunSupport.setMdx(env, arg(1)) + "," + arg(0).toMdx(env) + ")";
    }

    /**
     * The member is a member of a number, of the rule's dataset; the set gives members of a dimension
     * other than the main one, through relation functions.
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        IExpress member = arg(0);
        // The member must be an MdxMemberExpr, because checkInRange casts it to read its name.
        if (!(member instanceof MdxMemberExpr) || member.getReturnType(env) != FunReturnType.Numeric) {
            throw new ParseException(memberError.get());
        }
        SetFun set = arg(1) instanceof SetFun ? (SetFun) arg(1) : null;
        // a set of no dimension is a bare member (`M`), not a relation function
        if (set == null || set.getDimNumber() == null
                || set.getReturnType() != FunReturnType.MemberSet && set.getReturnType() != FunReturnType.Member) {
            throw new ParseException(setError.get());
        }
        // A set on the main dimension is refused. List there gets its own error before the general
        // one.
        if (env.getMainDimNumber().equals(set.getDimNumber())) {
            if (set instanceof ListFun) {
                ParseExceptionCatcher.throwListException();
            }
            ParseExceptionCatcher.throwException3();
        }
        // The member and the set are both checked under the range settings, in the dataset of the
        // member read.
        checkInRange(env, (MdxMemberExpr) member, member, set);
    }

    /**
     * Each left cell reads the member on all the members of the set, and what the other arguments
     * (a rate...) read.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The set's members become the across range of the member, and the left members of the
        // set's dimension are kept in the result.
        Map<String, Set<String>> range = analyzeAcross(leftRange, evaluator, arg(0), arg(1).analyzeRange(getNewLeftRange(leftRange), evaluator));
        List<IExpress> args = getChildren();
        // Arguments from index 2 on (NPV's rate) are unioned in as ordinary reads. subList throws
        // if the member or the set is missing.
        for (IExpress other : args.subList(2, args.size())) {
            range = RangeMapUtils.union(evaluator.getDimensionNum(), range, other.analyzeRange(getNewLeftRange(leftRange), evaluator));
        }
        return range;
    }
}
