/*
 * Keeps downloaded content modules in SharedPreferences, one file per module named WalkMeSDK_ plus
 * the module key. syncVersions compares the version each server entry advertises with the version
 * stored in that module's file. It starts a download when no version is stored or the two differ.
 * getCachedContent later returns the stored text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSyncManager {


    @Nullable
    public static String getCachedContent(Context context, String moduleKey) {
        SharedPreferences prefs = context.getSharedPreferences("WalkMeSDK_" + moduleKey, Context.MODE_PRIVATE);
        // Null until a download for this module has been stored.
        return prefs.getString("content", null);
    }

    public static void syncVersions(Context context, JSONObject serverVersions) throws JSONException {
        // A server entry that is not a JSON object makes getJSONObject throw, which ends the loop
        // and leaves later keys unchecked.
        Iterator<String> serverVersionKeys = serverVersions.keys();
        while (serverVersionKeys.hasNext()) {
            String key = serverVersionKeys.next();
            // The version stored beside the content, so a fetch that failed is tried again next time.
            Integer versionInPrefs = (Integer) context.getSharedPreferences("WalkMeSDK_" + key, Context.MODE_PRIVATE).getAll().get("version");
            // No stored version means the module was never stored, so it is fetched
            // unconditionally.
            if (versionInPrefs == null) {
                RemoteContentVersion remoteContentVersion = new RemoteContentVersion(serverVersions.getJSONObject(key));
                SharedPreferences contentPrefs = context.getSharedPreferences("WalkMeSDK_" + key, Context.MODE_PRIVATE);
                remoteContentVersion.fetchAndStore(contentPrefs);
            } else {
                RemoteContentVersion remoteContentVersion = new RemoteContentVersion(serverVersions.getJSONObject(key));
                // Comparing an Integer with an int unboxes it, so values are compared, not
                // references. A stored 3 against a server 4 triggers a fetch; equal versions do
                // nothing.
                if (versionInPrefs != remoteContentVersion.getVersion()) {
                    SharedPreferences contentPrefs = context.getSharedPreferences("WalkMeSDK_" + key, Context.MODE_PRIVATE);
                    remoteContentVersion.fetchAndStore(contentPrefs);
                }
            }
        }
    }
}
