/*
 * Tracks a user's movement through screens, tabs, list rows and web pages, along with taps,
 * purchases, goals, promotion views and crashes, and posts each one as a JSON event to the stats
 * service. View transitions, interactions and stats events are also posted to a users endpoint
 * once user attributes are attached. One shared instance holds the navigation state: the current
 * and previous view names, a rolling path of visited views with time spent, a rolling path of
 * interactions, and a view counter. The public send methods first update that state (previous
 * takes the old current, and current is rebuilt from the activity, fragment, tab, list position or
 * web URL), then build the payload from Session data plus the formatted paths. Time spent in a
 * view is the difference between two session-duration readings, with the last reading kept in the
 * Session. Three GET helpers fetch promotions and the app's enabled flag and pass the reply to the
 * caller's listener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the two getActivity methods are synchronized; every other method reads and writes the
 * shared fields below without any locking.
 */
public class AnalyticsTracker {

    /**
     * Created eagerly when the class is initialised, so the constructor's Session lookup runs on
     * first use of the class; resetInstance swaps in a fresh object and thereby drops all recorded
     * state.
     */
    private static AnalyticsTracker instance = new AnalyticsTracker();
    private Activity activity;
    /**
     * Starts as the marker "AB_START", which the constructor also puts into visitedViews, so the
     * first native, tab or list transition reports "AB_START" as its from_view.
     */
    private String currentView = "AB_START";
    /**
     * Empty until the first transition assigns it, and getViewsPathKey returns "" for as long as
     * it stays empty.
     */
    private String previousView = "";
    /**
     * Name of the last element passed to sendInteractionEvent; the same name reported again
     * straight after is dropped, but it is accepted again once another name comes in between.
     */
    private String currentInteraction = "";
    /**
     * Incremented on every real view change and on every stats event sent with isNewView false,
     * reset to 0 by a stats event with isNewView true, and sent as views_cnt.
     */
    private int viewCount = 0;

    public final ABHttpClient httpClient = new ABHttpClient();
    /**
     * Exposed only through the typed getters below; nothing in this class reads or writes
     * interactionMap or elementMap itself.
     */
    private final HashMap interactionMap = new HashMap();
    private final HashMap elementMap = new HashMap();
    /**
     * Keys are JSON strings with the isInteractable key removed by stripInteractable; every value
     * stored here is the string "false".
     */
    private final HashMap disabledElements = new HashMap();
    /**
     * Rolling list of ElementInPath entries, one per view change, capped at 20 by addViewToPath;
     * the newest entry's seconds start at 0 and are set later by updatePreviewTime.
     */
    private final ArrayList viewPath = new ArrayList();
    /**
     * Rolling list of interaction entries, capped at 15 by addActionToPath and formatted into
     * action_path.
     */
    private final ArrayList actionPath = new ArrayList();
    /**
     * Distinct view names seen so far; wasInView reads it, and sendStatsEvent with isNewView true
     * clears it, which also removes the "AB_START" seed.
     */
    private final ArrayList visitedViews = new ArrayList();
    /**
     * Assigned only by setCurrentWebView and never cleared here, so once set, sendViewTransition
     * takes the web view branch whenever SessionTracker reports ready.
     */
    private WebView webView;

    /**
     * An entry appears in a formatted path only if its seconds are strictly greater than this
     * value; it is read once, at construction.
     */
    private final int viewTimeoutSeconds;

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    private AnalyticsTracker() {
        // Field initialisers run before this body, so the value added here is "AB_START".
        visitedViews.add(currentView);
        // Read only here, so a changed app definition takes effect only after resetInstance builds
        // a new tracker.
        viewTimeoutSeconds = Session.getInstance().getAppDefinition().getViewPathMinDuration();
    }

