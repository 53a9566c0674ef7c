/*
 * Gives callers an instance whose openConnection passes the URL and authentication method straight
 * to the static ConnectionUtils.openConnection.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnectionOpener {
    public HttpURLConnection openConnection(URL url, AuthenticationMethod authMethod) throws IOException {
        return ConnectionUtils.openConnection(url, authMethod);
    }
}
