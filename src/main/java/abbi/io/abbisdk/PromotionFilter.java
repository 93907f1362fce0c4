/*
 * Holds an application config as the source of promotion data and runs each promotion's filter
 * expression against it. setPromotionContext keeps the config in memory and writes its text to
 * preferences, and lookups restore it from there when the in-memory copy is null. The parsed
 * expression is evaluated either inline, returning a boolean, or through ExpressionEvaluator with
 * a callback.
 */
package abbi.io.abbisdk;

import android.util.Log;

import org.json.JSONObject;

public class PromotionFilter {

    private AppConfig promotionContext;
    private boolean loaded = false;
    /**
     * Lazily created single instance; getInstance is synchronized, so only one is ever built.
     */
    private static volatile PromotionFilter instance = null;

    private PromotionFilter() {
    }

    public static synchronized PromotionFilter getInstance() {
        if (instance == null) {
            instance = new PromotionFilter();
        }
        return instance;
    }

    public synchronized PromotionFilter setPromotionContext(AppConfig appConfig) {
        this.promotionContext = appConfig;
        // The persisted text lets getPromotionContext rebuild the config after the in-memory copy
        // is lost.
        PreferenceStore.getInstance().putPrefValue(PreferenceStore.sdkPrefsName, "abbi.io.local_notifications.ctx", appConfig.toString());
        return this;
    }

    private JSONObject getPromotionContext(String promotionId) {
        JSONObject promotionJson;
        try {
            // Restores from preferences only when no config is held; once rebuilt, it is reused.
            if (this.promotionContext == null) {
                String token = (String) PreferenceStore.getInstance().getPrefValue(PreferenceStore.sdkPrefsName, "abbi.io.local_notifications.ctx");
                JSONObject ac = new JSONObject(token);
                this.promotionContext = new AppConfig(ac);
            }

            promotionJson = this.promotionContext.getPromotion(promotionId);
        } catch (Exception e) {
            SdkLogger.logError("getPromotionContextJsonObject() error: %s", e.getMessage());
            // On any failure an empty object is returned, so callers see no filter.
            promotionJson = new JSONObject();
        }
        return promotionJson;
    }

    public synchronized boolean evaluateFilterSync(String promotionId) throws Exception {
        boolean allowShowPromotion = false;
        try {
            SdkLogger.logWithPriority(String.format("Eval promotion expression: %s", promotionId), getClass().getName(), Log.VERBOSE);
            JSONObject promotionJson = getPromotionContext(promotionId);
            JSONObject jFilter = promotionJson.optJSONObject("filter");
            // A filter without an expression leaves the result false. A missing filter does too,
            // since the lookup then throws inside the try.
            String jExp = jFilter.optString("expression", null);

            if (jExp != null) {
                String expr = AbbiExpressionParser.parseExpression(jExp, this.promotionContext.getSessionCnt(), this.promotionContext);
                // Boolean.valueOf is true only for the text "true", ignoring case; any other
                // result, including null, gives false.
                allowShowPromotion = Boolean.valueOf(ExpressionEvaluator.evaluate(expr));
            }
        } catch (Exception e) {
            SdkLogger.logError("evalPromotionFilter() error: %s", e.getMessage());
        }
        return allowShowPromotion;
    }

    /**
     * Checks only that the expression parses to non-empty text, without evaluating it and with no
     * session count. A parse exception makes it return true.
     */
    public boolean evaluateFilter(String filterExp) {
        boolean allowShowPromotion;
        try {
            String expr = AbbiExpressionParser.parseExpression(filterExp, null, this.promotionContext);
            allowShowPromotion = expr != null && !expr.isEmpty();
        } catch (Exception e) {
            allowShowPromotion = true;
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("ERR Failed to evalFilter : " + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
        }
        return allowShowPromotion;
    }

    /**
     * Unlike evaluateFilterSync, lookup and parse errors here propagate to the caller, and the
     * result reaches the callback rather than the return value.
     */
    public synchronized void evaluateFilterAsync(String promotionId, final FilterCallback callback) throws Exception {
        SdkLogger.logWithPriority(String.format("Eval promotion expression: %s", promotionId), AbbiExpressionParser.class.getName(), Log.INFO);
        JSONObject promotionJson = getPromotionContext(promotionId);
        JSONObject jFilter = (JSONObject) promotionJson.opt("filter");
        String jExp = (String) jFilter.opt("expression");

        final String expression = AbbiExpressionParser.parseExpression(jExp, promotionContext.getSessionCnt(), promotionContext);
        final String msg = String.format("Eval promotion expression: %s, parsed expression: %s", expression, expression);
        ExpressionEvaluator.evaluateAsync(expression, new ExpressionEvaluator.EvalCallback() {
            @Override
            public void onResult(String res) {
                Log.d("", "");
                SdkLogger.logWithPriority("evalPromotionFilter--> " + expression + " : res = " + res, AbbiExpressionParser.class.getName(), Log.INFO);

                // The evaluator's text result becomes the callback's boolean by the same
                // Boolean.valueOf rule.
                callback.onResult(Boolean.valueOf(res));
            }
        });
        SdkLogger.logWithPriority(msg, AbbiExpressionParser.class.getName(), Log.INFO);
    }
}
