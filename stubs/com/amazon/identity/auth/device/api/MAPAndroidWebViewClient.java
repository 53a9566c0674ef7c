// Stand-in for the sign-in library's MAPAndroidWebViewClient (com.amazon.identity.auth.device.api, not served by any registry): the WebViewClient base for the app's web pages.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * A plain {@link WebViewClient}: the stand-in's account has no web sign-in to hook into pages.
 */
public class MAPAndroidWebViewClient extends WebViewClient {

    public MAPAndroidWebViewClient(final Activity activity) {
        super();
    }
}
