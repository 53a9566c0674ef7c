// Stand-in for the sign-in library's SigninOption (com.amazon.identity.auth.device.api, not served by any registry): which sign-in screen to show.
package com.amazon.identity.auth.device.api;

public enum SigninOption {
    /** Sign in with an account. */
    WebviewSignin,
    /** Confirm the credentials of the signed-in account. */
    WebviewConfirmCredentials
}
