package abbi.io.abbisdk;

import android.webkit.WebView;

/**
 * Maps the page of each new WebView that ViewTouchMonitor finds: the page is prepared
 * (onPageStarted), then handed on as loaded (onPageFinished).
 */
public abstract class WebViewMapper implements ViewTouchMonitor.WebViewListener {
    @Override
    public void onWebViewFound(WebView webView) {
        onWebViewChanged(webView, true);
    }

    @Override
    public void onWebViewChanged(WebView webView, boolean changed) {
        if (changed && shouldHandle()) {
            onPageStarted(webView);
            onPageFinished(webView, false);
        }
    }

    public void onPageStarted(WebView view) {
    }

    public abstract void onPageFinished(WebView view, boolean overrideUrl);

    protected abstract boolean shouldHandle();
}
