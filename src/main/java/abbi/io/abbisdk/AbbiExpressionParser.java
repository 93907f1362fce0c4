/*
 * Turns a rule expression into text in which each recognised function call has been replaced by
 * its current value. parseExpression runs fixed substitution passes in order, each rewriting the
 * string left by the previous one. APP variables go through resolveVariable and ABBI session
 * values through resolveAbbiFunction. Visited and current view checks go through
 * evaluateViewExpression, and six ELEMENT_* checks go through parseElement. Resolvers strip a
 * call's name and brackets with extractArgument, and most keep any text after the closing bracket
 * with appendRemainder. Element checks read and update the maps of the shared AnalyticsTracker
 * instance, so their answers depend on earlier evaluations.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AbbiExpressionParser {
    /**
     * Returns, as text, the milliseconds since the session end stored under the package's
     * user.last_session_end_ts key. getStoredValue yields "" for a missing or non-numeric value,
     * which gives "0". Any exception while parsing or subtracting also leaves "0". Example: stored
     * "4000" and current time 10000 give "6000".
     */
    private static String getTimeSinceLastSession() {

        String ret = "0";
        try {
            Long currTime = System.currentTimeMillis();

            String lastSessionTsStr = getStoredValue(PreferenceStore.appPackage + ".user.last_session_end_ts");
            if (!lastSessionTsStr.isEmpty()) {
                Long lastSessionTimeStamp = Long.parseLong(lastSessionTsStr);

                ret = Long.toString(currTime - lastSessionTimeStamp);
            } else
                ret = "0";

        } catch (Exception ex) {

        }

        return ret;
    }

    /**
     * Resolves one matched APP(...) call: for "APP(score)" the argument "score" goes to
     * resolveVariable, whose raw or quoted text then replaces the call.
     */
    private static String getAppVariable(String argument) {

        String varName =extractArgument("APP", argument);
        String res = resolveVariable(varName);

        return res;
    }

    /**
     * Cuts out the text between the bracket that must directly follow keyword and the last ')' in
     * stringToParse. Example: ("ABBI", "ABBI(network)") starts at index 5 and stops before index
     * 12, giving "network". With no ')' at all, lastIndexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String extractArgument(String keyword, String stringToParse) {
        // The key word should be followed by round brackets including some stuff between them
        return stringToParse.substring(keyword.length()+1, stringToParse.lastIndexOf(')'));
    }

    /**
     * Returns originalExpr with every recognised call replaced. sessionCNT is the text used for
     * ABBI(sessions_cnt), and appConfig is pointed at each element in turn by parseElement.
     * Example: "ABBI(sessions_cnt) > 3" with sessionCNT "5" becomes "5 > 3". A JSONException that
     * parseElement does not catch is passed on to the caller.
     */
    public static String parseExpression(String originalExpr, String sessionCNT, AppConfig appConfig) throws JSONException {
        String app_ExpRes = originalExpr;
        // The APP argument may hold no whitespace and the match is greedy, so it runs to the last
        // ')' before the next space; "APP(level) > 2" yields the match "APP(level)".
        if (originalExpr.contains("APP")) {
            Pattern pattern = Pattern.compile("APP\\(([^\\s]+)\\)");
            Matcher m = pattern.matcher(originalExpr);

            // Matching runs on the original text while replaceFirst rewrites the working copy.
            // Resolved values are quoted, so a '$' or '\' inside them is kept as it is.
            while (m.find()) {
                String matchStr = m.group();
                String parsedVaribale = getAppVariable(matchStr);
                // replaceFirst hits the leftmost call still left in the working copy, which is the
                // same call the matcher just found, as long as the resolved values hold no further
                // APP(...) call.
                app_ExpRes = app_ExpRes.replaceFirst("APP\\(([^\\s]+)\\)", Matcher.quoteReplacement(parsedVaribale));
            }
        }

        String abbi_ExpRes = app_ExpRes;
        if (originalExpr.contains("ABBI")) {
            // The lazy (.*?) stops at the first ')', so each ABBI call is matched on its own. An
            // unknown name resolves to "", and the call then vanishes from the expression.
            Pattern pattern = Pattern.compile("ABBI\\((.*?)\\)");
            Matcher m = pattern.matcher(originalExpr);

            while (m.find()) {
                String matchStr = m.group();
                abbi_ExpRes = abbi_ExpRes.replaceFirst("ABBI\\((.*?)\\)", Matcher.quoteReplacement(resolveAbbiFunction(matchStr,sessionCNT)));
            }
        }

        String visitedView_Exp_res = abbi_ExpRes;
        // Negated view checks are resolved first and wrapped in NOT(...). Otherwise the plain
        // pattern would match inside "!VISITED_VIEW(" and leave the '!' in front of a bare true or
        // false. Example: "!VISITED_VIEW(Home)" with Home visited becomes "NOT(true)".
        if (originalExpr.contains("!VISITED_VIEW")) {
            Pattern pattern = Pattern.compile("!VISITED_VIEW\\((.*?)\\)");
            Matcher m = pattern.matcher(originalExpr);

            while (m.find()) {
                String matchStr = m.group();

                visitedView_Exp_res = visitedView_Exp_res.replaceFirst("!VISITED_VIEW\\((.*?)\\)",
                        "NOT("+evaluateViewExpression("!VISITED_VIEW",matchStr,true)+")");
            }
        }

        // This test reads originalExpr, so it also passes when only negated calls were present.
        // The matcher then runs on the rewritten text, where those calls are already gone and
        // nothing is found.
        if (originalExpr.contains("VISITED_VIEW")) {
            Pattern pattern = Pattern.compile("VISITED_VIEW\\((.*?)\\)");
            Matcher m = pattern.matcher(visitedView_Exp_res);

            while (m.find()) {
                String matchStr = m.group();

                visitedView_Exp_res = visitedView_Exp_res.replaceFirst("VISITED_VIEW\\((.*?)\\)",
                        evaluateViewExpression("VISITED_VIEW",matchStr,true));
            }
        }

       String view_Exp_res = visitedView_Exp_res;
        // The VIEW passes come after both VISITED_VIEW passes because "VIEW(" also occurs inside
        // "VISITED_VIEW(". From here on, matching runs on the trimmed working copy, which shifts
        // positions but not the order of matches.
        if (view_Exp_res.contains("!VIEW")) {
            Pattern pattern = Pattern.compile("!VIEW\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();

                view_Exp_res = view_Exp_res.replaceFirst("!VIEW\\((.*?)\\)","NOT("+
                        evaluateViewExpression("!VIEW",matchStr,false)+")");
            }
        }

        // Any remaining VIEW(name) call asks isInView about the current view; for example
        // "VIEW(Cart)" becomes "true" while that view is current.
        if (view_Exp_res.contains("VIEW")) {
            Pattern pattern = Pattern.compile("VIEW\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();

                view_Exp_res = view_Exp_res.replaceFirst("VIEW\\((.*?)\\)",
                        evaluateViewExpression("VIEW",matchStr,false));
            }
        }

        // Each of the six element passes calls parseElement, whose answer is "true" or "false"
        // followed by any text after the call's last ')'. Earlier passes can change the
        // AnalyticsTracker maps that later passes read.
        if (view_Exp_res.contains("ELEMENT_CURRENTLY_SHOWN")) {
            Pattern pattern = Pattern.compile("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();
                view_Exp_res = view_Exp_res.replaceFirst("ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)", parseElement("ELEMENT_CURRENTLY_SHOWN", matchStr, appConfig));
            }
        }

        if (view_Exp_res.contains("ELEMENT_CURRENTLY_NOT_SHOWN")) {
            Pattern pattern = Pattern.compile("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();
                view_Exp_res = view_Exp_res.replaceFirst("ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)", parseElement("ELEMENT_CURRENTLY_NOT_SHOWN", matchStr, appConfig));
            }
        }


        // The interaction passes skip the on-screen lookup in parseElement and decide from the
        // disabled-element list instead.
        if (view_Exp_res.contains("ELEMENT_WAS_INTERACTED")) {
            Pattern pattern = Pattern.compile("ELEMENT_WAS_INTERACTED\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();
                view_Exp_res = view_Exp_res.replaceFirst("ELEMENT_WAS_INTERACTED\\((.*?)\\)", parseElement("ELEMENT_WAS_INTERACTED", matchStr, appConfig));
            }
        }

        if (view_Exp_res.contains("ELEMENT_WAS_NOT_INTERACTED")) {
            Pattern pattern = Pattern.compile("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();
                view_Exp_res = view_Exp_res.replaceFirst("ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)", parseElement("ELEMENT_WAS_NOT_INTERACTED", matchStr, appConfig));
            }
        }

        // "ELEMENT_WAS_SHOWN(" does not occur inside "ELEMENT_WAS_NOT_SHOWN(", so running this
        // pass first leaves the negated calls for the next pass.
        if (view_Exp_res.contains("ELEMENT_WAS_SHOWN")) {
            Pattern pattern = Pattern.compile("ELEMENT_WAS_SHOWN\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();
                view_Exp_res = view_Exp_res.replaceFirst("ELEMENT_WAS_SHOWN\\((.*?)\\)", parseElement("ELEMENT_WAS_SHOWN", matchStr, appConfig));
            }
        }

        if (view_Exp_res.contains("ELEMENT_WAS_NOT_SHOWN")) {
            Pattern pattern = Pattern.compile("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)");
            Matcher m = pattern.matcher(view_Exp_res.trim());

            while (m.find()) {
                String matchStr = m.group();
                view_Exp_res = view_Exp_res.replaceFirst("ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)", parseElement("ELEMENT_WAS_NOT_SHOWN", matchStr, appConfig));
            }
        }
        SdkLogger.logDebug("parsing expression completed. exp: %s, sessionCNT: %s, res: %s",originalExpr,sessionCNT,view_Exp_res);
        return view_Exp_res;
    }

    /**
     * Resolves a VIEW-style call to "true" or "false". checkPastViews selects views visited
     * earlier (wasInView) instead of the current view (isInView).
     */
    private static String evaluateViewExpression(String equation, String expression,boolean checkPastViews) {
        // For "!VIEW(Main)" the keyword "!VIEW" has length 5, so the argument starts at index 6
        // and is "Main".
        String keyword = extractArgument(equation,expression);
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();

        analyticsTracker.setGeneralCurrentViewPath(true);

        boolean isInView = checkPastViews ? analyticsTracker.wasInView(keyword) : analyticsTracker.isInView(keyword);

        return appendRemainder(String.valueOf(isInView), expression);
    }

    /**
     * Returns the stored preference only when it is a String that SdkUtils accepts as numeric.
     * Null, non-String values and any other text all come back as "", which callers treat as
     * absent.
     */
    private static String getStoredValue(String key) {
        Object res = PreferenceStore.getInstance().getValue(key);

        if (res == null || !(res instanceof String) || !SdkUtils.isNumericString("" + res))
            return "";

        return res.toString();
    }

    /**
     * Joins a resolved value with whatever follows the last ')' of the matched call. Example:
     * ("true", "VIEW(Main)") gives "true", while ("5", "ABBI(x) + 1") gives "5 + 1".
     */
    private static String appendRemainder(String expRes, String expression) {
        return expRes + expression.substring(expression.lastIndexOf(')') + 1);
    }

    /**
     * Answers one ELEMENT_* call with "true" or "false". The argument is an element id that
     * appConfig turns into a JSON definition. That definition's JSON text is the key in
     * AnalyticsTracker's maps, so ids with identical definitions share entries. Without a current
     * activity, every action answers false.
     */
    private static String parseElement(String elementAction, String argument, AppConfig appConfig) throws JSONException {
        String elementID = extractArgument(elementAction, argument);
        appConfig.setElementKey(elementID);
        JSONObject element = appConfig.getElement();
        String elementKey = String.valueOf(element);

        Activity currentActivity = SessionTracker.getInstance().getCurrentActivity();

        String activityDST = appConfig.getActivity();
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();

        if (currentActivity == null) {
            SdkLogger.logInfo("parseElement() no activity found.");
            return appendRemainder(String.valueOf(false), argument);
        }

        MappedViewsContainer jsonView;
        ViewFinder viewFinder = null;

        // Only the shown and not-shown actions look the element up on screen. For them viewFinder
        // is built here, and the switch below relies on it being set. A JSON error while mapping
        // the definition answers false.
        if (!"ELEMENT_WAS_INTERACTED".equals(elementAction) && !"ELEMENT_WAS_NOT_INTERACTED".equals(elementAction)) {
            try {
                SdkLogger.logDebug("JsonToView:: json value: %s", element.toString());
                jsonView = new MappedViewsContainer(element);
                viewFinder = new ViewFinder(currentActivity, jsonView);

            } catch (JSONException e) {
                e.printStackTrace();
                return appendRemainder(String.valueOf(false), argument);
            }

            // States 1 and 2 set the element's interaction entry to false, then back to true if
            // the element map already holds true for it. Any other state puts true in the element
            // map. Example: element map true from an earlier check and state 2 now gives an
            // interaction entry of true, which ELEMENT_WAS_SHOWN answers with true.
            if (viewFinder.getViewState() == 2 || viewFinder.getViewState() == 1) {
                analyticsTracker.getInteractionMap().put(elementKey, false);

                // Keep the element marked as shown if it was already seen.
                if (analyticsTracker.getElementMap().containsKey(elementKey)) {
                    boolean result = analyticsTracker.getElementMap().get(elementKey);

                    if (result) {
                        analyticsTracker.getInteractionMap().put(elementKey, true);
                    }
                }
            } else {
                analyticsTracker.getElementMap().put(elementKey, true);
            }
        }

        switch (elementAction) {
            case "ELEMENT_CURRENTLY_SHOWN":
                // True only when no target activity is configured, or the current activity's
                // canonical class name equals it, and the view state is 0. A true answer also
                // records the element as seen.
                if ((TextUtils.isEmpty(activityDST)) ||
                        activityDST != null && currentActivity.getClass().getCanonicalName().equals(activityDST)) {
                    if (viewFinder.getViewState() == 0) {
                        analyticsTracker.getElementMap().put(elementKey, true);
                        return appendRemainder(String.valueOf(true), argument);
                    }
                } else {
                    SdkLogger.logInfo("parseElement() not in the correct activity.");
                }
                break;

            case "ELEMENT_CURRENTLY_NOT_SHOWN":
                if (viewFinder.getViewState() == 2 || viewFinder.getViewState() == 1) {
                    return appendRemainder(String.valueOf(true), argument);
                }
                break;

            case "ELEMENT_WAS_INTERACTED":
                // The entry for the stripped id is either "false" or a millisecond timestamp. The
                // check is true once more than 300 ms have passed since that timestamp. Example:
                // stored 1000 gives false at 1300 and true at 1301. An id not yet listed is
                // registered with disableElement and answers false this time.
                String interactionID = analyticsTracker.stripInteractable(elementKey);

                if (analyticsTracker.getDisabledElements().containsKey(interactionID)) {

                    String tmp = analyticsTracker.getDisabledElements().get(interactionID);

                    if (!tmp.equals("false")) {
                        long ts = Long.parseLong(tmp);

                        if (System.currentTimeMillis() > ts + 300) {
                            SdkLogger.logDebug("Element Interaction show promotion :  %s", interactionID);
                            return appendRemainder(String.valueOf(true), argument);
                        }
                    }

                } else {

                    analyticsTracker.disableElement(interactionID);
                }

                break;

            // True only while the stored entry is exactly "false". A timestamp entry, or a first
            // sighting (which registers the id), answers false.
            case "ELEMENT_WAS_NOT_INTERACTED":

                String interactionID2 = analyticsTracker.stripInteractable(elementKey);

                if (analyticsTracker.getDisabledElements().containsKey(interactionID2)) {

                    String tmp = analyticsTracker.getDisabledElements().get(interactionID2);
                    if (tmp.equals("false")) {
                        return appendRemainder(String.valueOf(true), argument);
                    }

                } else {

                    analyticsTracker.disableElement(interactionID2);
                }

                break;

            case "ELEMENT_WAS_NOT_SHOWN":

                // No entry yet means the element has been on screen at every check.
                Boolean isInFocus = analyticsTracker.getInteractionMap().get(elementKey);
                if (Boolean.FALSE.equals(isInFocus)) {
                    SdkLogger.logDebug("Element ELEMENT_WAS_NOT_SHOWN show promotion :  %s", elementKey);
                    return appendRemainder(String.valueOf(true), argument);
                }
                break;

            case "ELEMENT_WAS_SHOWN":

                // True only for an interaction entry of true; missing and false entries both
                // answer false.
                Boolean isInFocus2 = analyticsTracker.getInteractionMap().get(elementKey);

                if (Boolean.TRUE.equals(isInFocus2)) {
                    return appendRemainder(String.valueOf(true), argument);
                }
                break;

            default:
                break;
        }

        // Every branch that breaks, including an unknown action, ends here with false.
        return appendRemainder(String.valueOf(false), argument);
    }

    /**
     * Reads a value from PreferenceStore and formats it for the expression. Null or empty values
     * give "". Non-String objects, the texts "true" and "false", and numeric text are used as they
     * are. Any other text is wrapped in single quotes. Example: "blue" becomes "'blue'" while 42
     * becomes "42". Failures are logged and give "".
     */
    private static String resolveVariable(String varName) {
        String result;

        try {
            result = "";

            String key;
            // getSharedPreferences("file", "key") is looked up as file.key
            if (varName.startsWith("getSharedPreferences")) {

                // For getSharedPreferences("prefs", "level"), the file part is taken between '('
                // and the first comma and the key between that comma and the first ')'. Each part
                // is then cut to the text inside its outer double quotes, giving prefs and level.
                // Without a comma the substring throws, and the outer catch returns "".
                int index_Of_1stComma = varName.indexOf(',');
                String spFileName = varName.substring(varName.indexOf('(') + 1, index_Of_1stComma);

                spFileName = spFileName.substring(spFileName.indexOf('\"') + 1, spFileName.lastIndexOf('\"'));

                String varKey = varName.substring(index_Of_1stComma, varName.indexOf(')'));

                varKey = varKey.substring(varKey.indexOf('\"') + 1, varKey.lastIndexOf('\"'));

                key = spFileName + "." + varKey;
            } else {
                key = varName;
            }


            try {

                Object varValue = PreferenceStore.getInstance().getValue(key);

                if (varValue != null && !"".equals("" + varValue)) {

                    if (!(varValue instanceof String) || "true".equals(varValue) || "false".equals(varValue) || SdkUtils.isNumericString("" + varValue)) {

                        result = varValue.toString();

                    } else {

                        result = "'" + varValue + "'";
                    }

                }
            } catch (Exception ex) {
                // Lookup and formatting errors are logged here and leave result as "". The INFO
                // log below still runs.
                SdkLogger.logWithPriority("Failed to parseSharedPreferences ABBI Expression : " + ex.getMessage(), AbbiExpressionParser.class.getName(), Log.ERROR);
            }




        } catch (Exception ex) {

            SdkLogger.logWithPriority("Failed to parse ABBI Expression : "+ varName +" , ERR " + ex.getLocalizedMessage(), AbbiExpressionParser.class.getName(), Log.ERROR);
            return "";
        }

        SdkLogger.logWithPriority("ABBI Expression ["+ varName +"]," + " output : ["+ result +"]", AbbiExpressionParser.class.getName(), Log.INFO);

        return result;
    }

    /**
     * Maps an ABBI(name) call to session data. network gives the lowercased network name in single
     * quotes and sessions_cnt gives the caller's count. session_duration gives the session length,
     * and user_pdr and place give already-quoted values. app_was_used gives the milliseconds since
     * the last session ended. Example: a network of "WIFI" gives "'wifi'". Unknown names and any
     * exception give "".
     */
    private static String resolveAbbiFunction(String argument, String generalSessionCNT) {
        String result;
        try {

            String varName = extractArgument("ABBI",argument);

            switch (varName) {
                case "network":
                    result ="'" + Session.getInstance().getNetwork().toLowerCase()+"'";

                    break;

                case "sessions_cnt":
                    result = appendRemainder(generalSessionCNT, argument);
                    break;

                case "session_duration":
                    result =String.valueOf(Session.getInstance().getSessionDuration());
                    result = appendRemainder(result, argument);
                    break;

                case "user_pdr":
                    result = appendRemainder(Session.getInstance().getQuotedUserPdr(), argument);
                    break;
                case "place":
                    result = appendRemainder(Session.getInstance().getQuotedScreenName(), argument);
                    break;
                case "app_was_used":
                    result = appendRemainder(getTimeSinceLastSession(),argument);
                    break;

                default:
                    result = "";
                    break;
            }

        } catch (Exception ex) {

            SdkLogger.logWithPriority("Failed to parse ABBI Expression : " + argument + " , ERR " + ex.getLocalizedMessage(), AbbiExpressionParser.class.getName(), Log.ERROR);
            return "";
        }

        return result;
    }
}
