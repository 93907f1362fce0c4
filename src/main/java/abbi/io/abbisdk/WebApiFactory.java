/*
 * Returns a WebApi for the one known source host and null for any other source. A construction
 * failure or a null source is logged at info level and also gives null.
 */
package abbi.io.abbisdk;

import android.util.Log;

import org.json.JSONObject;

public class WebApiFactory {
    public static WebApi createWebApi(final String source, final String url,
                                      final JSONObject json,
                                      final ResponseListener callback) {

        WebApi api = null;

        try {

            switch (source) {
                // The source must equal this host exactly.
                case "my.mobfox.com":
                    api = new MobfoxWebApi(url, json, callback);
                    break;
            }

        } catch (Exception ex) {
            SdkLogger.logWithPriority(String.format("Failed to create WebAPI: [%s]: [%s]", source, ex.getLocalizedMessage()), WebApiFactory.class.getName(), Log.INFO);
        }

        return api;
    }
}
