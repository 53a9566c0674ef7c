/*
 * Holds a fixed set of WebViewClient error codes that callers treat as likely network failures.
 * The codes are copied into an immutable set, so the set cannot change after class initialization.
 */
package com.amazon.ihm.richard.util;

import android.webkit.WebViewClient;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper utilities common to webview classes.
 */
public final class WebViewUtil {
    /**
     * WebViewClient error codes probably indicative of network connectivity issues.
     */
    public static final Set<Integer> PROBABLY_NETWORK_ERROR_CODES = ImmutableSet.copyOf(
            new HashSet<Integer>() {
                {
                    add(WebViewClient.ERROR_HOST_LOOKUP);
                    add(WebViewClient.ERROR_TIMEOUT);
                    add(WebViewClient.ERROR_CONNECT);
                    add(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE);
                    add(WebViewClient.ERROR_IO);
                }
            }
    );

    /**
     * The private constructor stops instances, because the class only offers its static set.
     */
    private WebViewUtil() {
    }
}
