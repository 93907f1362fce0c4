package abbi.io.abbisdk;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates an expression as AbbiExpressionParser leaves it: numbers, true/false, 'quoted'
 * strings, NOT(..), == != < > <= >=, && and ||. EvalEx does the work; it knows no strings, so each
 * distinct string literal becomes a variable holding its rank in sorted order, which keeps string
 * comparisons as JavaScript makes them. True is 1 and false 0.
 */
public class JsExpression {
    private static final Pattern STRING = Pattern.compile("'([^']*)'");
    private final String expression;

    public JsExpression(String expression) {
        this.expression = expression;
    }

    public BigDecimal evaluate() {
        TreeSet<String> strings = new TreeSet<>();
        Matcher m = STRING.matcher(expression);
        while (m.find()) strings.add(m.group(1));
        StringBuffer withVariables = new StringBuffer();
        m.reset();
        while (m.find()) m.appendReplacement(withVariables, "str" + strings.headSet(m.group(1)).size());
        m.appendTail(withVariables);
        Expression e = new Expression(withVariables.toString(), MathContext.DECIMAL128);
        for (int i = 0; i < strings.size(); i++) e.setVariable("str" + i, new BigDecimal(i));
        return e.eval();
    }
}
