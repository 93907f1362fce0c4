/*
 * Bound Android service that hands HTTP GET and POST requests from clients in the same process to
 * one shared AsyncRequestLauncher, with each outcome delivered to the caller's ResponseListener. A
 * client binds, calls LocalBinder.getService() on the returned binder to reach this instance, then
 * calls sendRequest or sendPayload. Started through startService, it only logs and asks to be
 * restarted if killed.
 */
package abbi.io.abbisdk.http;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;
import abbi.io.abbisdk.AsyncRequestLauncher;
import abbi.io.abbisdk.ResponseListener;
import abbi.io.abbisdk.SdkLogger;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.URL;

import org.json.JSONObject;

public class ABHttpService extends Service
{
    private String tag  = "ABHttpService";

    public class LocalBinder extends Binder {
        public ABHttpService getService() {
            // Return this instance so clients can call public methods
            return ABHttpService.this;
        }
    }

    // Binder given to clients
    private IBinder binder = new LocalBinder();

    /**
     * A single launcher per service instance, so requests from all bound clients go through the
     * same object.
     */
    private AsyncRequestLauncher requestLauncher = new AsyncRequestLauncher();

    public ABHttpService ()
    {}

    /**
     * Delegates to getAsync with url, params and listener unchanged; how params are encoded is
     * decided by the launcher.
     */
    public void sendRequest(URL url, JSONObject params, ResponseListener listener ) {
        requestLauncher.getAsync(url,params,listener);
    }

    /**
     * Same as sendRequest but through postAsync, so params travel as a POST payload.
     */
    public void sendPayload(URL url, JSONObject params, ResponseListener listener) {
        requestLauncher.postAsync(url,params,listener);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        SdkLogger.logWithTag("===ABHttpService : onStartCommand" , ABLocalNotificationsPeriodicTaskReceiver.class.getName());
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the system will not call onRebind for later binds.
        return false;
    }
}
