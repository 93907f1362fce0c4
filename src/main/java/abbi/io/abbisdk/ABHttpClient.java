/*
 * Sends the SDK's JSON GET and POST requests and uploads the host app's icon. The constructor asks
 * Android to bind ABHttpService, and the ServiceConnection later fills httpService and sets
 * serviceBound, clearing both again on disconnect. On each call, httpGet and httpPost check
 * serviceBound. When it is set, they hand the request to the service; otherwise
 * AsyncRequestLauncher runs it on a new thread. Either way the caller's ResponseListener receives
 * the result through a forwarding listener. Protocol and hosts are static, so setEnvironment
 * changes the URLs that every instance builds afterwards.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.http.ABHttpService;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class ABHttpClient {
    private static String environment = "PRODUCTION";
    private ABHttpService httpService;
    private boolean serviceBound;
    private AsyncRequestLauncher requestLauncher = new AsyncRequestLauncher();
    private static String statsHost = "stats.acme.example/api/";
    private static String rtApiHost = "rtapi.acme.example/api/";
    private static String dtApiHost = "dtapi.acme.example/api/";

    private static String protocol = "https://";

    /**
     * Binding completes asynchronously, so requests made right after construction, before
     * onServiceConnected runs, take the new-thread path.
     */
    public ABHttpClient(){
        Intent intent = new Intent(ABBI.getApp(), ABHttpService.class);
        ABBI.getApp().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void setEnvironment(String env) {
        environment = env;

        android.util.Log.d("ACMESDK", "*** WORKING WITH " + env + " !! ***");

        switch(env) {
            case "STAGING":
            case "QA":
                protocol = "http://";
                statsHost = "ENV.stats.acme.example/api/".replace("ENV", env.toLowerCase());
                dtApiHost = "ENV.dtapi.acme.example/api/".replace("ENV", env.toLowerCase());
                rtApiHost = "ENV.rtapi.acme.example/api/".replace("ENV", env.toLowerCase());
                break;
        }
    }
    public String getStatsUrl(){
        return protocol + statsHost;
    }

    /**
     * Receives the binding callbacks on Android's main thread and is the only code here that
     * writes httpService and serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If the binder is not an ABHttpService.LocalBinder, the cast throws. The error is
                // logged at INFO and serviceBound stays false, so requests keep using threads.
                ABHttpService.LocalBinder binder = (ABHttpService.LocalBinder) service;
                httpService = binder.getService();
                serviceBound = true;
            } catch (Exception e) {
                SdkLogger.logWithPriority(
                        "==ERR faild bind ABHTTPMgr is not bound to a service " + e.getLocalizedMessage(),
                        getClass().getName(), Log.INFO);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing serviceBound sends later requests back to AsyncRequestLauncher until the
            // service connects again.
            httpService = null;
            serviceBound = false;
        }
    };

    /**
     * A malformed url, or null data, throws inside the try; data.toString() in the log line
     * dereferences data. The error is logged, and callback is not called for these failures.
     */
    public void httpGet(JSONObject data, String url, final ResponseListener callback){
        try {
            SdkLogger.logWithPriority(String.format("HTTP Get from url: %s, with JSON : %s", url, data.toString()), this.getClass().getName(), Log.INFO);
            URL urlObj = new URL(url);
            // When the service is not bound, AsyncRequestLauncher starts an HttpRequestTask on a
            // new thread, and that task reports its failures as onSuccess(null).
            if (!serviceBound) {
                SdkLogger.logWithPriority("==ABHTTPMgr is not bound to a service ==> EXECUTE on main thread", getClass().getName(), Log.INFO);
                requestLauncher.getAsync(urlObj, data, new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        callback.onSuccess(res);
                    }

                    @Override
                    public void onSuccessWithHeaders(JSONObject res, Map headerFields) {
                        callback.onSuccessWithHeaders(res, headerFields);
                    }
                });
            } else {
                // When the service is bound, its sendRequest performs the GET, and how it threads
                // the request and reports errors is up to ABHttpService.
                httpService.sendRequest(urlObj, data, new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        callback.onSuccess(res);
                    }

                    @Override
                    public void onSuccessWithHeaders(JSONObject res, Map headerFields) {
                        callback.onSuccessWithHeaders(res, headerFields);
                    }
                });
            }

        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed do get http" + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
    }

    public String getRtApiUrl (){
        return protocol + rtApiHost;
    }

    /**
     * The whole upload runs on the calling thread, because MultipartUploader connects and reads
     * synchronously. On Android's main thread, the network calls throw
     * NetworkOnMainThreadException, which is caught and logged as a failed upload. No failure is
     * rethrown.
     */
    public void uploadIcon(String endpoint_url) {
        OutputStream outputStream = null;
        FileOutputStream fileOutputStream = null;

        Application app = ABBI.getApp();

        try {
            // An icon that is not a BitmapDrawable (an adaptive one) fails the upload here, and the
            // caller goes on.
            Bitmap bitmap = ((BitmapDrawable) app.getPackageManager().getApplicationIcon(app.getApplicationInfo())).getBitmap();
            // With "icon.jpg" as the prefix and a null suffix, createTempFile adds ".tmp", so each
            // call writes a new file in the cache directory.
            File f = File.createTempFile("icon.jpg", null, app.getApplicationContext().getCacheDir());

            fileOutputStream = new FileOutputStream(f);
            outputStream = new BufferedOutputStream(fileOutputStream);

            // JPEG at quality 50 (on the 0–100 scale) keeps the upload small; the file is then
            // sent as the multipart field "userfile".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            // the whole image must be on disk before the file is uploaded
            outputStream.flush();

            MultipartUploader multipartUploader = new MultipartUploader(endpoint_url, "UTF-8");
            multipartUploader.addFilePart("userfile", f);
            // Throws IOException for any status other than 200, which lands in the catch below and
            // skips both success logs.
            multipartUploader.finishAndReadResponse();

            Log.d(getClass().getName(), "=== ACME App Integrating Done");

            SdkLogger.logWithPriority("Integration Done!", getClass().getName(), Log.INFO);
        } catch (Exception ex) {
            SdkLogger.logWithPriority("Failed to upload icon!", getClass().getName() + " , ERR " + ex.getLocalizedMessage(), Log.ERROR);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                SdkLogger.logWithPriority("Failed to close OutPutStream or FileOutputStream!", getClass().getName() + ",ERR: " + e.getLocalizedMessage(), Log.ERROR);
            }
        }
    }

    /**
     * Routes like httpGet, but through postAsync or the service's sendPayload; HttpRequestTask
     * sends data wrapped as {"data": ...}. A malformed url is logged and callback is not called.
     */
    public void httpPost(JSONObject data, String url, final ResponseListener callback){
        try {
            URL urlObj = new URL(url);
            if(!serviceBound){
                SdkLogger.logWithPriority("==ABHTTPMgr is not bound to a service ==> EXECUTE on main thread", getClass().getName(), Log.INFO);
                requestLauncher.postAsync(urlObj, data, new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        callback.onSuccess(res);
                    }

                    @Override
                    public void onSuccessWithHeaders(JSONObject res, Map headerFields) {
                        callback.onSuccessWithHeaders(res, headerFields);
                    }
                });
            } else {
                httpService.sendPayload(urlObj, data, new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        callback.onSuccess(res);
                    }

                    @Override
                    public void onSuccessWithHeaders(JSONObject res, Map headerFields) {
                        callback.onSuccessWithHeaders(res, headerFields);
                    }
                });
            }

        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed do post http" + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
    }
}
