/*
 * Parses an app definition JSON into typed settings that the getters return: caps, session median,
 * minimum view-path duration, the enabled flag, preview mode and user goals. The two-argument
 * constructor does all parsing once. The no-argument constructor leaves every field at its
 * default, with caps as an empty object. Parsing reads the "__ctx__" object first, then the
 * top-level "enabled" flag, then preview mode and goals from that same context; each helper
 * catches its own failures, so a bad section there leaves the other fields as already set.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppDefinition extends JSONObject {

    private final JSONObject definitionJson;
    /**
     * Read only when the context supplies no preview mode.
     */
    private final Map previewHeaders;

    private long sessionMedian;
    /**
     * When a context exists, this is replaced by its "caps" value, which is null if that key is
     * missing; without a context, this default object gets two fallback limits.
     */
    private JSONObject caps = new JSONObject();
    private JSONObject appContext;
    private boolean enabled;
    private String previewMode;
    private ArrayList userGoals = new ArrayList();
    private int viewPathMinDuration;

    public AppDefinition() {
        definitionJson = null;
        previewHeaders = null;
    }

    public AppDefinition(JSONObject jsonDefinition, Map pHeaders) {
        definitionJson = jsonDefinition;
        previewHeaders = pHeaders;
        parseContext();
    }

    /**
     * Step order matters. A decimal "sd_median" is cut to whole units, e.g. "60.5" gives 60. A
     * non-numeric one throws, skipping "enabled", preview mode and goals, which then keep their
     * defaults.
     */
    private void parseContext()  {
        try {
            appContext = definitionJson.optJSONObject("__ctx__");
            if (appContext != null) {
                caps = appContext.optJSONObject("caps");
                viewPathMinDuration = appContext.optInt("view_path_min_duration", 3);
                sessionMedian = Double.valueOf(appContext.optString("sd_median", "-1")).longValue();
            } else {
                // Without a context, viewPathMinDuration and sessionMedian stay 0, not the 3 and
                // -1 used when a context lacks those keys.
                caps.put("imps_delta", 30000).put("max_session_imps", 10);
            }
            enabled = definitionJson.optBoolean("enabled", false);

            parsePreviewMode();
            parseUserGoals();
        } catch (Exception ex) {
            SdkLogger.logWithPriority("=== ERR Failed parse app def model", AppDefinition.class.getName(), android.util.Log.DEBUG);
        }
    }

    private void parsePreviewMode() {
        String pMode = null;
        try {
            if (appContext != null) {
                // getJSONObject throws when "states" is missing, so control goes to the catch and
                // then to the header fallback below.
                JSONObject states = appContext.getJSONObject("states");
                if (states != null) {
                    String simulateMode = states.optString("simulate");
                    if (!TextUtils.isEmpty(simulateMode)) {
                        // A non-empty "simulate" value applies both flags and leaves pMode null,
                        // so the preview mode then comes from the headers.
                        AbbiCore.applyFlag(9999);
                        AbbiCore.applyFlag(1234);
                    } else {
                        String _pMode = states.optString("preview");
                        if (!TextUtils.isEmpty(_pMode))
                            pMode = _pMode;
                    }
                }
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("=== ERR Failed to get preview-mode", AbbiCore.class.getName(), android.util.Log.DEBUG);
        }
        if (pMode == null) {
            previewMode = MapUtils.getFirstValue(previewHeaders, "x-abbi-preview");
        } else {
            previewMode = pMode;
        }
    }

    private void parseUserGoals() {
        try {
            if (appContext != null) {
                JSONObject user = appContext.getJSONObject("user");
                if (user != null) {
                    String goals = user.getString("goals");
                    if (goals != null) {
                        // Splits on a literal pipe; e.g. "a||b|" gives ["a", "", "b"] because
                        // String.split drops trailing empty strings. A missing "user" or "goals"
                        // throws and leaves the list empty.
                        List<String> goalsList = Arrays.asList(goals.split("\\|"));
                        userGoals = new ArrayList(goalsList);
                    }
                }
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("=== ERR Failed to get user goals", AbbiCore.class.getName(), android.util.Log.DEBUG);
        }
    }

    public long getSessionMedian() {
        return sessionMedian;
    }

    public JSONObject getCaps() {
        return caps;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPreviewMode() {
        return previewMode;
    }

    public ArrayList getUserGoals() {
        return userGoals;
    }

    public int getViewPathMinDuration() {
        return viewPathMinDuration;
    }
}