    /**
     * Turns a path list into "name:seconds" pairs joined by '|', leaving out entries whose seconds
     * do not exceed viewTimeoutSeconds. With a threshold of 2 and entries (A,5), (B,2), (C,3), B
     * is dropped and the result is "A:5|C:3". An empty or fully filtered list gives "". If an
     * element throws, the error is logged and whatever text was built so far is returned.
     */
    private String formatPath(ArrayList path) {
        StringBuilder pathBuilder = new StringBuilder();

        try {
            for (int i = 0; i < path.size(); i++) {
                ElementInPath element = (ElementInPath) path.get(i);
                if (element.getSecondsInElement() > viewTimeoutSeconds) {
                    pathBuilder.append(element.getElementName());
                    pathBuilder.append(':');
                    pathBuilder.append(element.getSecondsInElement());
                    pathBuilder.append('|');
                }
            }
            // Every appended entry ends with '|', so cutting one character removes only the final
            // separator.
            if (pathBuilder.length() > 1) {
                pathBuilder.setLength(pathBuilder.length() - 1);
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("Failed to getCodedUserPath" + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
        return pathBuilder.toString();
    }

    /**
     * The seconds stored are the whole session duration at the moment of the action, not time
     * spent on it. Because formatPath keeps only values above viewTimeoutSeconds, actions recorded
     * during the first viewTimeoutSeconds seconds of a session never appear in action_path. Null
     * or empty names are ignored, and so is a name equal to currentInteraction, which means
     * callers must check or update currentInteraction in the right order.
     */
    private void addActionToPath(ElementType elementType, String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (!currentInteraction.equals(name)) {
            try {
                int secondsInElement = (int) Session.getInstance().getSessionDuration();
                ElementInPath elementInPath = new ElementInPath(createInteractionLabel(elementType, name), secondsInElement);
                actionPath.add(elementInPath);
                // Drops the oldest entry from the front, so at most the 15 newest actions are
                // kept.
                if (actionPath.size() > 15) {
                    actionPath.remove(0);
                }
            } catch (Exception ex) {
                SdkLogger.logWithPriority("===ERR addActionToPath " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
            }
        }
    }

    /**
     * Callers set previousView and currentView first; this method does nothing unless they differ,
     * so reporting the same screen twice sends only one event. Inside, updatePreviewTime credits
     * the elapsed time to the entry of the view being left, and only then does addViewToPath
     * append a 0-second entry for the new view. Swapping those two calls would credit the time to
     * the new view.
     */
    private void sendGeneralViewTransition(Activity activity) {
        SdkLogger.logWithPriority("setGeneralViewTransitionsActions [prevView" + previousView + ",curView " + currentView + "]", AnalyticsTracker.class.getName(), Log.VERBOSE);
        try {
            if (!previousView.equals(currentView)) {
                RealtimeSampler.getInstance().updateLastClickTimestamp();
                viewCount++;
                updatePreviewTime();
                addViewToPath(0);
                // The name is recorded only once, so visitedViews stays a list of distinct names.
                if (!visitedViews.contains(currentView)) {
                    visitedViews.add(currentView);
                }
                // Built on Session's base event JSON; mot_count and mx_not_active are always sent
                // as 0, and single quotes are stripped from pdr and place.
                JSONObject json = Session.getInstance().toEventJson();
                json.put("type", "view_transition");
                json.put("to_view", currentView);
                json.put("from_view", previousView);
                json.put("mot_count", 0);
                json.put("views_cnt", viewCount);
                json.put("mx_not_active", 0);
                json.put("path", formatPath(viewPath));
                json.put("action_path", formatPath(actionPath));
                json.put("session_id", Session.getInstance().getSessionId());
                json.put("pdr", Session.getInstance().getQuotedUserPdr().replace("'", ""));
                json.put("ssid", Session.getInstance().getSsid());
                json.put("timezone", Session.getInstance().getTimezone());
                json.put("network", Session.getInstance().getNetwork());
                json.put("place", Session.getInstance().getQuotedScreenName().replace("'", ""));
                // The listener logs onSuccess as a failure and onSuccessWithHeaders as a success;
                // neither outcome changes any tracker state or retries the post.
                httpClient.httpPost(json, httpClient.getStatsUrl() + "events", new ResponseListener() {

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        SdkLogger.logWithPriority("sendViewTransition FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                    }

                    @Override
                    public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                        SdkLogger.logWithPriority("sendViewTransition Success", AnalyticsTracker.class.getName(), Log.INFO);
                    }
                });
                // attachAttributes receives the same object that was just posted to events; when
                // it returns null, no users post is made.
                UserAttributes pojo = Session.getInstance().getUserAttributes();
                JSONObject jsonUser = pojo.attachAttributes("view_transition", json);
                if (jsonUser != null) {
                    httpClient.httpPost(jsonUser, httpClient.getStatsUrl() + "users", new ResponseListener() {

                        @Override
                        public void onSuccess(JSONObject responseJson) {
                            SdkLogger.logWithPriority("sendViewTransition FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                        }

                        @Override
                        public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                            SdkLogger.logWithPriority("sendViewTransition Success", AnalyticsTracker.class.getName(), Log.INFO);
                        }
                    });
                }
                // Reached only for a real view change, after both posts have been issued.
                PromotionManager.getInstance().refreshDynamicList();
            }

        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR setGeneralViewTransitionsActions " + ex.getMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }


    private String createInteractionLabel(ElementType elementType, String name) {
        StringBuilder label = new StringBuilder();
        try {
            label.append(Crc32Hasher.crc32(currentView));
            label.append(elementType.getTag());
            label.append(name);
        } catch (Exception ex) {
            SdkLogger.logWithTag("==ERR Failed to createInteractionLabel " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName());
        }
        return label.toString();
    }

    /**
     * Any code still holding the old instance keeps its old state; only getInstance callers see
     * the fresh tracker, which has also re-read viewTimeoutSeconds.
     */
    public static void resetInstance() {
        instance = new AnalyticsTracker();
    }

    public static String createPageFromWebViewUrl(String url) {
        try {
            URI mUri = new URL(url).toURI();
            StringBuilder mPage = new StringBuilder();
            mPage.append(mUri.getScheme());
            mPage.append("://");
            mPage.append(mUri.getHost());
            if (mUri.getPath() == null || !mUri.getPath().startsWith("/")) {
                mPage.append("/");
            }
            mPage.append(mUri.getPath());
            if (mUri.getFragment() != null) {
                mPage.append("#");
                mPage.append(mUri.getFragment());
            }
            url = mPage.toString();
        } catch (MalformedURLException ex) {
            SdkLogger.logWithPriority(ex.getMessage(), "UIUtils - Malformed Url in createPageFromWebViewUrl()", Log.ERROR);
        } catch (Exception ex) {
            SdkLogger.logWithPriority(ex.getMessage(), "UIUtils - URI exception in createPageFromWebViewUrl()", Log.ERROR);
        }
        return url;
    }

    /**
     * Stores the crc32 of the current view rather than its name, so path entries for the same
     * screen match even when the names are long; null or empty views add nothing.
     */
    private void addViewToPath(int secondsInElement) {
        try {
            if (currentView != null && !currentView.isEmpty()) {
                ElementInPath elementInPath = new ElementInPath(Crc32Hasher.crc32(currentView), secondsInElement);
                viewPath.add(elementInPath);
                // Keeps only the 20 newest view entries by removing the oldest.
                if (viewPath.size() > 20) {
                    viewPath.remove(0);
                }
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR addViewToPath " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Builds the tab view name from simple class names, adding "/Fragment" only when a visible
     * fragment is found. It leaves visitedViews alone, because sendGeneralViewTransition records
     * the name only when the view actually changed. If activity is null, currentView stays the
     * same and no transition is sent.
     */
    private void setTabbedViewPath(int index) {
        // TABS: MainActivity/TabLayout#0/Client
        try {
            if (activity != null) {
                String activityName = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity, true);
                // This local builder shadows the viewPath field; the recorded path list is not
                // touched here.
                StringBuilder viewPath = new StringBuilder();
                viewPath.append(activityName);
                viewPath.append("/TabLayout");
                viewPath.append("#");
                viewPath.append(index);
                if (!fragmentName.contentEquals("")) {
                    viewPath.append("/");
                    viewPath.append(fragmentName);
                }
                String newViewPath = viewPath.toString();
                SdkLogger.logDebug("setCurrViewPathTabbedActivity() changed from: %s to %s", currentView, newViewPath);
                currentView = newViewPath;
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR setCurrViewPathTabbedActivity " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Same shape as setTabbedViewPath but with ListLayout and the row position: position 2 in
     * OrdersActivity with no visible fragment gives "OrdersActivity/ListLayout#2".
     */
    private void setListViewPath(int position) {
        //LIST: MainActivity/ListLayout#4/Client
        try {
            if (activity != null) {
                String activityName = activity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(activity, true);
                // A local builder that shadows the viewPath field, as in setTabbedViewPath.
                StringBuilder viewPath = new StringBuilder();
                viewPath.append(activityName);
                viewPath.append("/ListLayout");
                viewPath.append("#");
                viewPath.append(position);
                if (!fragmentName.contentEquals("")) {
                    viewPath.append("/");
                    viewPath.append(fragmentName);
                }
                currentView = viewPath.toString();
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR setCurrViewPathListRecyclerActivity " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Overwrites the newest viewPath entry's seconds rather than adding to them, and does nothing
     * on an empty path. Since calcTimeInView moves its mark on each call, repeated calls within
     * one view keep only the latest interval. Entering a view, sending a stats event 10 s later
     * and leaving 5 s after that leaves 5 on the entry.
     */
    private void updatePreviewTime() {
        try {
            int index = viewPath.size() - 1;
            if (index != -1) {
                int secondsInElement = calcTimeInView();
                ((ElementInPath) viewPath.get(index)).setSecondsInElement(secondsInElement);
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR updatePreviewTime " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * The Session's impression count holds the session duration at the previous reading. The
     * result is the current duration minus that mark, and the mark is then moved to the current
     * duration. With a mark of 30 and a duration of 42, it returns 12 and the mark becomes 42. It
     * returns 0 when the Session calls fail.
     */
    private static int calcTimeInView() {
        int result = 0;
        try {
            int currentDuration = (int) Session.getInstance().getSessionDuration();
            result = currentDuration - Session.getInstance().getImpressionCount();
            Session.getInstance().setImpressionCount(currentDuration);
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR calcTimeInView " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
            result = 0;
        }
        return result;
    }

    /**
     * For a support FragmentActivity it returns the first fragment that is non-null, has its
     * user-visible hint set and is visible, by simple or full class name depending on the flag, or
     * "" if there is none. For other activities it uses the platform back stack and returns the
     * name of the bottom entry (index 0), which is a back stack name rather than a class name, and
     * the flag has no effect there. The activity must be non-null, which every caller here checks.
     */
    public String getVisibleFragmentName(Activity activity, boolean useSimpleName) {
        String fragmentName = "";
        try {

            if (activity instanceof FragmentActivity) {
                android.support.v4.app.FragmentManager mFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                List<Fragment> mFragmentList = mFragmentManager.getFragments();

                if (mFragmentList != null && mFragmentList.size() > 0) {
                    for (Fragment mFragment : mFragmentList) {
                        if (mFragment != null && mFragment.getUserVisibleHint() && mFragment.isVisible()) {
                            if (useSimpleName) {
                                return mFragment.getClass().getSimpleName();
                            }
                            return mFragment.getClass().getName();
                        }
                    }
                }
            } else {
                FragmentManager manager = activity.getFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry backState = manager.getBackStackEntryAt(0);
                    // A null name or one of these three names maps to "", so the screen is
                    // reported by its activity name alone.
                    if (backState.getName() == null || backState.getName().contentEquals("ABCaptureViewFragment") ||
                            backState.getName().contentEquals("ABPromotionFragment") ||
                            backState.getName().contentEquals("ABVariablesTestFragment")) {
                        fragmentName = "";
                    } else {
                        fragmentName = backState.getName();
                    }
                }
            }
        } catch (Error ex) {
            SdkLogger.logWithPriority("===ERR getVisibleFragmentName " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
        return fragmentName;
    }

    /**
     * previousView must take the old value before setListViewPath overwrites currentView, or
     * sendGeneralViewTransition would see two equal names and send nothing.
     */
    public void sendListOrRecyclerViewTransition(int position) {
        try {
            activity = SessionTracker.getInstance().getCurrentActivity();
            previousView = currentView;
            setListViewPath(position);
            sendGeneralViewTransition(activity);
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR sendListOrRecyclerViewTransition" + ex.getMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Sends an in-app billing result or a goal event.
     */
    public void sendClickEvent(int eventType, Object eventData) {
        // The IAP branch treats eventData as an Intent from the purchase flow: response code 0
        // sends a Purchased payload and any other code sends a Canceled one. Any exception in
        // either branch, such as a failed cast or an unparsable purchase string, is caught by the
        // outer handler, which logs it and sends nothing. Event types other than IAP and GOAL are
        // ignored.
        try {
            if (eventType == ABBIEventType.IN_APP_BILLING.getValue()) {
                if (eventData == null) {
                    SdkLogger.logWithPriority("===ERR sendClickEvent IAP : Null data in IAB activity result.", AnalyticsTracker.class.getName(), Log.INFO);
                }
                Intent data = (Intent) eventData;
                int responseCode = IabResponseCodes.getResponseCode(data);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                SdkLogger.logWithPriority("IAP  result code [" + responseCode + "] from purchase activity , Purchase data: " + purchaseData + "Data signature: " + dataSignature + "Extras: " + data.getExtras(), AnalyticsTracker.class.getName(), Log.INFO);
                if (responseCode == 0) {
                    SdkLogger.logWithPriority("IAP Successful result code from purchase activity " , AnalyticsTracker.class.getName(), Log.INFO);
                    if (purchaseData == null || dataSignature == null) {
                        SdkLogger.logWithPriority("===ERR IAP BUG: either purchaseData or dataSignature is null.", AnalyticsTracker.class.getName(), Log.INFO);
                    }
                    SdkLogger.logWithPriority("IAP Purchase signature successfully verified.--> send event", AnalyticsTracker.class.getName(), Log.INFO);
                    // productId falls back to "-1" when missing, and quantity is always 1 because
                    // the purchase data is not read for it.
                    JSONObject json = new JSONObject(purchaseData);
                    JSONObject purchaseJson = new JSONObject();
                    purchaseJson.put("status", "Purchased");
                    purchaseJson.put("error", "NO"); // NO - YES
                    purchaseJson.put("product_id", json.optString("productId", "-1"));
                    purchaseJson.put("quantity", 1);
                    sendStatsEvent("events", "payment_transaction", false, purchaseJson);
                } else {//canceled
                    SdkLogger.logWithPriority("===ERR IAP Purchase failed / canceled. Result code: " + responseCode, AnalyticsTracker.class.getName(), Log.INFO);
                    JSONObject json = new JSONObject();
                    json.put("error", "YES"); // NO - YES
                    json.put("status", "Canceled");
                    json.put("status_code", "" + responseCode);
                    json.put("product_id", "-1");
                    json.put("quantity", 1);
                    // A separate try keeps the defaults above if the message lookup or the
                    // purchase data parse fails, so the canceled event is still sent.
                    try {
                        // Replaces the "Canceled" status set above with the message for this
                        // response code.
                        json.put("status", IabResponseCodes.getResponseMessage(responseCode));
                        if (purchaseData != null) {
                            JSONObject jsonData = new JSONObject(purchaseData);
                            json.put("product_id", jsonData.optString("productId", "-1"));
                        }
                    } catch (Exception ex) {
                        SdkLogger.logWithPriority("IAP failed get Result data: " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.INFO);
                    }
                    sendStatsEvent("events", "payment_transaction", false, json);
                }
                // END IAP
            } else if (eventType == ABBIEventType.GOAL.getValue()) {
                // Parses eventData.toString() as JSON, so a JSONObject or a JSON string both work.
                // goal_id and ext_data default to "-1", and __attributes__ is copied only when the
                // key exists.
                if (eventData == null) {
                    SdkLogger.logWithPriority("===ERR sendClickEvent GOAL.", AnalyticsTracker.class.getName(), Log.INFO);
                } else {
                    SdkLogger.logWithPriority("Send Goal event Intent : " + eventData.toString(), AnalyticsTracker.class.getName(), Log.INFO);
                    JSONObject json = new JSONObject(eventData.toString());
                    JSONObject goalJson = new JSONObject();
                    goalJson.put("goal_id", json.optString("goal_id", "-1"));
                    goalJson.put("ext_data", json.optString("ext_data", "-1"));
                    if (json.opt("__attributes__") != null) {
                        goalJson.put("__attributes__", json.optJSONObject("__attributes__"));
                    }
                    // isNewView false, so viewCount goes up and visitedViews is kept.
                    sendStatsEvent("events", "goal", false, goalJson);
                }
                // END GOAL
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR sendClickEvent" + ex.getMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }


    /**
     * Sends a goal with its attributes, or any other event type with the given data.
     */
    public void sendGoalEvent(int eventType, String goalId, JSONObject infoEventJson) {
        // A null infoEventJson becomes an empty object. For goals, the caller's JSON is nested
        // under __attributes__ beside goal_id and then passed to sendClickEvent, which re-parses
        // its string form. Other event types are forwarded unchanged.
        try {
            if (infoEventJson == null) {
                infoEventJson = new JSONObject();
            }
            if (eventType == ABBIEventType.GOAL.getValue()) {
                JSONObject json = new JSONObject();
                json.put("__attributes__", infoEventJson);
                json.put("goal_id", goalId);
                // Added before sending, so the id is already part of this event's "goals" field
                // and of every later one, even if the send fails.
                Session.getInstance().getAppDefinition().getUserGoals().add(goalId);
                sendClickEvent(eventType, json);
                // END GOAL
            } else {
                sendClickEvent(eventType, infoEventJson);
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR sendClickEvent" + ex.getMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }


    /**
     * GETs promotions/{id} with the base event JSON as parameters and forwards both callbacks
     * after logging them; listener must be non-null because both callbacks call it.
     */
    public void getPromotion(final long promotionId, final ResponseListener listener) {
        JSONObject params = Session.getInstance().toEventJson();
        httpClient.httpGet(params, httpClient.getRtApiUrl() + "promotions/" + promotionId, new ResponseListener() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                SdkLogger.logWithPriority("getPromotions FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                listener.onSuccess(responseJson);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                SdkLogger.logWithPriority("getPromotions Success", AnalyticsTracker.class.getName(), Log.INFO);
                listener.onSuccessWithHeaders(responseJson, headers);
            }
        });
    }

    /**
     * A click is just a promotion event with isClick true.
     */
    public void sendPromotionClick(CallToAction cta) {
        sendPromotionEvent(cta, true);
    }

    /**
     * Sends promo_clk or promo_imp with the current views, both paths and the goal list. If a
     * JSONException stops the build partway, the fields already put are still posted.
     */
    public void sendPromotionEvent(CallToAction cta, boolean isClick) {
        JSONObject postParams = null;
        try {
            postParams = Session.getInstance().toEventJson();
            String type = isClick ? "promo_clk" : "promo_imp";
            postParams.put("type", type);
            postParams.put("clk_type", cta.getAction());
            postParams.put("promotion_id", cta.getPromotionId());
            postParams.put("cta_id", cta.getCtaId());
            postParams.put("pdr", Session.getInstance().getQuotedUserPdr().replace("'", ""));
            postParams.put("ssid", Session.getInstance().getSsid());
            postParams.put("timezone", Session.getInstance().getTimezone());
            postParams.put("network", Session.getInstance().getNetwork());
            postParams.put("cur_view", currentView);
            postParams.put("prev_view", previousView);
            postParams.put("path", formatPath(viewPath));
            postParams.put("action_path", formatPath(actionPath));
            postParams.put("goals", SdkUtils.joinLastItems(Session.getInstance().getAppDefinition().getUserGoals(), 20, "|"));
        } catch (JSONException e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("Failed to send click " + e.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }

        // Runs even after a JSONException, so the request carries whatever was filled in.
        httpClient.httpPost(postParams, httpClient.getStatsUrl() + "events", new ResponseListener() {

            @Override
            public void onSuccess(JSONObject responseJson) {
                SdkLogger.logWithPriority("sendPromotionClick FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                // A null body falls back to logging the headers.
                String response = (responseJson != null) ? responseJson.toString() : headers.toString();
                SdkLogger.logDebug("httpCallCompletedWithOk() success: %s", response);
            }
        });
    }

    /**
     * Calls updatePreviewTime first, so the newest view entry holds the time up to this step.
     * clk_type and cta_id come from the step's CallToAction, and step_idx from the step.
     */
    public void sendPromotionStepEvent(final WalkthroughMetaPojo step, boolean isClick) {
        updatePreviewTime();
        JSONObject postParams = null;

        try {
            postParams = Session.getInstance().toEventJson();
            String type = isClick ? "step_clk" : "step_imp";
            postParams.put("type", type);
            postParams.put("promotion_id", step.getPromotionId());
            postParams.put("clk_type", step.getCta().getAction());
            postParams.put("cta_id", step.getCta().getCtaId());
            postParams.put("step_idx", step.getIndex());
            postParams.put("pdr", Session.getInstance().getQuotedUserPdr().replace("'", ""));
            postParams.put("ssid", Session.getInstance().getSsid());
            postParams.put("timezone", Session.getInstance().getTimezone());
            postParams.put("network", Session.getInstance().getNetwork());
            postParams.put("cur_view", currentView);
            postParams.put("prev_view", previousView);
            postParams.put("path", formatPath(viewPath));
            postParams.put("action_path", formatPath(actionPath));
            postParams.put("goals", SdkUtils.joinLastItems(Session.getInstance().getAppDefinition().getUserGoals(), 20, "|"));
        } catch (JSONException e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("Failed to send impression " + e.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.INFO);
        }

        httpClient.httpPost(postParams, httpClient.getStatsUrl() + "events", new ResponseListener() {

            @Override
            public void onSuccess(JSONObject responseJson) {
                SdkLogger.logWithPriority("sendImp FAILED", AnalyticsTracker.class.getName(), Log.INFO);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                SdkLogger.logWithPriority(String.format("sendImp '%s' Success", step.toString()), AnalyticsTracker.class.getName(), Log.INFO);
            }
        });
    }

    /**
     * Same as getPromotion but for the whole promotions collection.
     */
    public void getPromotions(final ResponseListener listener) {
        JSONObject params = Session.getInstance().toEventJson();
        httpClient.httpGet(params, httpClient.getRtApiUrl() + "promotions", new ResponseListener() {

            @Override
            public void onSuccess(JSONObject responseJson) {
                SdkLogger.logWithPriority("getPromotions FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                listener.onSuccess(responseJson);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                SdkLogger.logWithPriority("getPromotions Success", AnalyticsTracker.class.getName(), Log.INFO);
                listener.onSuccessWithHeaders(responseJson, headers);
            }
        });
    }

    /**
     * Drops a name equal to the previous one and empty names: reporting A, A, B sends events for A
     * and B only. addActionToPath must run before currentInteraction is updated, because it skips
     * any name equal to currentInteraction and would otherwise never record anything.
     */
    public void sendInteractionEvent(ElementType elementType, String name, String label) {
        if (currentInteraction.equals(name) || name.isEmpty()) {
            return;
        }
        addActionToPath(elementType, name);
        currentInteraction = name;

        JSONObject postParams = Session.getInstance().toEventJson();
        try {
            postParams.put("type", "interaction");
            postParams.put("element", elementType);
            // Uses the same label format as the action path entry, so the event and action_path
            // name the element the same way.
            postParams.put("label", createInteractionLabel(elementType, name));
            postParams.put("loc_label", label);
            postParams.put("cur_view", currentView);
            postParams.put("prev_view", previousView);
            postParams.put("path", formatPath(viewPath));
            postParams.put("action_path", formatPath(actionPath));
            postParams.put("goals", SdkUtils.joinLastItems(Session.getInstance().getAppDefinition().getUserGoals(), 20, "|"));

            httpClient.httpPost(postParams, httpClient.getStatsUrl() + "events", new ResponseListener() {

                @Override
                public void onSuccess(JSONObject responseJson) {
                    SdkLogger.logWithPriority("sendInteractionEvent FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                }

                @Override
                public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                    SdkLogger.logWithPriority("sendInteractionEvent Success", AnalyticsTracker.class.getName(), Log.INFO);
                }
            });
            // attachAttributes gets the events payload tagged "interaction"; if it returns null,
            // no users post is made.
            UserAttributes pojo = Session.getInstance().getUserAttributes();
            JSONObject json = pojo.attachAttributes("interaction", postParams);
            if (json != null) {
                httpClient.httpPost(json, httpClient.getStatsUrl() + "users", new ResponseListener() {

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        SdkLogger.logWithPriority("sendInteractionEvent FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                    }

                    @Override
                    public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                        SdkLogger.logWithPriority("sendInteractionEvent Success", AnalyticsTracker.class.getName(), Log.INFO);
                    }
                });
            }
        } catch (Exception ex) {
            SdkLogger.logException(ex);
            SdkLogger.logWithTag("==ERR Failed to send InteractionEvent " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName());
        }
    }

    /**
     * A null web view is ignored. createPageFromWebViewUrl returns null only when the view has no
     * URL, so a page that has not loaded leaves every field as it was. Otherwise the view is
     * stored, the activity refreshed and the old current view moved to previous.
     */
    public void setCurrentWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        String url = createPageFromWebViewUrl(webView.getUrl());
        if (url != null) {
            this.webView = webView;
            activity = SessionTracker.getInstance().getCurrentActivity();
            previousView = currentView;
            currentView = url;
        }
    }

    /**
     * With isNewView false, the view names are left as they are, so an event is posted only if
     * they already differ.
     */
    public void sendWebViewTransition(WebView webView, boolean isNewView) {
        if (isNewView) {
            setCurrentWebView(webView);
        }
        sendGeneralViewTransition(activity);
    }


    /**
     * Sends an impression (isClick false) for a CallToAction built from the values -1 and "-1" and
     * the given promotion id.
     */
    public void sendUnknownPromotion(Long promotionId) {
        CallToAction cta = new CallToAction(-1, "-1", promotionId);
        sendPromotionEvent(cta, false);
    }

    /**
     * Posts to the main looper and returns before the action runs.
     */
    public void runOnMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * isNewView true resets viewCount to 0 and clears visitedViews; otherwise viewCount goes up by
     * one. The JSON is then built and posted to the stats URL plus category, and a user-attributes
     * copy goes to users.
     */
    public void sendStatsEvent(String category, String type, boolean isNewView, JSONObject extra) {
        if (isNewView) {
            viewCount = 0;
            visitedViews.clear();
        } else {
            viewCount++;
        }

        try {
            // Credits elapsed time to the newest view entry before the path is formatted into this
            // event.
            updatePreviewTime();
            JSONObject json = Session.getInstance().toEventJson();
            if (extra != null) {
                Iterator<String> iter = extra.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (key.equals("__attributes__")) {
                        json.put("__attributes__", extra.optJSONObject("__attributes__"));
                    } else {
                        // Every other extra is sent as a string, so a numeric quantity 1 arrives
                        // as "1", and a key that optString cannot resolve becomes "-1".
                        json.put(key, extra.optString(key, "-1"));
                    }

                }
            }
            // Fixed keys are written after the extras, so they replace any extra with the same
            // name, such as "type".
            json.put("type", type);
            json.put("to_view", currentView);
            json.put("from_view", previousView);
            json.put("views_cnt", viewCount);
            json.put("path", formatPath(viewPath));
            json.put("action_path", formatPath(actionPath));
            json.put("session_id", Session.getInstance().getSessionId());
            json.put("pdr", Session.getInstance().getQuotedUserPdr().replace("'", ""));
            json.put("ssid", Session.getInstance().getSsid());
            json.put("timezone", Session.getInstance().getTimezone());
            json.put("network", Session.getInstance().getNetwork());
            json.put("goals", SdkUtils.joinLastItems(Session.getInstance().getAppDefinition().getUserGoals(), 20, "|"));

            // Captured for the success log, which runs later on the callback.
            final JSONObject finalJson = json;
            httpClient.httpPost(json, httpClient.getStatsUrl() + category, new ResponseListener() {

                @Override
                public void onSuccess(JSONObject responseJson) {
                    SdkLogger.logWithPriority("sendStatsEvent FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                }

                @Override
                public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                    SdkLogger.logDebug("success. category: %s. type: %s. json sent: %s", category, type, finalJson);
                }
            });
            UserAttributes pojo = Session.getInstance().getUserAttributes();
            final JSONObject jsonUser = pojo.attachAttributes(type, json);
            if (jsonUser != null) {
                httpClient.httpPost(jsonUser, httpClient.getStatsUrl() + "users", new ResponseListener() {

                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        SdkLogger.logWithPriority("sendStatsEvent FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                    }

                    @Override
                    public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                        SdkLogger.logDebug("success. category: %s. type: %s. json sent: %s", category, type, jsonUser);
                    }
                });
            }
        } catch (Exception e) {
            SdkLogger.logError("exception. category: %s. type: %s. json exception: %s", category, type, e.getMessage());
        }
    }

    /**
     * Posts crash details to the logs endpoint. Unlike the other events, pdr is sent without
     * stripping its single quotes. The stack text holds at most the first 20 frames, each followed
     * by "-->": three frames give "f0-->f1-->f2-->". If building fails partway, the partial JSON
     * is still posted.
     */
    public void sendErrorLog(Thread thread, Throwable ex) {
        updatePreviewTime();
        JSONObject json = Session.getInstance().toEventJson();
        try {
            json.put("thread", thread);
            json.put("log_type", "Error");
            json.put("msg_type", ex.getClass().getName());
            json.put("msg_name", ex.getMessage());
            json.put("pdr", Session.getInstance().getQuotedUserPdr());
            json.put("ssid", Session.getInstance().getSsid());
            json.put("timezone", Session.getInstance().getTimezone());
            json.put("network", Session.getInstance().getNetwork());

            StringBuilder strStackTrace = new StringBuilder();
            for (int i = 0; i < 20 && i < ex.getStackTrace().length; i++) {
                strStackTrace.append(ex.getStackTrace()[i])
                        .append("-->");
            }
            json.put("msg_content", strStackTrace.toString());
            json.put("cur_view", currentView);
            json.put("prev_view", previousView);
            json.put("path", formatPath(viewPath));
            json.put("action_path", formatPath(actionPath));

        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithTag("==ERR Failed to send error log " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName());
        }
        httpClient.httpPost(json, httpClient.getStatsUrl() + "logs", new ResponseListener() {

            @Override
            public void onSuccess(JSONObject responseJson) {
                SdkLogger.logWithPriority("sendErrorLog FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                SdkLogger.logWithPriority("sendErrorLog Success", AnalyticsTracker.class.getName(), Log.INFO);
            }
        });
    }

    /**
     * startSession runs while the payload is being built, so the session is started before the
     * following fields are read from it. session_id is put twice, and the later getSessionId value
     * wins. is_new_user is added only when the Session's flag parses as true. If building fails,
     * the partial JSON is still posted, and nothing goes to the users endpoint.
     */
    public void sendStartSession(boolean isUpdateSession) {
        JSONObject json = Session.getInstance().toEventJson();
        try {
            json.put("type", "session_started");
            json.put("session_id", Session.getInstance().startSession(ABBI.getApp().getApplicationContext(), isUpdateSession));
            if (Boolean.parseBoolean(Session.getInstance().getIsNewUser())) {
                json.put("is_new_user", true);
            }
            json.put("to_view", currentView);
            json.put("from_view", previousView);
            json.put("views_cnt", viewCount);
            json.put("path", formatPath(viewPath));
            json.put("action_path", formatPath(actionPath));
            json.put("session_id", Session.getInstance().getSessionId());
            json.put("pdr", Session.getInstance().getQuotedUserPdr().replace("'", ""));
            json.put("ssid", Session.getInstance().getSsid());
            json.put("timezone", Session.getInstance().getTimezone());
            json.put("network", Session.getInstance().getNetwork());
            json.put("goals", SdkUtils.joinLastItems(Session.getInstance().getAppDefinition().getUserGoals(), 20, "|"));

        } catch (Exception ex) {
            SdkLogger.logException(ex);
            SdkLogger.logWithTag("==ERR Failed to send start_session " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName());
        }
        httpClient.httpPost(json, httpClient.getStatsUrl() + "events", new ResponseListener() {

            @Override
            public void onSuccess(JSONObject responseJson) {
                SdkLogger.logWithPriority("sendStartSession FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                SdkLogger.logWithPriority("sendStartSession Success", AnalyticsTracker.class.getName(), Log.INFO);
            }
        });
    }


    /**
     * True only when the name has been visited and is not the current view. With visited
     * {AB_START, MainActivity} and current MainActivity, "MainActivity" gives false and "AB_START"
     * gives true.
     */
    public boolean wasInView(String viewClassName) {
        boolean isInView = false;

        boolean contains = visitedViews.contains(viewClassName);
        boolean isInCurrentView = viewClassName.equals(currentView);

        if (contains && !isInCurrentView) {
            isInView = true;
        }

        SdkLogger.logDebug("was in view () " + isInView);

        return isInView;
    }

    /**
     * Same order as the list variant: previousView is saved before setTabbedViewPath replaces
     * currentView.
     */
    public void sendTabbedViewTransition(int tabIndex) {
        try {
            activity = SessionTracker.getInstance().getCurrentActivity();
            previousView = currentView;//update view
            setTabbedViewPath(tabIndex);
            sendGeneralViewTransition(activity);
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR sendTabbedViewTransition" + ex.getMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * GETs the apps resource and forwards both callbacks to the caller's listener after logging
     * them.
     */
    public void getSdkEnabled(final ResponseListener listener) {
        JSONObject params = Session.getInstance().toEventJson();
        httpClient.httpGet(params, httpClient.getRtApiUrl() + "apps", new ResponseListener() {

            @Override
            public void onSuccess(JSONObject responseJson) {
                SdkLogger.logWithPriority("getIsSDKEnabled FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
                listener.onSuccess(responseJson);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                SdkLogger.logWithPriority("getIsSDKEnabled Success", AnalyticsTracker.class.getName(), Log.INFO);
                listener.onSuccessWithHeaders(responseJson, headers);
            }
        });
    }

    /**
     * Uses the web branch once a web view has been registered and SessionTracker is ready.
     * Otherwise it refreshes the activity, moves current into previous, rebuilds current from
     * simple class names and sends the transition. isNewView matters only in the web branch.
     */
    public void sendViewTransition(boolean isNewView) {
        SdkLogger.logDebug("=========||==========: sendViewTransition ");
        try {
            if (webView != null && SessionTracker.getInstance().isReady()) {
                sendWebViewTransition(webView, isNewView);
            } else {
                activity = SessionTracker.getInstance().getCurrentActivity();
                SdkLogger.logDebug("=========||==========: sendViewTransition else");
                previousView = currentView;//update view
                setGeneralCurrentViewPath(true);//set currentView

                sendGeneralViewTransition(activity);
                SdkLogger.logVerbose("sendViewTransition() current view: %s. preview: %s", currentView, previousView);
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR sendViewTransition" + ex.getMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * False when currentView is null; otherwise an exact, case-sensitive match.
     */
    public boolean isInView(String viewClassName) {

        boolean isInView = false;
        boolean isInViewPath = false;
        if (currentView != null) {
            isInViewPath = true;
        }

        if (isInViewPath) {
            isInView = currentView.equals(viewClassName);
            SdkLogger.logDebug("isInView() mCurrentView: " + currentView + "equals(viewClassName)" + viewClassName);
        }
        return isInView;
    }

    public String getCurrentView() {
        return currentView;
    }

    /**
     * Produces "Activity#Fragment", or just the activity name when no fragment is found, using
     * simple or full class names depending on the flag. The name is added to visitedViews right
     * away, before any transition is sent. If activity is null, currentView is kept, so the
     * following transition sends nothing.
     */
    public void setGeneralCurrentViewPath(boolean isSimpleName) {
        //MainActivity includes the Fragment name postfix such as: MainActivity#MainMenuFragment
        try {
            if (activity != null) {
                String activityName = "";
                if (isSimpleName) {
                    activityName = activity.getClass().getSimpleName();
                } else {
                    activityName = activity.getClass().getName();
                }
                String fragmentName = getVisibleFragmentName(activity, isSimpleName);
                StringBuilder viewPath = new StringBuilder();
                viewPath.append(activityName);
                if (!fragmentName.contentEquals("")) {
                    viewPath.append("#");
                    viewPath.append(fragmentName);
                }
                currentView = viewPath.toString();
                if (!visitedViews.contains(currentView)) {
                    visitedViews.add(currentView);
                }
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR setGeneralCurrViewPath " + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
    }

    public ABHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The stored key is the stripped JSON text, so lookups must pass their string through
     * stripInteractable too.
     */
    public void disableElement(String params) {
        String clean = stripInteractable(params);
        disabledElements.put(clean, "false");
    }

    /**
     * Gives "prev|cur", for example "AB_START|MainActivity", or "" while either name is empty.
     */
    public String getViewsPathKey() {
        String key = "";
        try {
            if (!currentView.isEmpty() && !previousView.isEmpty()) {
                key = previousView + "|" + currentView;
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("Failed to getCurrentViewsPathCRC32" + ex.getLocalizedMessage(), AnalyticsTracker.class.getName(), Log.ERROR);
        }
        return key;
    }

    /**
     * Removes the isInteractable key from the given JSON.
     *
     * @param params JSON string
     * @return clean params
     */
    public String stripInteractable(String params) {
        // On parse failure the input comes back unchanged. On success it is re-serialised by
        // JSONObject, so spacing can differ from the input even when no key was removed.
        try {
            JSONObject json = new JSONObject(params);
            json.remove("isInteractable");
            params = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Fetches a new activity when asked, when none is cached or when the cached one is finishing.
     * If SessionTracker returns null, the old value is kept, so the result can still be a
     * finishing activity or null.
     */
    public synchronized Activity getActivity(boolean refresh) {
        try {
            if (refresh || this.activity == null || this.activity.isFinishing()) {
                Activity currentActivity = SessionTracker.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    this.activity = currentActivity;
                }
            }
        } catch (Exception e) {
            SdkLogger.logError("error: %s", e.getMessage());
        }
        return this.activity;
    }

    /**
     * Refreshes only when nothing is cached or the cached activity is finishing.
     */
    public synchronized Activity getActivity() {
        return getActivity(false);
    }

    /**
     * Returns the live field, so changes made by any caller are seen by all holders.
     */
    public HashMap<String, Boolean> getInteractionMap() {
        return interactionMap;
    }

    public HashMap<String, Boolean> getElementMap() {
        return elementMap;
    }

    public HashMap<String, String> getDisabledElements() {
        return disabledElements;
    }

    /**
     * Each constant's tag is placed between the view crc and the name in interaction labels.
     */
    public enum ElementType {

        BUTTON("b"), IMAGE("i"), TEXT("t"), WEBVIEW("W"), VIEW("v");
        private final String tag;

        private ElementType(String tag) {
            this.tag = tag;
        }

        /**
         * Button is tested inside the TextView branch because Button is a TextView subclass;
         * testing TextView alone would label buttons as TEXT. A null view, or one matching no
         * case, gives VIEW.
         */
        public static ElementType fromView(View v) {
            if (v instanceof TextView) {
                if (v instanceof Button) {
                    return BUTTON;
                } else {
                    return TEXT;
                }
            } else if (v instanceof ImageView) {
                return IMAGE;
            } else if (v instanceof WebView) {
                return WEBVIEW;
            }
            return VIEW;
        }

        public String getTag() {
            return "@" + tag + "@";
        }
    }
}
