/*
 * Turns a rule's right side into a tree of lambdas once and then evaluates that tree for each
 * target cell. The constructor tokenizes the whole text first, then parses it by descending
 * precedence: ternary, or, and, not, one optional comparison, additive, multiplicative, unary,
 * primary. It rejects leftover tokens, and every syntax error is an IllegalArgumentException that
 * quotes the rule text. At evaluation, each v() or cube() read goes through the shared Context,
 * which overlays the given members on the target's and records whether any cell was read and
 * whether data was found. ShrekCube.calc uses that record to decide which targets to write. cube()
 * resolves its cube through the ShrekServer singleton, and a cube that does not exist there reads
 * as an empty cell.
 */
package kd.epm.eb.shrek.standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OLAP server's rule language: the short form that the rule expressions write
 * (toShrekString), parsed by a small recursive-descent parser into a tree evaluated per target cell.
 * v('Dim@M,..') reads the cell at the target's members with the given ones replaced;
 * cube('CUBE',..,'Dim@M,..'[,'hashjoin']) the same in another cube; numbers, 'text', null, true, false;
 * + - * / %; div(a , b , otherwise); round(x, n); comparisons (= == != <> > >= < <=);
 * logic (&& and || or ! not); ( c ? a : b ). In + and - an empty cell counts as 0 (both empty: empty);
 * any other operation on an empty cell is empty; division by zero or empty gives the otherwise value.
 */
final class ShrekFormula {

    private interface Node {
        Object eval(Context context);
    }

    /** The target cell being calculated, and whether the evaluation read cells and found data. */
    static final class Context {
        private final ShrekCube cube;
        private final Map<String, String> target;
        private boolean readCells;
        private boolean readData;

        Context(ShrekCube cube, Map<String, String> target) {
            this.cube = cube;
            this.target = target;
        }

        /** True when the evaluation found data, or read no cell at all (a constant). */
        boolean hasReadData() {
            return readData || !readCells;
        }

        private Object read(ShrekCube from, Object members) {
            readCells = true;
            if (from == null) {
                return null;
            }
            Map<String, String> at = new HashMap<>(target);
            at.putAll(parseMembers(str(members)));
            Object value = from.get(at);
            if (value != null) {
                readData = true;
            }
            return value instanceof Number ? num(value) : value;
        }
    }

    private static final List<String> TWO_CHAR_OPS = Arrays.asList("==", "!=", "<>", ">=", "<=", "&&", "||");

    private final String text;
    private final List<String> tokens;
    private int pos;
    private final Node root;

    private ShrekFormula(String text) {
        this.text = text;
        this.tokens = tokenize(text);
        this.root = ternary();
        if (pos < tokens.size()) {
            throw error("unexpected '" + tokens.get(pos) + "'");
        }
    }

    static ShrekFormula parse(String text) {
        return new ShrekFormula(text);
    }

    Object eval(Context context) {
        return root.eval(context);
    }

