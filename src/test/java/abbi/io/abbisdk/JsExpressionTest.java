/*
 * Unit tests of JsExpression on filter text already rewritten, covering number and string
 * comparison and NOT, && and ||.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Filter expressions as AbbiExpressionParser leaves them; >= 1 means true, as in ExpressionEvaluator. */
public class JsExpressionTest {
    private static boolean holds(String expression) {
        // intValue truncates, so a result of 0.9 would count as false.
        return new JsExpression(expression).evaluate().intValue() >= 1;
    }

    @Test
    public void comparesNumbers() {
        assertTrue(holds("12.5 >= 12.5 && 3 != 4 && 2 < 10"));
        assertFalse(holds("6000 > 86400000"));
        // Thirteen-digit values, beyond int range, must still compare correctly.
        assertTrue(holds("1700000000123 > 1700000000000"));
    }

    @Test
    public void comparesQuotedStrings() {
        assertTrue(holds("'wifi' == 'wifi' && 'wifi' != 'cell'"));
        assertFalse(holds("'blue' == 'red'"));
        // Quoted strings compare in lexical order.
        assertTrue(holds("'apple' < 'banana' && 'b' > 'a'"));
    }

    @Test
    public void combinesNotAndOr() {
        assertFalse(holds("NOT(true)"));
        assertTrue(holds("NOT(false) && true"));
        assertTrue(holds("NOT('NA' == 'NA') || 5 <= 5"));
        assertFalse(holds("true && NOT(1 == 1)"));
    }
}
