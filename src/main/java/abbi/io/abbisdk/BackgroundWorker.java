/*
 * Runs posted tasks one at a time on a single named HandlerThread, through a Handler bound to its
 * looper. post and postDelayed first start a new thread and handler if the current thread has
 * died, so posting after quitThread still works.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundWorker {

    private HandlerThread thread;
    private Handler handler;
    private final String name;

    public BackgroundWorker(String name) {
        this.name = name;
         startThread();
    }

    private void startThread() {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void quitThread() {
        // quitSafely exists only from API 18 on; it lets messages that are already due run first,
        // while quit drops all pending messages.
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            thread.quitSafely();
        else
            thread.quit();
    }

    public void post(Runnable r) {
        if(!thread.isAlive()) {
            SdkLogger.logWarning("HandlerThread of '%s' was dead. recreating.", name);
            startThread();
        }
        handler.post(r);
    }

    public void postDelayed(Runnable r, int millis) {
        if(!thread.isAlive()) {
            SdkLogger.logWarning("HandlerThread of '%s' was dead. recreating.", name);
            startThread();
        }

        handler.postDelayed(r, millis);
    }

}
