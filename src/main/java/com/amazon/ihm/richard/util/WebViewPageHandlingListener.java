package com.amazon.ihm.richard.util;

import android.webkit.WebView;

/**
 * Listener for page handling activity
 */
public interface WebViewPageHandlingListener {
    /**
     * Callback where we can do operation when we start loading of page
     */
    void onPageStart();

    /**
     * Callback where we can do operation when webView-Page load was completed
     */
    void onPageFinished();

    /**
     * Callback where we can do operation when we need to navigate in error case.
     */
    void onErrorCase();

    /**
     * Reports a failed load in view; pageFeature names the feature used for error reporting.
     * Implementations may be called off the main thread.
     */
    void onHandleError(WebView view, Exception exception, String pageFeature);
}
