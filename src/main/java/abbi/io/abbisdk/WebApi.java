/*
 * Base for a one-shot HTTP call run on an AsyncTask. doRequest builds the request from url, method
 * and params on a background thread, and the outcome reaches the ResponseListener in
 * onPostExecute. A 200 reply goes through parseResponse and is wrapped under "htmlString". Any
 * other status, or any exception, reports onSuccess(null). GET sends params as a query string and
 * POST sends them as a JSON body.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebApi {

    protected JSONObject params;
    protected String url;
    protected String method;
    protected ResponseListener callback;

    public WebApi(String url, JSONObject params, ResponseListener callback) {
        this.url = url;
        this.params = params;
        // Every instance starts as GET. Subclasses may change method before start().
        this.method = "GET";
        this.callback = callback;
    }

    /**
     * The default returns null, and JSONObject.put with a null value stores nothing, so the
     * listener then receives an empty object.
     */
    protected String parseResponse(String response) {
        return null;
    }

    /**
     * Each call creates a new RequestTask, so calling start twice sends two requests. Exceptions
     * thrown while starting the task are logged, not rethrown.
     */
    public void start() {
        try {
            new RequestTask().execute();
        } catch (Exception e) {
            SdkLogger.logWithPriority("Failed to execute async http get in " + getClass().getSimpleName() + " , ERR " + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
        }

    }

    class RequestTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute; AsyncTask runs these in that
         * order.
         */
        private boolean success;
        JSONObject result;

        HttpURLConnection connection = null;

        private RequestTask() {
            this.success = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        protected Void runInBackground(Void... params) {
            doRequest();
            return null;
        }

        protected void doRequest() {
            try {
                URL url = new URL(WebApi.this.url);
                StringBuffer queryParams = new StringBuffer();

                // Each param becomes "?k=v" or "&k=v". Values must be strings, or the cast throws
                // and aborts the whole request. Values are URL-encoded (UTF-8) with a space as %20,
                // e.g. {"q":"a b&c"} gives "?q=a%20b%26c".
                if ("GET".equals(WebApi.this.method)) {
                    Iterator<String> keys = WebApi.this.params.keys();

                    while (keys.hasNext()) {
                        if (queryParams.length() == 0) {
                            queryParams.append("?");
                        } else {
                            queryParams.append("&");
                        }

                        String k = keys.next();
                        try {
                            queryParams.append(k).append("=").append(URLEncoder.encode((String) WebApi.this.params.get(k), "UTF-8").replace("+", "%20"));
                        } catch (JSONException ignored) {
                        }
                    }
                    // With no params, queryParams stays empty and the URL is used unchanged.
                    String dataUrl = url.toString() + queryParams.toString();

                    url = new URL(dataUrl);
                    connection = (HttpURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                }
                // Redirects are not followed, so a 3xx reply is not HTTP_OK and counts as a
                // failure.
                connection.setInstanceFollowRedirects(false);
                connection.setDoInput(true);

                // The JSON content type is set for GET requests too.
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod(WebApi.this.method);
                connection.connect();


                SdkLogger.logWithPriority("JSON " + WebApi.this.method + " Req : " + WebApi.this.params.toString(), getClass().getName(), Log.INFO);
                // The body wraps params under "data", so {"a":"1"} is sent as {"data":{"a":"1"}}.
                if ("POST".equals(WebApi.this.method)) {
                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());

                    JSONObject body = new JSONObject();
                    body.put("data", WebApi.this.params);

                    wr.write(body.toString());
                    wr.flush();
                    wr.close();
                }

                // getInputStream throws IOException for 4xx and 5xx replies, so those end in the
                // catch. The else below covers other non-200 statuses, such as 204 or 3xx.
                InputStream is = connection.getInputStream();

                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }

                    SdkLogger.logWithPriority("JSON " + WebApi.this.method + "Res : " + response.toString(), getClass().getName(), Log.INFO);

                    String htmlResponse = response.toString();
                    String parsedHtmlResponse = WebApi.this.parseResponse(htmlResponse);
                    result = new JSONObject();
                    result.put("htmlString", parsedHtmlResponse);
                    success = true;
                } else {
                    success = false;
                }

            } catch (Exception e) {
                SdkLogger.logException(e);
                success = false;
                SdkLogger.logWithPriority("ABWebApi Failed - doHTTPNativeGet : " + e.getLocalizedMessage() + " , ERR " + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
            } finally {
                // connection is a field rather than a local, so deliverResult can still reach it
                // for response headers on success.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Success goes to onSuccessWithHeaders with the wrapped result and the response headers.
         * Every failure goes to onSuccess(null), so callers recognise failure by the null.
         */
        protected void deliverResult(Void aVoid) {
            if (success) {
                callback.onSuccessWithHeaders(result, connection.getHeaderFields());
            } else {
                callback.onSuccess(null);
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            deliverResult(aVoid);
        }
    }
}
