package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts JSON to the library's web services, unauthenticated, retrying as AuthRequestTask does.
 */
public class HttpRequestSender {
    private static final String TAG = "HttpRequestSender";
    private static final String JSON = "application/json";

    /**
     * Posts the body and returns the connection with the answer waiting to be read.
     *
     * @param directedId the account the request is for, named in the log
     * @param preferredMarketplace sent as the X-Preferred-Marketplace header when not null
     */
    public HttpURLConnection sendRequest(final AppContext context, final URL url, final JSONObject body,
                                         final String directedId, final String preferredMarketplace,
                                         final AuthConfig authConfig) throws IOException {
        final AuthRequest request = new AuthRequest("POST", url.getPath(), JSON,
                StringHashUtils.toUtf8Bytes(body.toString()));
        Logger2.info(TAG, request.getRequestContext() + " for " + directedId);
        final HttpConnectionOpener opener = new HttpConnectionOpener() {
            @Override
            public HttpURLConnection openConnection(final URL target, final AuthenticationMethod authMethod)
                    throws IOException {
                final HttpURLConnection connection = super.openConnection(target, authMethod);
                connection.setRequestProperty("Accept", JSON);
                if (preferredMarketplace != null) {
                    connection.setRequestProperty("X-Preferred-Marketplace", preferredMarketplace);
                }
                return connection;
            }
        };
        return AuthRequestTask.execute(context, url, request, opener, null, null, null, authConfig);
    }

    public boolean isSuccessfulStatus(final int status) {
        return status >= 200 && status < 300;
    }
}
