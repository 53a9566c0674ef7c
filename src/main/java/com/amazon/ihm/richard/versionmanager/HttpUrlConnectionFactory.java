/*
 * Opens the URL's connection and casts it to HttpURLConnection; a non-HTTP URL fails that cast.
 */
package com.amazon.ihm.richard.versionmanager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionFactory {
    public HttpURLConnection openConnection (URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
