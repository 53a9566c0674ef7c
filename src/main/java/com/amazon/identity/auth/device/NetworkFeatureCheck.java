/*
 * Declares a check answering, for a context, URL and HTTPS flag, whether it applies.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

public interface NetworkFeatureCheck {
    boolean isEnabledFor(final Context appContext, final String aUrl, final boolean isHttps);

    String getDescription();
}
