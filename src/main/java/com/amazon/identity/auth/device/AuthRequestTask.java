package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.framework.RetryLogic;
import com.amazon.identity.kcpsdk.auth.ParseErrorException;
import com.amazon.identity.kcpsdk.common.BackoffException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes one web service call on the calling thread, with up to three attempts while the server
 * answers with a server error (one attempt when the connection holder is soft-failed), waiting
 * 1 s, then 2 s between them. A host that answers a server error with Retry-After (in seconds) is
 * under backoff until then, and calls to it fail at once.
 *
 * The listener hears onParsed when an answer has arrived, onData for each chunk of its body, then
 * onSuccess; or onFailure when the server kept failing or is under backoff; or onNetworkError.
 */
public class AuthRequestTask implements CancellableRequest {
    private static final String TAG = "AuthRequestTask";
    private static final int MAX_ATTEMPTS = 3;
    private static final long FIRST_RETRY_DELAY_MS = 1000L;
    private static final HttpConnectionOpener OPENER = new HttpConnectionOpener();

    private final Context mContext;
    private final AuthRequest mRequest;
    private final ResponseListener mListener;
    private final ConnectionHolder mConnector;
    private final AuthConfig mConfig;

    public AuthRequestTask(final Context context, final AuthRequest request, final ResponseListener listener,
                           final ConnectionHolder connector, final AuthConfig config) {
        this.mContext = context;
        this.mRequest = request;
        this.mListener = listener;
        this.mConnector = connector;
        this.mConfig = config;
    }

    @Override
    public void start() {
        HttpURLConnection connection = null;
        try {
            connection = execute(mContext, mConnector.buildUrl(mRequest), mRequest, OPENER,
                    mConnector.getAuthenticationMethod(), null, mConnector, mConfig);
            mListener.onParsed(new ParserContext(mRequest.getRequestId(), connection.getResponseCode()));
            final InputStream body = openBody(connection);
            if (body != null) {
                try {
                    final byte[] buffer = new byte[4096];
                    int read;
                    while ((read = body.read(buffer)) >= 0) {
                        mListener.onData(buffer, read);
                    }
                } finally {
                    StreamUtils.closeQuietly(body);
                }
            }
            mListener.onSuccess();
        } catch (BackoffException | ServerFailureException e) {
            Logger2.warn(TAG, "%s: %s", mRequest.getRequestContext(), e);
            mListener.onFailure();
        } catch (IOException e) {
            Logger2.warn(TAG, "%s: network error", mRequest.getRequestContext(), e);
            mListener.onNetworkError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The synchronous call: the whole body, parsed by the parser.
     */
    public static Object readResponse(final Context context, final AuthRequest request, final ResponseParser parser,
                                      final ConnectionHolder connector, final AuthConfig config)
            throws IOException, ParseErrorException {
        final HttpURLConnection connection = execute(context, connector.buildUrl(request), request, OPENER,
                connector.getAuthenticationMethod(), parser, connector, config);
        try {
            final InputStream body = openBody(connection);
            final byte[] bytes;
            try {
                bytes = body == null ? new byte[0] : StreamUtils.readAllBytes(body);
            } finally {
                StreamUtils.closeQuietly(body);
            }
            return parser.parse(new ParserContext(request.getRequestId(), connection.getResponseCode()), bytes);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the request until an attempt gets an answer that needs no retry, and returns its
     * connection with the answer waiting to be read.
     *
     * @param opener opens each attempt's connection
     * @param authMethod null for an unauthenticated request
     * @param parser describes answers for the metrics; may be null
     * @param connector keeps the soft-failed flag; may be null
     * @throws BackoffException when the host is under backoff
     * @throws IOException when the last attempt failed on the network, or (ServerFailureException)
     *                     the server answered every attempt with a server error
     */
    static HttpURLConnection execute(final Context context, final URL url, final AuthRequest request,
                                     final HttpConnectionOpener opener, final AuthenticationMethod authMethod,
                                     final ResponseParser parser,
                                     final ConnectionHolder connector, final AuthConfig config) throws IOException {
        final HttpRetryLogic retryLogic = new HttpRetryLogic(context, parser);
        final int attempts = connector != null && connector.isSoftFailed() ? 1 : MAX_ATTEMPTS;
        for (int attempt = 0; ; attempt++) {
            final BackoffInfo backoffInfo = RetryLogic.getBackoffInfo(url);
            if (backoffInfo != null) {
                throw new BackoffException(url.getAuthority() + " is under " + backoffInfo, backoffInfo);
            }
            final HttpURLConnection connection = opener.openConnection(url, authMethod);
            RetryLogic.Result result;
            try {
                send(connection, request);
                result = retryLogic.evaluate(connection, attempt, config);
            } catch (IOException e) {
                result = new RetryLogic.Result(e);
            }
            if (!result.isError()) {
                if (connector != null) {
                    connector.setSoftFailed(false);
                }
                return connection;
            }
            final boolean answered = result.getException() == null;
            final long retryAfterSeconds = answered ? connection.getHeaderFieldInt("Retry-After", -1) : -1;
            final int responseCode = answered ? connection.getResponseCode() : -1;
            connection.disconnect();
            if (result.getServerError() == RetryLogic.RetryErrorMessageFromServerSide.BackoffError) {
                throw new BackoffException(url.getAuthority() + " is under backoff", RetryLogic.getBackoffInfo(url));
            }
            if (retryAfterSeconds > 0) {
                RetryLogic.backoff(url, new BackoffInfo(System.currentTimeMillis() + retryAfterSeconds * 1000L));
            }
            if (attempt + 1 >= attempts) {
                if (result.getException() != null) {
                    if (connector != null) {
                        connector.setSoftFailed(true);
                    }
                    throw result.getException();
                }
                throw new ServerFailureException(url + " answered " + responseCode + " to " + attempts + " attempts");
            }
            try {
                Thread.sleep(FIRST_RETRY_DELAY_MS << attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted before retrying " + url);
            }
        }
    }

    private static void send(final HttpURLConnection connection, final AuthRequest request) throws IOException {
        connection.setRequestMethod(request.getHttpVerb());
        if (request.getBody() != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getContentType());
            StreamUtils.writeBytesAndClose(connection.getOutputStream(), request.getBody());
        }
    }

    /**
     * The answer's body: the error stream for an error status, which may be null.
     */
    private static InputStream openBody(final HttpURLConnection connection) throws IOException {
        return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    /**
     * The server answered every attempt with a server error.
     */
    static class ServerFailureException extends IOException {
        ServerFailureException(final String message) {
            super(message);
        }
    }
}
