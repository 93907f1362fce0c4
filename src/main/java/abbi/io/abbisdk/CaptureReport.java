/*
 * Builds the JSON body of a capture event from the current Session's event JSON plus the capture
 * fields. send then posts it to a URL obtained by base64-decoding the promotion manager's
 * screen-capture id. If building the JSON throws JSONException, the error is logged and payload
 * stays null, and send posts that null.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureReport {
    private JSONObject payload;

    /**
     * Creates new capture report.
     * @param name Capture name.
     * @param value Meta-data id value.
     * @param category Capture category ["view"/"element"].
     * @param interactable An indicator whether or not this element is interactable.
     */
    public CaptureReport(String name,
                         String value,
                         String category,
                         @Nullable Object clientContext,
                         boolean interactable) {

        try {
            JSONObject jsonObject = Session.getInstance().toEventJson();
            // Removes every single quote from the quoted user value before it is stored under
            // "pdr".
            jsonObject.put("pdr", Session.getInstance().getQuotedUserPdr().replace("'", ""));
            jsonObject.put("ssid", Session.getInstance().getSsid());
            jsonObject.put("timezone", Session.getInstance().getTimezone());
            jsonObject.put("network", Session.getInstance().getNetwork());

            jsonObject.put("name", name);
            jsonObject.put("value", value);
            jsonObject.put("category", category);
            // A walkthrough category gets type 3 and any other category gets 1. A null category
            // throws NullPointerException, which this catch does not handle.
            if (category.equals("walkthrough")) {
                jsonObject.put("type", 3);
            } else {
                jsonObject.put("type", 1);
            }
            // Sent as the string "1" or "0", not as a JSON boolean.
            jsonObject.put("isInteractable", interactable ? "1" : "0");
            // When null, client_ctx is left out entirely rather than stored as a JSON null.
            if (clientContext != null) {
                jsonObject.put("client_ctx", clientContext);
            }
            this.payload = jsonObject;

            SdkLogger.logDebug("ReportCaptureResults() %s", payload.toString());

        } catch (JSONException e) {
            SdkLogger.logError("ReportCaptureResults() json exception. message: %s", e.getMessage());
        }

    }

    public void send(ABHttpClient httpClient) {
        String url =
                SdkUtils.decodeBase64(PromotionManager.getInstance().getScreenCaptureId());

        // The plain success callback logs a failure and the headers callback logs success. The
        // client decides which one is invoked.
        httpClient.httpPost(payload, url, new ResponseListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                SdkLogger.logWithPriority("sendCaptureScreen FAILED", AnalyticsTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccessWithHeaders(JSONObject responseJson, Map headers) {
                SdkLogger.logWithPriority("sendCaptureScreen Success", AnalyticsTracker.class.getName(), Log.INFO);
            }
        });
    }
}
