package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.MobileWeblabException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Low level invocation and communication of the allocation services.
 */
class ServiceClient {

    private static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");

    protected static final int MAX_REQUEST_LINE_SIZE = 8190;

    private int mMaxNumOfRetries = 0;

    private String mWeblabClientIdentifier;

    /**
     * Constructor
     *
     * @param maxNumOfRetries
     *            Set 0 to disable retry. Retry is fixed, with no delay between it and the previous try.
     * @param weblabClientIdentifier
     *            The client identifier to use in metrics
     * @throws IllegalArgumentException
     *             if maxNumOfRetries is less than 0, or weblabClientIdentifier is null or empty
     */
    ServiceClient(final int maxNumOfRetries, final String weblabClientIdentifier) {
        if (maxNumOfRetries < 0) {
            throw new IllegalArgumentException("maxNumOfRetries can't be less than 0.");
        }

        if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier can't be null nor empty");
        }

        mMaxNumOfRetries = maxNumOfRetries;
        mWeblabClientIdentifier = weblabClientIdentifier;
    }

    private void buildBaseUrl(final Uri.Builder builder, final String basePath) {
        builder.scheme("https"); // Platform weblabs uses HTTPS all the time.
        // The base path is used as the authority without encoding, so it may carry a host and a
        // port.
        builder.encodedAuthority(basePath);
    }

    private String readPayload(final InputStream inputStream) throws IOException {
        final StringBuilder payloadOut = new StringBuilder();
        final BufferedReader payloadIn = new BufferedReader(new InputStreamReader(inputStream, CHARSET_UTF_8));
        try {
            int cnt = 1024;
            final char[] buff = new char[cnt];
            // read returns -1 at end of stream, which ends the loop. The initial 1024 only sizes
            // the buffer.
            while ((cnt = payloadIn.read(buff)) > 0) {
                payloadOut.append(buff, 0, cnt);
            }
        } finally {
            // Closing the reader also closes the connection stream passed in.
            payloadIn.close();
        }

        return payloadOut.toString();
    }

    private ServiceResponse createResponse(HttpURLConnection connection) throws IOException {
        final String payload = readPayload(connection.getInputStream());
        return new ServiceResponse(connection.getHeaderFields(), payload, mWeblabClientIdentifier);
    }

    /**
     * Invoke the requested service.
     * 
     * @throws IOException
     *             for all low level exception related to IO, serialization from client-side.
     * @throws MobileWeblabException
     *             for all exception related to Mobile Weblab service, from server-side.
     * @throws UriTooLongException
     *             for all exception related to request URI being too long
     * @throws IllegalArgumentException
     *             basePath is null or empty, or request is null
     */
    ServiceResponse invoke(final String basePath, final ServiceRequest request) throws IOException,
            MobileWeblabException,
            UriTooLongException {

        if (basePath == null || basePath.isEmpty()) {
            throw new IllegalArgumentException("basePath can't be null.");
        }

        if (request == null) {
            throw new IllegalArgumentException("request can't be null.");
        }

        // create URL first. Basically if something goes wrong here, no point to retry. fail fast.
        final Uri.Builder builder = new Uri.Builder();
        buildBaseUrl(builder, basePath);
        request.appendParamToUrl(builder);

        // If we are exceeding 8190, we should not retry at all
        // We cannot have anything that exceeds this limit
        int encodedUrlLength = builder.toString().length();
        // The check uses >=, so a URL of exactly MAX_REQUEST_LINE_SIZE characters is rejected
        // before any connection is made.
        if(encodedUrlLength >= MAX_REQUEST_LINE_SIZE) {
            throw new UriTooLongException("Request line too long", encodedUrlLength);
        }

        final URL url = new URL(builder.toString());

        // tries mMaxNumOfRetries + 1 times
        for (int retryNumber = 0; retryNumber <= mMaxNumOfRetries
                ; retryNumber++) {
            // A fresh connection is opened for every attempt. The one from the previous attempt
            // was disconnected in the finally block.
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                // Always disable caching.
                urlConnection.setRequestProperty("Cache-Control", "no-cache");

                // Apply the request's headers.
                for (Map.Entry<String, String> headerPair : request.getHttpHeaders().entrySet()) {
                    // Headers must be set before getOutputStream, because writing the body sends
                    // the request and fixes its headers.
                    urlConnection.setRequestProperty(headerPair.getKey(), headerPair.getValue());
                }

                // HTTP POST payload
                final String payload = request.constructPayload();

                if (payload != null) {
                    // The size is counted in UTF-8 bytes, not characters.
                    final byte[] payloadBytes = payload.getBytes(CHARSET_UTF_8);

                    if (request instanceof AssignmentsServiceRequest) {
                        // Publish metrics for request size
                        publishPayloadSizeMetric(payloadBytes.length);
                    }

                    // Enabling output turns the default GET into a POST. When there is no payload,
                    // the request stays a GET.
                    urlConnection.setDoOutput(true);
                    urlConnection.getOutputStream().write(payloadBytes);
                }

                // Reading the response code completes the request and waits for the reply.
                switch (urlConnection.getResponseCode()) {
                // if everything OK, return response
                case HttpURLConnection.HTTP_OK:
                    MobileWeblabMetricTask.logMetric("ServiceClientInvokeHttpOk",
                            mWeblabClientIdentifier);
                    return createResponse(urlConnection);

                case HttpURLConnection.HTTP_NO_CONTENT:
                    // a special case. 204 is more like a flag of "Hey, keep the cache, no new update for you"
                    // it won't come with response content.
                    MobileWeblabMetricTask.logMetric("ServiceClientInvokeHttpNoContent",
                            mWeblabClientIdentifier);
                    // No body is read for 204, so the connection's input is not consumed.
                    return ServiceResponse.createEmptyServiceResponse();

                
                case HttpURLConnection.HTTP_REQ_TOO_LONG:
                    // 414
                    MobileWeblabMetricTask.logMetric("ServiceClientInvokeReqTooLongServiceResp",
                            mWeblabClientIdentifier);
                    throw new UriTooLongException("Request too long", encodedUrlLength);
                    
                case 429:
                    // This just means the client has been throttled, not an internal service error
                    throw new ThrottledServiceCallException("Request was throttled");
                    
                default:
                    // If we have an internal server error, we throw InternalServerErrorException so that we can continue retrying
                    // For internal server error, https status code is in [500, 600)
                    if (urlConnection.getResponseCode() >= 500
                            && urlConnection.getResponseCode() <= 599) {

                        // The error stream is null when the server sent no body, so "Unknown" is
                        // reported instead.
                        final String errDetail = (urlConnection.getErrorStream() == null ? "Unknown"
                                : readPayload(urlConnection.getErrorStream()));

                        MobileWeblabMetricTask.logErrorMetric("ServiceClientInternalServiceError", errDetail, mWeblabClientIdentifier);

                        throw new InternalServerErrorException(String.format(
                                "Service doesn't respond OK or No Content. Response message: %s. Detail: %s",
                                urlConnection.getResponseMessage(), errDetail));
                    } else {

                        // all other response codes: log it and throw
                        final String errDetail = (urlConnection.getErrorStream() == null ? "Unknown"
                                : readPayload(urlConnection.getErrorStream()));

                        MobileWeblabMetricTask.logErrorMetric("ServiceClientInvokeFailure", errDetail, mWeblabClientIdentifier);

                        throw new IOException(String.format(
                                "Service doesn't respond OK or No Content. Response message: %s. Detail: %s",
                                urlConnection.getResponseMessage(), errDetail));
                    }
                }

            } catch (final IOException | InternalServerErrorException e) {
                // On the last attempt the exception is logged and rethrown. Before that it is
                // swallowed, and the loop runs again with no delay.
                if (retryNumber >= mMaxNumOfRetries) {
                    MobileWeblabMetricTask.logErrorMetric("ServiceClientInvokeMaxRetriesReachedFailure", e.getMessage(), mWeblabClientIdentifier);
                    throw e; // exceed max number of retries, throw exception.
                }

                // Otherwise we retry the request.
            } finally {
                // must close connection
                if (urlConnection != null) {
                    // Each stream is closed in its own try. A failure on one, such as
                    // getOutputStream on a connection without output or getInputStream after an
                    // error status, must not skip the rest or disconnect.
                    // The input stream goes first: once a response was read, getOutputStream fails,
                    // and the JDK's connection then resets itself, so a later getInputStream would
                    // send the request again.
                    try {
                        if (urlConnection.getInputStream() != null) {
                            urlConnection.getInputStream().close();
                        }
                    } catch (final IOException e) {
                        // ignored
                    }

                    try {
                        if (urlConnection.getOutputStream() != null) {
                            urlConnection.getOutputStream().close();
                        }
                    } catch (final IOException e) {
                        // ignored
                    }

                    try {
                        if (urlConnection.getErrorStream() != null) {
                            urlConnection.getErrorStream().close();
                        }
                    } catch (final IOException e) {
                        // ignored
                    }

                    // Disconnect runs after every attempt, whether it returned, threw or is about
                    // to retry.
                    urlConnection.disconnect();
                }
            }

            // Publish a metric for each retry
            MobileWeblabMetricTask.logMetric("ServiceClientInvokeRetries", mWeblabClientIdentifier);
        } // for loop for retry

        // this should never happen.
        throw new IOException("Exceeds max number of retries.");
    }

    /**
     * Only called for AssignmentsServiceRequest payloads. The Dcm3 metric is logged only while the
     * test flag is on, while the general metric is always logged.
     */
    private void publishPayloadSizeMetric(final int payloadSizeInBytes) {
        if (PlatformWeblabsGlobalState.isMlsVsDcmTestEnabled()) {
            MobileWeblabMetricTask.logMetric(
                "MwacServiceClientPayloadSizeDcm3",
                mWeblabClientIdentifier,
                payloadSizeInBytes
            );
        }

        MobileWeblabMetricTask.logMetric(
            "MwacServiceClientPayloadSize",
            mWeblabClientIdentifier,
            payloadSizeInBytes
        );
    }
}
