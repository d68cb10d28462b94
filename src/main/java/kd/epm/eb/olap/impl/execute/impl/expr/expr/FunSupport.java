package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * What the function classes share: their panels, the MDX of a set argument, the checks of a function
 * over one dimension (Children, Parent, List...) and the members such a function gives.
 */
final class FunSupport {

    private FunSupport() {
    }

    /**
     * "@Name(" the arguments separated by "," and ")": an expression gives its own panels, any other
     * argument (a dimension name, a level...) is shown as text; null arguments are left out. The text
     * panels are keyed by the function key and their sequence, or get a new key without one.
     */
    static List<ExprPanel> panels(PanelEnvironment env, String funKey, String name, Object... args) {
        // Example: panels(env, "F1", "Children", "Entity", expr) gives a text panel
        // "@Children(Entity," keyed F10, then expr's panels, then a text panel ")" keyed F11.
        List<ExprPanel> panels = new LinkedList<>();
        StringBuilder text = new StringBuilder("@").append(name).append('(');
        int seq = 0;
        boolean first = true;
        for (Object arg : args) {
            // A skipped null writes no comma either, so an optional argument left unset does not
            // leave "a,)" behind.
            if (arg == null) {
                continue;
            }
            // The comma goes into the text before the next argument. When that argument is an
            // expression, the comma ends the preceding text panel.
            if (!first) {
                text.append(',');
            }
            first = false;
            if (arg instanceof IExpress) {
                panels.add(textPanel(env, funKey, seq++, text.toString()));
                // The text is cleared so that text after an expression starts a new panel rather
                // than repeating what was already shown.
                text.setLength(0);
                panels.addAll(((IExpress) arg).toPanel(env));
            } else {
                text.append(arg);
            }
        }
        // The closing panel is always added, even when it holds only ")".
        panels.add(textPanel(env, funKey, seq, text.append(')').toString()));
        return panels;
    }

    private static ExprPanel textPanel(PanelEnvironment env, String funKey, int seq, String show) {
        // The key is the function key and the sequence joined as strings, e.g. "F1" and 2 give
        // "F12".
        ExprPanel panel = new ExprPanel(funKey == null ? env.createKey() : funKey + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue(show, null);
        if (funKey != null) {
            panel.addBackStageKeyAndSeq(funKey, seq);
        }
        return panel;
    }

    /**
     * An argument of a function over a dimension is read on that dimension, unless it names its own
     * (a nested function), which the check compares.
     */
    static <T extends SetFun> T bind(SetFun fun, T arg) {
        // This changes the argument itself and returns that same object, so a setter can bind and
        // store it in one step.
        if (arg.getDimNumber() == null) {
            arg.setDimNumber(fun.getDimNumber());
        }
        return arg;
    }

    static String dimName(PanelEnvironment env, String dimNumber) {
        return env.getModelCache().getDimension(dimNumber).getName();
    }

    /**
     * The MDX of an argument that stands for a set; one member is put in braces.
     */
    static String setMdx(Environment env, IExpress set) {
        String mdx = set.toMdx(env);
        // One member is wrapped in braces so that MDX functions that expect a set accept it.
        return set.getReturnType() == FunReturnType.Member ? "{" + mdx + "}" : mdx;
    }

    /**
     * The MDX of a navigation from each member of an argument: the navigation itself for one member,
     * else Generate over the set, e.g. Generate({`E`.`E01`,`E`.`E02`},`E`.CurrentMember.Children).
     */
    static String perMemberMdx(Environment env, SetFun fun, IExpress arg, Function<String, String> navigation) {
        // A single member needs no Generate; the navigation is applied to it directly.
        if (arg.getReturnType() == FunReturnType.Member) {
            return navigation.apply(arg.toMdx(env));
        }
        String current = "`" + env.getModelCache().getDimension(fun.getDimNumber()).getShortNumber() + "`.CurrentMember";
        return "Generate(" + arg.toMdx(env) + "," + navigation.apply(current) + ")";
    }

    /**
     * A function over a dimension reads a dimension of the dataset read at this point, the dimension of
     * the function it is nested in, if any; the dimension is recorded under the function key.
     */
    static void checkDimension(CheckEnvironment env, AbstractFun fun, String dimNumber) {
        if (!env.getCurrentDataSetDimSet().contains(dimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        env.addFunRefDimension(fun.getFunKey(), dimNumber);
        // A nested function must be on the same dimension as the function it is nested in; a
        // top-level one is not compared.
        IExpress parent = env.getParentExpress();
        if (parent != null) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parent, env.getFunctionRefDimension());
            if (!dimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, dimNumber);
            }
        }
    }

    /**
     * Checks the arguments with the function as their parent; the parent before is put back after.
     */
    static void checkArgs(CheckEnvironment env, IExpress fun, IExpress... args) {
        IExpress parent = env.getParentExpress();
        env.setParentExpress(fun);
        try {
            for (IExpress arg : args) {
                if (arg != null) {
                    arg.doCheck(env);
                }
            }
        } finally {
            env.setParentExpress(parent);
        }
    }

    /**
     * The members a function over a dimension gives: its argument's members of that dimension, each
     * mapped by the navigation (children, parent...) in the rule's view of the dimension.
     */
    static Map<String, Set<String>> mapMembers(Map<String, Set<String>> leftRange, Evaluator evaluator, String dimNumber,
            IExpress arg, Function<Member, Stream<Member>> navigation) {
        Map<String, Set<String>> argRange = arg.analyzeRange(leftRange, evaluator);
        // A missing argument range, or one without this dimension, gives an empty member set.
        Set<String> numbers = argRange == null ? null : argRange.get(dimNumber);
        Map<String, Long> viewMap = evaluator.getRuleDto().getViewMap();
        Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
        // LinkedHashSet keeps the first-seen order and drops repeats, e.g. two siblings navigated
        // to their parent add it only once.
        Set<String> members = new LinkedHashSet<>();
        if (numbers != null) {
            for (String number : numbers) {
                Member member = evaluator.getModelCache().getMember(dimNumber, viewId, number);
                // Numbers not found in the rule's view of the dimension are skipped.
                if (member != null) {
                    navigation.apply(member).map(Member::getNumber).forEach(members::add);
                }
            }
        }
        // The result always holds the dimension, even when its set is empty.
        Map<String, Set<String>> range = new HashMap<>(1);
        range.put(dimNumber, members);
        return range;
    }

    /**
     * An attribute or value written in square brackets, e.g. "[Procedure]", without them.
     */
    static String unwrap(String text) {
        String trimmed = text == null ? null : text.trim();
        // The length check keeps a lone "[" intact; "[]" gives "". Only one pair is removed, so "
        // [[a]] " gives "[a]".
        if (trimmed != null && trimmed.length() > 1 && trimmed.startsWith("[") && trimmed.endsWith("]")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }
}
