/*
 * Declares three ways to submit a request: plain, signed, and callback. Each takes two strings, a
 * Bundle, a callback and an AuthConfig, and returns a future of the result Bundle.
 */
package com.amazon.identity.auth.device;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPFuture;

public interface RequestSender
{
    MAPFuture<Bundle> submitCallbackRequest(final String p0, final String p1, final Bundle p2, final Callback p3, final AuthConfig p4);
    
    MAPFuture<Bundle> submitRequest(final String p0, final String p1, final Bundle p2, final Callback p3, final AuthConfig p4);
    
    MAPFuture<Bundle> submitSignedRequest(final String p0, final String p1, final Bundle p2, final Callback p3, final AuthConfig p4);
}