    /** "Dim@M,Dim2@M2" to dimension -> member. */
    static Map<String, String> parseMembers(String text) {
        Map<String, String> members = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            int at = part.indexOf('@');
            if (part.trim().isEmpty()) {
                continue;
            }
            if (at <= 0) {
                throw new IllegalArgumentException("not a member 'Dim@Member': " + part);
            }
            members.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
        }
        return members;
    }

    private Node ternary() {
        Node condition = or();
        if (!accept("?")) {
            return condition;
        }
        Node yes = ternary();
        expect(":");
        Node no = ternary();
        return c -> truth(condition.eval(c)) ? yes.eval(c) : no.eval(c);
    }

    private Node or() {
        Node node = and();
        while (accept("||") || accept("or")) {
            Node left = node;
            Node right = and();
            node = c -> truth(left.eval(c)) || truth(right.eval(c));
        }
        return node;
    }

    private Node and() {
        Node node = not();
        while (accept("&&") || accept("and")) {
            Node left = node;
            Node right = not();
            node = c -> truth(left.eval(c)) && truth(right.eval(c));
        }
        return node;
    }

    private Node not() {
        if (accept("!") || accept("not")) {
            Node operand = not();
            return c -> !truth(operand.eval(c));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        for (String op : new String[]{"==", "=", "!=", "<>", ">=", "<=", ">", "<"}) {
            if (accept(op)) {
                Node right = additive();
                return c -> compare(op, left.eval(c), right.eval(c));
            }
        }
        return left;
    }

    private Node additive() {
        Node node = multiplicative();
        for (String op = peekOf("+", "-"); op != null; op = peekOf("+", "-")) {
            pos++;
            Node left = node;
            Node right = multiplicative();
            char o = op.charAt(0);
            node = c -> arith(o, left.eval(c), right.eval(c));
        }
        return node;
    }

    private Node multiplicative() {
        Node node = unary();
        for (String op = peekOf("*", "/", "%"); op != null; op = peekOf("*", "/", "%")) {
            pos++;
            Node left = node;
            Node right = unary();
            char o = op.charAt(0);
            node = c -> arith(o, left.eval(c), right.eval(c));
        }
        return node;
    }

    private Node unary() {
        if (accept("-")) {
            Node operand = unary();
            return c -> {
                Object v = operand.eval(c);
                return v == null ? null : num(v).negate();
            };
        }
        accept("+");
        return primary();
    }

    private Node primary() {
        if (pos >= tokens.size()) {
            throw error("unexpected end");
        }
        String token = tokens.get(pos++);
        if (token.equals("(")) {
            Node inner = ternary();
            expect(")");
            return inner;
        }
        if (token.startsWith("'")) {
            String value = token.substring(1);
            return c -> value;
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
            BigDecimal value = new BigDecimal(token);
            return c -> value;
        }
        if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
            throw error("unexpected '" + token + "'");
        }
        if (!accept("(")) {
            switch (token.toLowerCase()) {
                case "null":
                    return c -> null;
                case "true":
                    return c -> Boolean.TRUE;
                case "false":
                    return c -> Boolean.FALSE;
                default:
                    throw error("unknown word '" + token + "'");
            }
        }
        List<Node> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(ternary());
            } while (accept(","));
            expect(")");
        }
        return function(token.toLowerCase(), args);
    }

    private Node function(String name, List<Node> args) {
        switch (name) {
            case "v":
                arity(name, args, 1, 1);
                return c -> c.read(c.cube, args.get(0).eval(c));
            case "cube":
                arity(name, args, 2, 5);
                return c -> {
                    List<String> values = new ArrayList<>();
                    args.forEach(arg -> values.add(str(arg.eval(c))));
                    if (values.size() > 2 && "hashjoin".equalsIgnoreCase(values.get(values.size() - 1))) {
                        values.remove(values.size() - 1);
                    }
                    return c.read(ShrekServer.get().getCube(values.get(0)), values.get(values.size() - 1));
                };
            case "div":
                arity(name, args, 2, 3);
                return c -> divide(args.get(0).eval(c), args.get(1).eval(c), args.size() > 2 ? args.get(2).eval(c) : null);
            case "round":
                arity(name, args, 2, 2);
                return c -> {
                    Object v = args.get(0).eval(c);
                    return v == null ? null : num(v).setScale(num(args.get(1).eval(c)).intValue(), RoundingMode.HALF_UP);
                };
            default:
                throw error("unknown function '" + name + "'");
        }
    }

    private void arity(String name, List<Node> args, int min, int max) {
        if (args.size() < min || args.size() > max) {
            throw error(name + "() takes " + min + (min == max ? "" : ".." + max) + " arguments");
        }
    }

    private static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return str(a) + str(b);
        }
        if (op == '+' || op == '-') {
            if (a == null && b == null) {
                return null;
            }
            BigDecimal x = a == null ? BigDecimal.ZERO : num(a);
            BigDecimal y = b == null ? BigDecimal.ZERO : num(b);
            return op == '+' ? x.add(y) : x.subtract(y);
        }
        if (a == null || b == null) {
            return null;
        }
        if (op == '*') {
            return num(a).multiply(num(b));
        }
        if (op == '/') {
            return divide(a, b, null);
        }
        return num(b).signum() == 0 ? null : num(a).remainder(num(b));
    }

    private static Object divide(Object a, Object b, Object otherwise) {
        if (a == null) {
            return null;
        }
        if (b == null || num(b).signum() == 0) {
            return otherwise;
        }
        return num(a).divide(num(b), MathContext.DECIMAL64);
    }

    private static boolean compare(String op, Object a, Object b) {
        int c;
        if (numeric(a) && numeric(b)) {
            c = (a == null ? BigDecimal.ZERO : num(a)).compareTo(b == null ? BigDecimal.ZERO : num(b));
        } else {
            c = str(a).compareTo(str(b));
        }
        switch (op) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case "!=":
            case "<>":
                return c != 0;
            default:
                return c == 0;
        }
    }

    private static boolean numeric(Object v) {
        if (v == null || v instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(v.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + v);
        }
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString();
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number || numeric(v) && v != null) {
            return num(v).signum() != 0;
        }
        return v != null && !str(v).isEmpty() && !"false".equalsIgnoreCase(str(v));
    }

    private String peekOf(String... ops) {
        if (pos < tokens.size()) {
            for (String op : ops) {
                if (tokens.get(pos).equals(op)) {
                    return op;
                }
            }
        }
        return null;
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error("'" + token + "' expected");
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " in rule: " + text);
    }

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                for (i++; ; i++) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("unclosed text in rule: " + s);
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    sb.append(s.charAt(i));
                }
                i++;
                tokens.add(sb.toString());
                continue;
            }
            if (Character.isDigit(c) || c == '.') {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'
                        || (s.charAt(i) == 'E' || s.charAt(i) == 'e') && i + 1 < s.length() && "+-0123456789".indexOf(s.charAt(i + 1)) >= 0
                        || (s.charAt(i) == '+' || s.charAt(i) == '-') && (s.charAt(i - 1) == 'E' || s.charAt(i - 1) == 'e'))) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
            } else if (i + 1 < s.length() && TWO_CHAR_OPS.contains(s.substring(i, i + 2))) {
                i += 2;
            } else if ("+-*/%=<>!?:,()".indexOf(c) >= 0) {
                i++;
            } else {
                throw new IllegalArgumentException("unexpected '" + c + "' in rule: " + s);
            }
            tokens.add(s.substring(start, i));
        }
        return tokens;
    }
}
