package ru.drarilix.multiversion.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client for help and info pages: reports when a page has finished loading and can drop
 * the back history once the next page has loaded (so "back" leaves the web page instead of going
 * to the previous one).
 */
public class HelpWebViewClient extends WebViewClient {
    private Runnable finishListener;
    private boolean clearHistory = false;

    /** True when the device has a system WebView. */
    public static boolean hasWebView(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW))
            return false;
        try {
            android.webkit.CookieManager.getInstance();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public HelpWebViewClient setFinishListener(Runnable listener) {
        finishListener = listener;
        return this;
    }

    /** The history is cleared after the next page finishes loading. */
    public void setClearHistory() {
        clearHistory = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (clearHistory) {
            clearHistory = false;
            view.clearHistory();
        }
        if (finishListener != null)
            finishListener.run();
    }
}
