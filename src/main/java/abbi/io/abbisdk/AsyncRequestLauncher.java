/*
 * Starts each GET or POST as an HttpRequestTask on its own new thread, with no pool or limit, so
 * callbacks run on that thread.
 */
package abbi.io.abbisdk;

import java.net.URL;

import org.json.JSONObject;

public class AsyncRequestLauncher {
    public void getAsync(URL url, JSONObject data, ResponseListener callback){
        Runnable request = new HttpRequestTask(url, data, "GET", callback);
        new Thread(request).start();
    }

    public void postAsync(URL url, JSONObject data, ResponseListener callback){
        Runnable request = new HttpRequestTask(url, data, "POST", callback);
        new Thread(request).start();
    }
}
