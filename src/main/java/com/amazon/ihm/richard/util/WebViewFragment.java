package com.amazon.ihm.richard.util;

import android.webkit.WebView;

/**
 * An interface for fragments that expose a web view.
 */
public interface WebViewFragment {

    /**
     * @returns the {@link android.webkit.WebView} instance in the fragment.
     */
    WebView getWebView();

}
