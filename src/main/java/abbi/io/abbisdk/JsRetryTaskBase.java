package abbi.io.abbisdk;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * A script task run against a WebView: start() makes the first attempt, telling it whether the
 * WebView differs from the one of the previous start; further attempts are the task's own calls
 * to retry().
 */
public abstract class JsRetryTaskBase {
    private WeakReference webViewRef = new WeakReference(null);

    public void start(WebView webView) {
        boolean changed = webViewRef.get() != webView;
        webViewRef = new WeakReference(webView);
        retry(webView, changed);
    }

    /** Whether the task wants attempts beyond its own calls to retry(). */
    protected abstract boolean canRetry();

    public abstract void retry(WebView webView, boolean isWebviewChanged);
}
