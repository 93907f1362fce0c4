/*
 * Queues user attributes to attach to outgoing events and also saves them through the preference
 * store. Each attribute goes into two maps. The background map keeps growing and is attached on
 * every "app_entered_bg" call. The transition map is emptied after it is attached once to a
 * "view_transition" or "interaction" event.
 */
package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes {

    private final Map bgAttributes = new HashMap();
    private final Map transitionAttributes = new HashMap();

    public JSONObject attachAttributes(String eventName, JSONObject ent) throws JSONException {
        JSONObject item = null;
        // Returns null for other event names or when the matching map is empty; otherwise it
        // returns a copy of ent, leaving the caller's object unchanged.
        if (eventName.equals("app_entered_bg")) {
            if (!bgAttributes.isEmpty()) {
                item = new JSONObject(ent.toString());
                item.put("__attributes__", new JSONObject(bgAttributes));
                item.put("type", "users");
            }
        } else if (eventName.equals("view_transition") || eventName.equals("interaction")) {
            if (!transitionAttributes.isEmpty()) {
                item = new JSONObject(ent.toString());
                item.put("__attributes__", new JSONObject(transitionAttributes));
                // Cleared only after its entries are copied into the new JSONObject, so the
                // attached values survive the clear.
                transitionAttributes.clear();
                item.put("type", "users");
            }
        }
        return item;
    }

    public void addAttribute(String key, String value) {
        bgAttributes.put(key, value);
        transitionAttributes.put(key, value);
        PreferenceStore.getInstance().putPrefValue("WalkMeUser", key, value);
    }

    public void addAttributes(Map attr) {
        bgAttributes.putAll(attr);
        transitionAttributes.putAll(attr);
        PreferenceStore.getInstance().putAllPrefs("WalkMeUser", attr);
    }
}
