/*
 * Evaluates a condition expression through JsExpression and reduces it to the string "true" or
 * "false", which is either returned or passed to a callback.
 */
package abbi.io.abbisdk;

import android.util.Log;

public class ExpressionEvaluator {

    public interface EvalCallback{
        public void onResult(String res);
    }
    
    /**
     * An empty expression yields "true" and a failed evaluation "false". The numeric result is
     * truncated by toBigInteger and compared with 1, so 2.5 gives "true" and 0.9 gives "false". A
     * null expression fails at isEmpty and ends in the outer catch, which returns the initial
     * "true".
     */
    public synchronized static String evaluate(String expr) {

        String res = "true";
        try {

            if (expr.isEmpty()) {
                SdkLogger.logVerbose("Expression is empty, return true");
                return res;
            }

            try {
                res = new JsExpression(expr).evaluate().toBigInteger().intValue() >= 1 ? "true" : "false";
                SdkLogger.logWithPriority("JS Eval Result : [exp : [" + expr + " , res : " + res + "]", ExpressionEvaluator.class.getName(), Log.INFO);
            } catch (Exception e) {
                SdkLogger.logWithPriority("Failed to evalJS : " + e.getLocalizedMessage(), ExpressionEvaluator.class.getName(), Log.DEBUG);
                res = "false";
            } finally {
                return res;
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithTag("===ERR evalJS " + expr + " , " + e.getLocalizedMessage(), ExpressionEvaluator.class.getName());
        }

        return res;
    }
    
    /**
     * Uses the same result rules as evaluate, but calls the callback on the calling thread before
     * returning; a null expression delivers "true".
     */
    public synchronized static void evaluateAsync(String expr, EvalCallback callback) {

        String res = "true";
        try {

            if (expr.isEmpty()) {
                SdkLogger.logVerbose("Expression is empty, return true");
                callback.onResult(res);
                return;
            }

            try {
                res = new JsExpression(expr).evaluate().toBigInteger().intValue() >= 1 ? "true" : "false";
                SdkLogger.logWithPriority("JS Eval Result : [exp : [" + expr + " , res : " + res + "]", ExpressionEvaluator.class.getName(), Log.INFO);
            } catch (Exception e) {
                SdkLogger.logWithPriority("Failed to evalJS : " + e.getLocalizedMessage(), ExpressionEvaluator.class.getName(), Log.DEBUG);
                res = "false";
            } finally {
                callback.onResult(res);
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithTag("===ERR evalJS " + expr + " , " + e.getLocalizedMessage(), ExpressionEvaluator.class.getName());
            callback.onResult("true");
        }
    }

}
