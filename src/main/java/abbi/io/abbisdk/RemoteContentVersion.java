/*
 * Describes one remote content module by its version and url, and downloads the module in the
 * background. On a non-empty response, the url, version and content are written together to the
 * given SharedPreferences, which ContentSyncManager reads back.
 */
package abbi.io.abbisdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;

public class RemoteContentVersion {
    private final int version;
    private final String url;
    private String content;

    protected RemoteContentVersion(JSONObject urlObject) {
        // A missing version becomes -532, and a missing url becomes an empty string.
        this.version = urlObject.optInt("version", -532);
        this.url = urlObject.optString("url");
    }

    public int getVersion() {
        return version;
    }

    public void fetchAndStore(final SharedPreferences prefs) {
        // The download runs on the AsyncTask thread pool. onPostExecute then runs on the main
        // thread, where the result is stored.
        new HttpGetTask(url) {
            @Override
            protected void onPostExecute(String text) {
                super.onPostExecute(text);
                // An empty response stores nothing, so the module keeps no version and the next
                // sync fetches it again.
                if (text.isEmpty()) {
                    SdkLogger.logError("Url '%s' returned empty.", RemoteContentVersion.this.url);
                    return;
                }

                SdkLogger.logDebug("sendPurchaseEvent Success: %s", text);
                RemoteContentVersion.this.content = text;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("url", RemoteContentVersion.this.url);
                editor.putInt("version", RemoteContentVersion.this.version);
                editor.putString("content", RemoteContentVersion.this.content);
                // apply writes asynchronously, with the three keys committed as one edit.
                editor.apply();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
