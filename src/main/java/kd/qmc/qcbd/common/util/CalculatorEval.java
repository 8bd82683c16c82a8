/*
 * Evaluates a keypad formula by recursive descent over one shared cursor, pos. expression takes +
 * and -, term takes * and /, and factor takes signs, parentheses, numbers and named functions,
 * calling expression again for any nested part. Each level stops on the first character it does
 * not own, so precedence follows from the call nesting. parse then requires the whole blank-free
 * text to be consumed.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates a formula of the calculator keypad on decimals: numbers, + - * /, parentheses and the
 * functions sqrt(x), sqr(x) (square), cube(x) and reciproc(x) (1/x). Blanks are ignored.
 * A syntax error, an unknown token or an empty function argument throws IllegalArgumentException.
 */
public class CalculatorEval {

    /**
     * Every arithmetic step rounds to DECIMAL64 (16 significant digits, half-even). divide needs
     * this context, because a quotient such as 1/3 has no exact decimal and would throw without
     * one.
     */
    private static final MathContext MC = MathContext.DECIMAL64;

    private final String formula;
    private int pos;

    public CalculatorEval(String formula) {
        // Error positions count characters of this stripped text. A null or blank formula becomes
        // empty and fails in factor as a missing operand.
        this.formula = formula == null ? "" : formula.replaceAll("\\s+", "");
    }

    /**
     * The value of the whole formula, without trailing zeros and in plain notation.
     */
    public BigDecimal parse() {
        pos = 0;
        BigDecimal value = expression();
        // Text that no level accepts stays behind. For example, in "2(3)" term stops at '(' and
        // this check reports it.
        if (pos < formula.length()) {
            throw error("unexpected '" + formula.charAt(pos) + "'");
        }
        value = value.stripTrailingZeros();
        // stripTrailingZeros turns 1200 into 1.2E+3 with scale -2, and setScale(0) brings it back
        // to plain 1200.
        return value.scale() < 0 ? value.setScale(0) : value;
    }

    /**
     * Left-associative: "8-3-2" is (8-3)-2 = 3.
     */
    private BigDecimal expression() {
        BigDecimal value = term();
        while (pos < formula.length()) {
            char op = formula.charAt(pos);
            if (op == '+') {
                pos++;
                value = value.add(term(), MC);
            } else if (op == '-') {
                pos++;
                value = value.subtract(term(), MC);
            } else {
                break;
            }
        }
        return value;
    }

    private BigDecimal term() {
        BigDecimal value = factor();
        while (pos < formula.length()) {
            char op = formula.charAt(pos);
            if (op == '*') {
                pos++;
                value = value.multiply(factor(), MC);
            } else if (op == '/') {
                pos++;
                value = value.divide(factor(), MC);
            } else {
                break;
            }
        }
        return value;
    }

    private BigDecimal factor() {
        if (pos >= formula.length()) {
            throw error("operand missing at the end");
        }
        char c = formula.charAt(pos);
        // A sign applies to one factor only and may repeat: "--2" is 2, and "-2*3" negates 2
        // before multiplying.
        if (c == '+' || c == '-') {
            pos++;
            BigDecimal value = factor();
            return c == '-' ? value.negate() : value;
        }
        if (c == '(') {
            pos++;
            BigDecimal value = expression();
            expect(')');
            return value;
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            // Digits and dots are taken as one run, so "1.2.3" reaches the constructor and is
            // reported as a bad number.
            while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return new BigDecimal(formula.substring(start, pos));
            } catch (NumberFormatException e) {
                throw error("bad number " + formula.substring(start, pos));
            }
        }
        if (Character.isLetter(c)) {
            int start = pos;
            while (pos < formula.length() && Character.isLetter(formula.charAt(pos))) {
                pos++;
            }
            return function(formula.substring(start, pos));
        }
        throw error("unknown token '" + c + "'");
    }

    private BigDecimal function(String name) {
        if (!"sqrt".equals(name) && !"sqr".equals(name) && !"cube".equals(name) && !"reciproc".equals(name)) {
            throw error("unknown token " + name);
        }
        expect('(');
        // An empty call such as "sqr()" gets its own message instead of the generic one that
        // expression would give.
        if (pos < formula.length() && formula.charAt(pos) == ')') {
            throw error(name + "() has no argument");
        }
        BigDecimal x = expression();
        expect(')');
        switch (name) {
            case "sqrt":
                return sqrt(x);
            case "sqr":
                return x.multiply(x, MC);
            case "cube":
                return x.multiply(x, MC).multiply(x, MC);
            default:
                // Only reciproc can reach here, since unknown names were rejected above.
                return BigDecimal.ONE.divide(x, MC);
        }
    }

    /** Newton's iteration to the precision of MC. */
    private BigDecimal sqrt(BigDecimal x) {
        if (x.signum() < 0) {
            throw error("sqrt of a negative number");
        }
        if (x.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal two = BigDecimal.valueOf(2);
        // The double estimate is already near the 16 digits of MC, and ten fixed rounds of root =
        // (root + x/root) / 2 refine it.
        BigDecimal root = new BigDecimal(Math.sqrt(x.doubleValue()), MC);
        for (int i = 0; i < 10; i++) {
            root = root.add(x.divide(root, MC), MC).divide(two, MC);
        }
        return root;
    }

    private void expect(char c) {
        if (pos >= formula.length() || formula.charAt(pos) != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("formula " + formula + ": " + what + " at " + pos);
    }
}
