/*
 * Performs one blocking HTTP request and reports the outcome to a ResponseListener on the running
 * thread. For GET, data becomes a query string; for POST, data is sent as a JSON body wrapped in
 * {"data": ...}. Both methods add a crc field when session_id is present. Every request carries
 * the X-ABBI-KEY header from a static key, built once and then shared by all tasks. A 200 body is
 * parsed as JSON, or as Base64-encoded JSON, and delivered via onSuccessWithHeaders; failures end
 * in onSuccess(null).
 */
package abbi.io.abbisdk;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask implements Runnable {

    private JSONObject data;
    private URL url;
    private ResponseListener callback;
    /**
     * Static and built lazily by SdkUtils.buildAuthToken on the first request, then reused by
     * every later task.
     */
    private static String apiKey = null;
    private String method;

    protected HttpRequestTask(URL url, JSONObject data, String method, ResponseListener callback) {
        this.url = url;
        this.data = data;
        this.method = method;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection urlConnection = null;
        try {
            if ("GET".equals(this.method)) {

                // GET sends data as query parameters, each value URL-encoded (UTF-8) with a space as
                // %20, e.g. {"a":"x y&z"} becomes "?a=x%20y%26z". Order follows JSONObject key
                // iteration.
                StringBuffer queryParams = new StringBuffer();
                Iterator<String> keys = this.data.keys();
                while (keys.hasNext()) {
                    if (queryParams.length() == 0) {
                        queryParams.append("?");
                    } else {
                        queryParams.append("&");
                    }

                    String key = keys.next();
                    try {
                        String value = "" + this.data.get(key);
                        queryParams.append(key + "=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20"));

                        // The crc is appended right after session_id. It is computed over the raw
                        // value, a ";" and the current milliseconds, for example "s1;" followed by
                        // the time, so it differs on each request.
                        if(key != null && key.equals("session_id")){
                            queryParams.append("&").append("crc").append("=").append(Crc32Hasher.crc32(value + ";" + System.currentTimeMillis()));
                        }

                    } catch (Exception e) {
                        // A key whose value fails to encode is logged and skipped, but the "?" or
                        // "&" written for it stays in the query.
                        SdkLogger.logError("error when trying to decode: %s\nkey: %s", new Object[]{e.getMessage(), key});
                    }
                }

                // An empty data object adds no "?", so the base url is requested as it is.
                String getUrl = url.toString() + queryParams.toString();
                urlConnection = (HttpURLConnection) new URL(getUrl).openConnection();
            } else {
                urlConnection = (HttpURLConnection) this.url.openConnection();
                urlConnection.setDoOutput(true);
            }

            // Redirects are not followed; a 3xx reply is not 200 and ends in onSuccess(null).
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoInput(true);

            if (apiKey == null) apiKey = SdkUtils.buildAuthToken();

            urlConnection.setRequestProperty("X-ABBI-KEY", apiKey);
            // Because the request asks for gzip itself, the body is not unpacked automatically;
            // the Content-Encoding check below unwraps it.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestMethod(method);

            urlConnection.connect();

            // Both methods need non-null data. This line dereferences it, and a null throws into
            // the catch; for GET, a null already fails earlier at data.keys().
            SdkLogger.logWithPriority("JSON " + this.method + " Req : " + data.toString(), this.getClass().getName(), Log.INFO);

            if ("POST".equals(this.method)) {
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                JSONObject contentObj = new JSONObject();
                // The crc is put into the caller's own data object, so it remains there after the
                // request.
                if(data != null && data.has("session_id")){
                    data.put("crc", Crc32Hasher.crc32(data.optString("session_id", "-1") + ";" + System.currentTimeMillis()));
                }
                contentObj.put("data", data);
                out.write(contentObj.toString());
                out.flush();
                out.close();
            }

            String content_encode = urlConnection.getContentEncoding();

            InputStream in = urlConnection.getInputStream();

            if (content_encode != null && content_encode.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            if (in == null) {
                SdkLogger.logError("run() input stream became null. request stopped.", new Object[]{});
                callback.onSuccess(null);
                in.close();
                return;
            }
            // getInputStream has already thrown for 4xx and 5xx codes, sending them to the catch;
            // this check routes the rest, such as 204 or 3xx, to onSuccess(null).
            int result = urlConnection.getResponseCode();
            if (result == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder strBuilder = new StringBuilder();
                String line;
                // Lines are joined without their line breaks, which both JSON and Base64 text
                // tolerate.
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line);
                }
                String json = strBuilder.toString();
                in.close();

                SdkLogger.logWithPriority("JSON " + this.method +"Res : " +  json, this.getClass().getName(), Log.INFO);

                try{
                    JSONObject obj = new JSONObject(json);
                    callback.onSuccessWithHeaders(obj, urlConnection.getHeaderFields());
                }catch (JSONException e){
                    // A body that is not JSON is decoded from Base64 to UTF-8 text and parsed
                    // again; if either step fails, the exception reaches the outer catch. Inside
                    // this block, data names the decoded bytes and hides the field.
                    SdkLogger.logDebug("Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), json);
                    byte[] data = Base64.decode(json.getBytes(), Base64.DEFAULT);
                    String fixedJson = new String(data, "UTF-8");
                    JSONObject obj = new JSONObject(fixedJson);
                    callback.onSuccessWithHeaders(obj, urlConnection.getHeaderFields());
                }
            } else {
                SdkLogger.logError("run() http result didn't went well. result: %s. request stopped.", result);
                callback.onSuccess(null);
                in.close();
            }
        } catch (Exception e) {
            // Every failure lands here, including an exception thrown from inside the callback, so
            // the listener may then also receive onSuccess(null).
            SdkLogger.logException(e);
            SdkLogger.logError("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, data, e.getMessage());
            callback.onSuccess(null);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

}
