// Stand-in for the integration host's condition evaluator. It evaluates the expressions that
// templates use: [/Path] property values, 'text' and number literals, true, false, null,
// == != < <= > >=, and/&&, or/||, not/!, and parentheses.
package com.dexels.navajo.parser;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.Property;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Condition {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\[[^\\]]*\\]|'[^']*'|-?\\d+(?:\\.\\d+)?|==|!=|<=|>=|&&|\\|\\||[()!<>]|[A-Za-z]+)\\s*");

    private final List<String> tokens;
    private final Navajo doc;
    private int pos;

    private Condition(List<String> tokens, Navajo doc) {
        this.tokens = tokens;
        this.doc = doc;
    }

    public static boolean evaluate(String expression, Navajo doc, Access access)
            throws TMLExpressionException, SystemException {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int end = 0;
        while (end < expression.length() && m.find(end) && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (end < expression.length()) {
            throw new TMLExpressionException("Cannot parse condition at " + end + ": " + expression);
        }
        Condition c = new Condition(tokens, doc);
        Object result = c.or();
        if (c.pos < tokens.size()) {
            throw new TMLExpressionException("Unexpected " + tokens.get(c.pos) + " in: " + expression);
        }
        return bool(result);
    }

    private boolean accept(String... options) {
        for (String o : options) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(o)) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private Object or() throws TMLExpressionException {
        Object left = and();
        while (accept("or", "||")) {
            Object right = and();
            left = bool(left) | bool(right);
        }
        return left;
    }

    private Object and() throws TMLExpressionException {
        Object left = not();
        while (accept("and", "&&")) {
            Object right = not();
            left = bool(left) & bool(right);
        }
        return left;
    }

    private Object not() throws TMLExpressionException {
        return accept("not", "!") ? !bool(not()) : comparison();
    }

    private Object comparison() throws TMLExpressionException {
        Object left = value();
        for (String op : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
            if (accept(op)) {
                Object right = value();
                if (op.equals("==") || op.equals("!=")) {
                    return op.equals("==") == equal(left, right);
                }
                int c = compare(left, right);
                return switch (op) {
                    case "<" -> c < 0;
                    case "<=" -> c <= 0;
                    case ">" -> c > 0;
                    default -> c >= 0;
                };
            }
        }
        return left;
    }

    private Object value() throws TMLExpressionException {
        if (pos >= tokens.size()) {
            throw new TMLExpressionException("Unexpected end of condition");
        }
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Object inner = or();
            if (!accept(")")) {
                throw new TMLExpressionException("Missing )");
            }
            return inner;
        }
        if (t.startsWith("[")) {
            Property p = doc == null ? null : doc.getProperty(t.substring(1, t.length() - 1));
            return p == null ? null : p.getValue();
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.valueOf(t);
        }
        if (t.equalsIgnoreCase("null")) {
            return null;
        }
        if (Character.isDigit(t.charAt(t.length() - 1))) {
            return Double.valueOf(t);
        }
        throw new TMLExpressionException("Unexpected token: " + t);
    }

    private static boolean bool(Object o) throws TMLExpressionException {
        if (o instanceof Boolean b) {
            return b;
        }
        if (o instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        throw new TMLExpressionException("Not a boolean: " + o);
    }

    private static Double number(Object o) {
        if (o instanceof Double d) {
            return d;
        }
        try {
            return o instanceof String s ? Double.valueOf(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean equal(Object a, Object b) {
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return x.equals(y);
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    private static int compare(Object a, Object b) throws TMLExpressionException {
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a == null || b == null) {
            throw new TMLExpressionException("Cannot compare " + a + " with " + b);
        }
        return a.toString().compareTo(b.toString());
    }
}
