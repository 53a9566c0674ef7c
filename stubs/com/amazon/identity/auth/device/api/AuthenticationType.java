// Stand-in for the sign-in library's AuthenticationType (com.amazon.identity.auth.device.api, not served by any registry): how a request is authenticated.
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    /** A bearer token in the Authorization header. */
    OAuth
}
