/*
 * Sends JSON operations to the Fence service over HTTPS and turns each reply into a typed result
 * or a typed exception. The outer class holds the shared configuration: the connection factory,
 * device and app identity, metrics, connectivity, and a test delay and error rate. Each newXxxCall
 * method returns a FenceCall bound to one operation name, output class, read timeout and
 * authentication flag. FenceCall.call serializes the input once and then runs makeRequest under a
 * retry strategy. makeRequest opens a connection through initializeConnection, posts the body, and
 * either returns the 200 body or hands the error body to translateError, which always throws.
 * Access-denied and missing-credential failures go through handleAccessDenied, which may refresh
 * the login so the call can retry, or sign the customer out.
 */
package com.amazon.ihm.fence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.coral.retry.RetryStrategy;
import com.amazon.coral.retry.RetryingCallable;
import com.amazon.coral.retry.strategy.ExponentialBackoffAndJitterBuilder;
import com.amazon.identity.auth.request.NoCredentialsException;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticatedURLConnectionFactory;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.authentication.SignOutActivity;
import com.amazon.ihm.richard.authentication.SignOutAsyncTask;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.metrics.CompoundMetric;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.NoNetworkException;
import com.amazon.ihm.richard.util.ObjectMappers;
import com.amazon.ihm.richard.util.VisibleActivityListener;
import com.amazon.ihm.snoo.GetEditEligibilityByPurchaseIdInput;
import com.amazon.ihm.snoo.GetEditEligibilityByPurchaseIdOutput;
import com.amazon.ihm.snoo.SetSessionCiloStateInput;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FenceClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(FenceClient.class);

    /**
     * Retries only on RetryableException, for at most 3 attempts. The wait starts near 1000 ms and
     * doubles each time (about 1000, then 2000 ms), each wait is jittered by up to 99%, and the
     * whole run is cut off after 10000 ms. Every FenceCall starts with this strategy unless
     * another is attached.
     */
    private static final RetryStrategy<Void> DEFAULT_RETRY_STRATEGY = new ExponentialBackoffAndJitterBuilder()
            .retryOn(RetryableException.class).withInitialIntervalMillis(1000).withRandomizationFactor(0.99)
                    .withExponentialFactor(2).withMaxAttempts(3).withMaxElapsedTimeMillis(10000).build();

    /**
     * Same backoff and elapsed limit as the default, but at most 2 attempts, so a call using it
     * gets one retry at most.
     */
    private static final RetryStrategy<Void> CONSERVATIVE_RETRY_STRATEGY = new ExponentialBackoffAndJitterBuilder()
            .retryOn(RetryableException.class).withInitialIntervalMillis(1000).withRandomizationFactor(0.99)
                    .withExponentialFactor(2).withMaxAttempts(2).withMaxElapsedTimeMillis(10000).build();

    private final FenceConnectionFactory fenceConnectionFactory;
    private final AuthenticationManager authenticationManager;
    private final VisibleActivityListener visibleActivityListener;
    private final Context context;
    private final String deviceId;
    private final String appVersion;
    private final MetricsFactory metricsFactory;
    /**
     * Milliseconds slept after every request attempt in makeRequest, including failed and retried
     * attempts; 0 or less disables it.
     */
    private final long artificialDelayMs;
    private final ConnectivityManager connectivityManager;
    /**
     * Chance, compared against Math.random, that a call which already got a reply fails anyway
     * with a RuntimeException. For example, 0.25 fails about one in four such calls; 0 or less
     * disables it.
     */
    private final double artificialErrorRate;

    /**
     * Creates the FenceConnectionFactory from the endpoint factory, socket factory and context,
     * then delegates to the package-private constructor.
     */
    public FenceClient(final Context context, final String deviceId, final String appVersion,
            final FenceEndpointFactory fenceEndpointFactory, final AuthenticationManager authenticationManager,
            final AuthenticatedURLConnectionFactory amazonLoginConnectionFactory,
            final VisibleActivityListener visibleActivityListener, final SSLSocketFactory sslSocketFactory,
            final MetricsFactory metricsFactory, final long artificialDelayMs, final double artificialErrorRate) {
        this(new FenceConnectionFactory(fenceEndpointFactory, sslSocketFactory, context), authenticationManager,
                visibleActivityListener, context, deviceId, appVersion, metricsFactory, artificialDelayMs,
                artificialErrorRate);
    }

    /**
     * Accepts a ready FenceConnectionFactory, so code in this package can supply its own.
     */
    FenceClient(final FenceConnectionFactory fenceConnectionFactory,
            final AuthenticationManager authenticationManager, final VisibleActivityListener visibleActivityListener,
            final Context context, final String deviceId, final String appVersion,
            final MetricsFactory metricsFactory, final long artificialDelayMs, final double artificialErrorRate) {
        this.fenceConnectionFactory = fenceConnectionFactory;
        this.authenticationManager = authenticationManager;
        this.visibleActivityListener = visibleActivityListener;
        // Keeps the application context rather than the one passed in, so a long-lived client
        // holds no Activity. It is later used to reach the application object during sign-out.
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.metricsFactory = metricsFactory;
        this.artificialDelayMs = artificialDelayMs;
        // Looked up once here; every FenceCall.call asks it for the active network before doing
        // anything else.
        this.connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (artificialDelayMs > 0) {
            LOGGER.warn("Introducing artificial delay of {} ms to every Fence call", artificialDelayMs);
        }
        this.artificialErrorRate = artificialErrorRate;
        if (artificialErrorRate > 0) {
            LOGGER.warn("Introducing artificial error rate of {} to every Fence call", artificialErrorRate);
        }
    }

    /**
     * Each factory method returns a fresh FenceCall. The operation string becomes both the
     * X-Amz-Target suffix and the metric name "Fence." plus the operation. Without a timeout
     * argument, the read timeout is 5000 ms and authentication is required.
     */
    public FenceCall<GetTransientQueueInput, QueueDetails> newGetTransientQueueCall() {
        return new FenceCall<>("getTransientQueue", QueueDetails.class);
    }

    public FenceCall<GetDetailedShoppingTripsInput, GetDetailedShoppingTripsOutput> newGetDetailedShoppingTripsCall() {
        // Uses a 40000 ms read timeout (40 s converted to ms and cast to int). An anonymous
        // subclass overrides onOutput to add a NumResults counter equal to the number of returned
        // trips.
        return new FenceCall<GetDetailedShoppingTripsInput, GetDetailedShoppingTripsOutput>(
                "getDetailedShoppingTrips", GetDetailedShoppingTripsOutput.class,
                (int) TimeUnit.MILLISECONDS.convert(40, TimeUnit.SECONDS)) {
            @Override
            protected void onOutput(final GetDetailedShoppingTripsOutput output,
                    final CompoundMetric metricEvent) {
                metricEvent.addCounter("NumResults", output.getDetailedShoppingTrips().size());
            }
        };
    }

    public FenceCall<SubmitFeedbackV2Input, Void> newSubmitFeedbackV2Call() {
        return new FenceCall<>("submitFeedbackV2", Void.class);
    }

    public FenceCall<GetDetailedShoppingTripByPurchaseIdInput, GetDetailedShoppingTripByPurchaseIdOutput> newGetShoppingTripByPurchaseIdCall() {
        // The operation string sent here is getShoppingTripByPurchaseId, so that is what appears
        // in the target header and metric name; the read timeout is 10000 ms.
        return new FenceCall<>("getShoppingTripByPurchaseId",
                GetDetailedShoppingTripByPurchaseIdOutput.class,
                (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
    }

    public FenceCall<GetEditEligibilityByPurchaseIdInput, GetEditEligibilityByPurchaseIdOutput> newGetEditEligibilityByPurchaseIdCall() {
        return new FenceCall<>("getEditEligibilityByPurchaseId",
                GetEditEligibilityByPurchaseIdOutput.class);
    }

    public FenceCall<GetEmailAddressV2Input, GetEmailAddressV2Output> newGetEmailAddressV2Call() {
        return new FenceCall<>("getEmailAddressV2", GetEmailAddressV2Output.class);
    }

    public FenceCall<SetSessionCiloStateInput, Void> newSetSessionCiloStateCall() {
        return new FenceCall<>("setSessionCiloState", Void.class);
    }

    public FenceCall<RegisterDeviceTokenInput, Void> newRegisterDeviceTokenCall() {
        return new FenceCall<>("registerDeviceToken", Void.class);
    }

    public FenceCall<GetWeblabTreatmentNameInput, GetWeblabTreatmentNameOutput> newGetWeblabTreatmentNameCall() {
        return new FenceCall<>("getWeblabTreatmentName", GetWeblabTreatmentNameOutput.class);
    }

    public FenceCall<SetNotificationStatusInput, Void> newSetNotificationStatusCall() {
        return new FenceCall<>("setNotificationStatus", Void.class);
    }

    public FenceCall<SetPaymentPreferenceInput, SetPaymentPreferenceOutput> newSetPaymentPreferenceCall() {
        return new FenceCall<>("setPaymentPreference", SetPaymentPreferenceOutput.class);
    }

    public FenceCall<GetServerTimestampV2Input, GetServerTimestampV2Output> newGetServerTimestampV2Call() {
        return new FenceCall<>("getServerTimestampV2", GetServerTimestampV2Output.class);
    }

    public FenceCall<UpdatePaymentInstrumentForOrdersInput, UpdatePaymentInstrumentForOrdersOutput> newUpdatePaymentInstrumentForOrdersCall() {
        return new FenceCall<>("updatePaymentInstrumentForOrders",
                UpdatePaymentInstrumentForOrdersOutput.class,
                (int) TimeUnit.MILLISECONDS.convert(40, TimeUnit.SECONDS));
    }

    public FenceCall<GetPaymentPreferenceV2Input, GetPaymentPreferenceV2Output> newGetPaymentPreferenceV2Call() {
        return new FenceCall<>("getPaymentPreferenceV2", GetPaymentPreferenceV2Output.class);
    }

    public FenceCall<GetPaymentInstrumentsV2Input, GetPaymentInstrumentsV2Output> newGetPaymentInstrumentsV2Call() {
        return new FenceCall<>("getPaymentInstrumentsV2", GetPaymentInstrumentsV2Output.class,
                (int) TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS));
    }

    public FenceCall<VetAndSetPaymentPreferenceInput, VetAndSetPaymentPreferenceOutput> newVetAndSetPaymentPreferenceCall() {
        return new FenceCall<>("vetAndSetPaymentPreference", VetAndSetPaymentPreferenceOutput.class,
                (int) TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS));
    }

    public FenceCall<CheckKeyInput, CheckKeyOutput> newCheckKeyCall() {
        return new FenceCall<>("checkKey", CheckKeyOutput.class);
    }

    public FenceCall<MarkKeyShownInput, MarkKeyShownOutput> newMarkKeyShownCall() {
        return new FenceCall<>("markKeyShown", MarkKeyShownOutput.class);
    }

    public FenceCall<GetFeatureFlagsInput, GetFeatureFlagsOutput> newGetFeatureFlagsCall() {
        return new FenceCall<>("getFeatureFlags", GetFeatureFlagsOutput.class);
    }

    public FenceCall<CheckAppVersionInput, CheckAppVersionOutput> newCheckAppVersionV2Call() {
        // Uses the four-argument constructor with requiresAuthentication false, so the connection
        // factory is asked for an unauthenticated connection; the read timeout is 5000 ms.
        return new FenceCall<>("checkAppVersionV2", CheckAppVersionOutput.class, 5000, false);
    }

    public FenceCall<AdjustQuantitiesInput, AdjustQuantitiesOutput> newAdjustQuantitiesCall() {
        return new FenceCall<>("adjustQuantities", AdjustQuantitiesOutput.class,
                (int) TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS));
    }

    public FenceCall<GetCustomerServiceCallStatusInput, GetCustomerServiceCallStatusOutput> newGetCustomerServiceCallStatusCall() {
        return new FenceCall<>("getCustomerServiceCallStatus",
                GetCustomerServiceCallStatusOutput.class);
    }

    public FenceCall<GetCustomerServicePhoneSupportAvailabilityV2Input, GetCustomerServicePhoneSupportAvailabilityV2Output> newGetCustomerServicePhoneSupportAvailabilityV2Call() {
        return new FenceCall<>("getCustomerServicePhoneSupportAvailabilityV2",
                GetCustomerServicePhoneSupportAvailabilityV2Output.class);
    }

    public FenceCall<InitiateCustomerServiceCallInput, InitiateCustomerServiceCallOutput> newInitiateCustomerServiceCall() {
        return new FenceCall<>("initiateCustomerServiceCall", InitiateCustomerServiceCallOutput.class);
    }

    public FenceCall<CancelPendingCustomerServiceCallInput, Void> newCancelPendingCustomerServiceCallCall() {
        return new FenceCall<>("cancelPendingCustomerServiceCall", Void.class);
    }

    public FenceCall<GetHelpContentInput, GetHelpContentOutput> newGetHelpContentCall() {
        return new FenceCall<>("getHelpContent", GetHelpContentOutput.class);
    }

    public FenceCall<RecordBusinessMetricsInput, Void> newRecordBusinessMetricsCall() {
        // Also unauthenticated with a 5000 ms read timeout. Because the output type is Void, the
        // reply body is never parsed.
        return new FenceCall<>("recordBusinessMetrics", Void.class, 5000, false);
    }

    public FenceCall<GetProductCategoriesInput, GetProductCategoriesOutput> newGetProductCategoriesCall() {
        return new FenceCall<>("getProductCategories", GetProductCategoriesOutput.class);
    }

    public FenceCall<GetProductDetailsInput, GetProductDetailsOutput> newGetProductDetailsCall() {
        return new FenceCall<>("getProductDetails", GetProductDetailsOutput.class);
    }

    public FenceCall<GetProductListingInput, GetProductListingOutput> newGetProductListingCall() {
        return new FenceCall<>("getProductListing", GetProductListingOutput.class);
    }

    public FenceCall<GetScheduledContentInput, GetScheduledContentOutput> newGetScheduledContentCall() {
        return new FenceCall<>("getScheduledContent", GetScheduledContentOutput.class,
                (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
    }

    public FenceCall<ListStoresInput, ListStoresOutput> newListStoresCall() {
        return new FenceCall<>("listStores", ListStoresOutput.class);
    }

    public FenceCall<GetStoreSummaryInput, GetStoreSummaryOutput> newGetStoreSummaryCall() {
        return new FenceCall<>("getStoreSummary", GetStoreSummaryOutput.class);
    }

    public FenceCall<GetStoreDetailsInput, GetStoreDetailsOutput> newGetStoreDetailsCall() {
        return new FenceCall<>("getStoreDetails", GetStoreDetailsOutput.class);
    }

    public FenceCall<GetEligibleBagsInput, GetEligibleBagsOutput> newGetEligibleBagsCall() {
        return new FenceCall<>("getEligibleBags", GetEligibleBagsOutput.class);
    }

    public FenceCall<AddBagsIfEligibleInput, AddBagsIfEligibleOutput> newAddBagsIfEligibleCall() {
        return new FenceCall<>("addBagsIfEligible", AddBagsIfEligibleOutput.class);
    }

    public FenceCall<GetNotificationTopicsInput, GetNotificationTopicsOutput> newGetNotificationTopicsCall() {
        return new FenceCall<>("getNotificationTopics", GetNotificationTopicsOutput.class);
    }

    public FenceCall<UpdateNotificationTopicStatusInput, UpdateNotificationTopicStatusOutput> newUpdateNotificationTopicStatusCall() {
        return new FenceCall<>("updateNotificationTopicStatus",
                UpdateNotificationTopicStatusOutput.class);
    }

    public FenceCall<GetAvailablePromotionsSummaryInput, GetAvailablePromotionsSummaryOutput> newGetAvailablePromotionsSummaryCall() {
        return new FenceCall<>("getAvailablePromotionsSummary",
                GetAvailablePromotionsSummaryOutput.class);
    }

    /**
     * Holds one operation's fixed settings plus optional attachments. As an inner class, it reads
     * the enclosing client's connectivity manager, metrics factory, connection factory, device id,
     * app version, authentication manager, and artificial delay and error rate.
     */
    public class FenceCall<Input, Output> {

        private final Class<Output> outputType;
        private final String operation;
        private final int readTimeoutMs;
        private final boolean requiresAuthentication;
        /**
         * Optional caller-supplied event that CompoundMetric combines with the per-call event; it
         * stays null unless addAttachment(MetricEvent) is called.
         */
        private MetricEvent metricEvent;
        /**
         * Starts as the shared static default and can be replaced per instance; the static
         * strategy objects themselves are never changed.
         */
        private RetryStrategy<Void> retryStrategy = DEFAULT_RETRY_STRATEGY;

        public FenceCall(final String operation, final Class<Output> outputType, final int readTimeoutMs,
                final boolean requiresAuthentication) {
            this.operation = operation;
            this.outputType = outputType;
            this.readTimeoutMs = readTimeoutMs;
            this.requiresAuthentication = requiresAuthentication;
        }

        /**
         * Defaults to a 5000 ms read timeout and, through the three-argument constructor, to
         * requiring authentication.
         */
        public FenceCall(final String operation, final Class<Output> outputType) {
            this(operation, outputType, 5000);
        }

        public FenceCall(final String operation, final Class<Output> outputType, final int readTimeoutMs) {
            this(operation, outputType, readTimeoutMs, true);
        }

        /**
         * Fluent setter returning this; a later call replaces an earlier attachment, and it only
         * affects call invocations made afterwards.
         */
        public FenceCall<Input, Output> addAttachment(final MetricEvent metricEvent) {
            this.metricEvent = metricEvent;
            return this;
        }

        /**
         * Overrides the retry strategy for this instance only; other FenceCall objects keep their
         * own.
         */
        public FenceCall<Input, Output> addAttachment(final RetryStrategy<Void> retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * Runs synchronously and blocks the calling thread through the network round trips,
         * backoff waits and a possible sign-out wait of up to 1000 ms. A null input fails fast
         * with NullPointerException from checkNotNull.
         */
        public Output call(final Input input) {
            Preconditions.checkNotNull(input);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // The connectivity check runs before any metric event exists. An offline call
            // therefore records nothing and throws a RuntimeException wrapping NoNetworkException,
            // with no retry.
            if ((networkInfo == null) || !networkInfo.isConnected()) {
                throw new RuntimeException(new NoNetworkException());
            }
            final String eventName = prefix(operation);
            // One MetricEvent per call invocation, shared by every retry attempt. makeRequest
            // writes its per-attempt counters and the server request id into this same event.
            final MetricEvent call = metricsFactory.createMetricEvent("IhmRichard-prod", eventName);
            final CompoundMetric metricEvent = new CompoundMetric(FenceCall.this.metricEvent, call, eventName);
            metricEvent.startTimer("Time");
            try {
                metricEvent.startTimer("TransmuterTime");
                // Serialized once, outside the retry loop, so every attempt posts identical bytes.
                // A serialization failure never touches the network and lands in the catch below
                // as an error.
                final String serializedRequest = ObjectMappers.LAX_OBJECT_MAPPER.writeValueAsString(input);
                metricEvent.stopTimer("TransmuterTime");
                LOGGER.debug("Calling {} with input: {} ", eventName, input);
                // Starts and stops the Remote timer around each attempt; the finally stops it even
                // when the attempt throws.
                Callable<String> callable = new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        metricEvent.startTimer("Remote");
                        try {
                            return makeRequest(serializedRequest, operation, call);
                        } finally {
                            metricEvent.stopTimer("Remote");
                        }
                    }
                };
                final Output output;
                // RetryingCallable re-invokes the callable according to retryStrategy. With the
                // default strategy, a RetryableException from attempt 1 or 2 leads to another
                // attempt, while other exceptions end the loop.
                RetryingCallable<String> callTracker = new RetryingCallable<>(retryStrategy, callable);
                String result = callTracker.call();
                // Runs only after a reply was received, so an injected failure is never retried.
                // It is counted as Error 1 in the catch and gets no Fault counter.
                if (artificialErrorRate > 0 && Math.random() < artificialErrorRate) {
                    throw new RuntimeException("Gremlin attack!");
                }
                // Fault 0 and Error 0 are written only on the success paths. The catch writes
                // Error 1, and Fault 1 only for NonRetryableException, so other failures carry no
                // Fault counter.
                metricEvent.addCounter("Fault", 0);
                // Void operations return null without parsing, so any body the server sent is
                // ignored and onOutput is not called.
                if (outputType == Void.class) {
                    metricEvent.addCounter("Error", 0);
                    LOGGER.debug("Operation {} returned with void output", eventName);
                    return null;
                } else {
                    metricEvent.startTimer("TransmuterTime");
                    // Parsing happens outside the retry loop, so a malformed 200 body fails the
                    // call at once instead of triggering another attempt.
                    output = translateResponseToOutput(result);
                    metricEvent.stopTimer("TransmuterTime");
                    LOGGER.debug("Operation {} returned with output: {} ", eventName, output);
                    metricEvent.addCounter("Error", 0);
                    // The subclass hook runs inside the try, after Error 0 was added; if it
                    // throws, the catch adds Error 1 as well.
                    onOutput(output, metricEvent);
                }
                return output;
            } catch (Exception e) {
                metricEvent.addCounter("Error", 1);
                MetricsHelper.annotate(call, e);
                if (e instanceof NonRetryableException) {
                    metricEvent.addCounter("Fault", 1);
                }
                // Throwables.propagate rethrows RuntimeException and Error unchanged and wraps
                // checked exceptions in RuntimeException, which is why call declares no checked
                // exceptions.
                throw Throwables.propagate(e);
            } finally {
                // Always stops the overall timer and records the per-call event, on success and
                // failure alike. That timer spans serialization, all attempts, backoff waits and
                // parsing.
                metricEvent.stopTimer("Time");
                metricsFactory.record(call);
            }
        }

        /**
         * Maps the body to outputType with the lax mapper. Mapping and syntax errors become
         * NonRetryableException carrying the whole raw response; other IOExceptions propagate
         * unchanged.
         */
        private Output translateResponseToOutput(final String response) throws IOException {
            try {
                return ObjectMappers.LAX_OBJECT_MAPPER.readValue(response, outputType);
            } catch (JsonMappingException e) {
                throw new NonRetryableException("Error mapping response to an object: " + response);
            } catch (JsonParseException e) {
                throw new NonRetryableException("Error parsing response. Response does not conform to valid json: "
                        + response);
            }
        }

        /**
         * Hook for per-operation metrics taken from the parsed output; it does nothing unless a
         * subclass overrides it.
         */
        protected void onOutput(final Output output, final CompoundMetric metricEvent) {
            // NoOp
        }

        /**
         * For example, "checkKey" becomes "Fence.checkKey", which is used as the metric event name
         * and in log lines.
         */
        private String prefix(final String operation) {
            return "Fence." + operation;
        }

        /**
         * One network attempt: returns the 200 body as a string or throws. The exception type it
         * throws decides retrying, since a RetryableException here triggers another attempt under
         * the default strategy.
         */
        private String makeRequest(final String serializedRequest, final String operation, final MetricEvent metricEvent)
                throws Exception {
            HttpsURLConnection connection = null;
            InputStreamReader reader = null;
            // Written as 0 on every attempt; each is raised to 1 only in the
            // NoCredentialsException branch below.
            metricEvent.addCounter("AuthTokenDecorationFailure", 0);
            metricEvent.addCounter("AuthCredentialErrorHasID", 0);
            try {
                metricEvent.startTimer("Connect");
                // initializeConnection only configures the connection, because setting request
                // properties requires that it is not yet connected. The network handshake happens
                // later, when the output stream or response is first requested.
                connection = initializeConnection(operation, metricEvent);
                metricEvent.stopTimer("Connect");
                if (serializedRequest != null) {
                    OutputStream outputStream = null;
                    try {
                        connection.setDoOutput(true);
                        byte[] requestBytes = serializedRequest.getBytes(Charsets.UTF_8);
                        // Fixed-length streaming needs the byte count, not the character count: a
                        // body of "é" is 1 char but 2 UTF-8 bytes. It also lets the connection
                        // stream the body instead of buffering it.
                        connection.setFixedLengthStreamingMode(requestBytes.length);
                        outputStream = connection.getOutputStream();
                        InputStream requestStream = new ByteArrayInputStream(requestBytes);
                        ByteStreams.copy(requestStream, outputStream);
                        outputStream.flush();
                    } finally {
                        // The request stream is closed before any response header or code is read.
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
                // Reading a header sends the request and waits for the response headers; the
                // server's request id is added to the metric event when present.
                String requestId = connection.getHeaderField("x-amzn-RequestId");
                if (!TextUtils.isEmpty(requestId)) {
                    metricEvent.addString("FenceRequestId", requestId);
                }
                int responseCode = connection.getResponseCode();
                String result;
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // goes to the error path.
                if (responseCode == 200) {
                    reader = new InputStreamReader(connection.getInputStream(), Charsets.UTF_8);
                    result = getResult(reader, operation, responseCode);
                } else {
                    // getErrorStream can be null when there is no error body. An empty stream is
                    // used instead, so translateError gets an empty string, which fails JSON
                    // parsing and becomes a NonRetryableException.
                    InputStream errorStream = connection.getErrorStream();
                    reader = new InputStreamReader(errorStream != null ? errorStream
                            : new ByteArrayInputStream(new byte[0]), Charsets.UTF_8);
                    result = getResult(reader, operation, responseCode);
                    translateError(result);
                    // translateError throws on every branch, so this line is never reached; it
                    // only spares the compiler a missing assignment of result.
                    throw new AssertionError("translateError should have thrown");
                }
                return result;
            } catch (AccessDeniedException accessDeniedException) {
                // Becomes RetryableException only when handleAccessDenied refreshed the login, so
                // another attempt follows the refresh. Otherwise the original exception ends the
                // retry loop.
                if (handleAccessDenied(metricEvent)) {
                    throw new RetryableException();
                } else {
                    throw accessDeniedException;
                }
            } catch (NoCredentialsException ncex) {
                // A missing credential while an account id is still present is treated as
                // non-retryable, with no login handling. Only with no account id does it take the
                // refresh-or-sign-out path, wrapped as AccessDeniedException if no refresh
                // happened.
                metricEvent.addCounter("AuthTokenDecorationFailure", 1);
                if (!Strings.isNullOrEmpty(authenticationManager.getAccount())) {
                    metricEvent.addCounter("AuthCredentialErrorHasID", 1);
                    throw new NonRetryableException(
                        "No credential exception thrown but still have valid account id", ncex);
                }
                if (handleAccessDenied(metricEvent)) {
                    throw new RetryableException();
                } else {
                    throw new AccessDeniedException(ncex);
                }
            } finally {
                // Runs after every attempt: the reader and connection are released even on error.
                // The artificial delay is added per attempt, so three attempts with a 500 ms delay
                // add 1500 ms.
                Closeables.closeQuietly(reader);
                if (connection != null) {
                    connection.disconnect();
                }
                if (artificialDelayMs > 0) {
                    Thread.sleep(artificialDelayMs);
                }
            }
        }

        /**
         * Returns true only when validateCustomerLogin reports REFRESH_SUCCESS. ALREADY_LOGGED_OUT
         * returns false with no further action. Any other result counts as a remote logout, starts
         * sign-out when a valid activity is visible, and still returns false.
         */
        private boolean handleAccessDenied(MetricEvent metricEvent) {
            LOGGER.debug("Got AccessDeniedException; verifying customer login.");
            metricEvent.addCounter("CustomerRemotelyLoggedOut", 0);
            final AuthenticationManager.TokenRefreshResult validationStatus = authenticationManager
                    .validateCustomerLogin();
            LOGGER.debug("Validation status {}", validationStatus.name());
            if (AuthenticationManager.TokenRefreshResult.REFRESH_SUCCESS.equals(validationStatus)) {
                return true;
            }
            else if (AuthenticationManager.TokenRefreshResult.ALREADY_LOGGED_OUT.equals(validationStatus)) {
                return false;
            }
            else {
                LOGGER.debug("Logging customer out after AccessDeniedException");
                metricEvent.addCounter("CustomerRemotelyLoggedOut", 1);
                // With no visible valid activity, nothing is signed out or shown here, but the
                // counter is already 1 and false is returned.
                final Activity activity = visibleActivityListener.getVisibleActivity();
                if (activity != null && AndroidUtils.isActivityValid(activity)) {
                    // Counted down by either callback, so the wait below ends as soon as the
                    // sign-out task reports back.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final RichardApplication richardApplication = RichardApplication.fromContext(context);
                    final EventBus eventBus = richardApplication.getEventBus();
                    final Callback callback = new Callback() {
                        @Override
                        public void onSuccess() {
                            LOGGER.debug("Customer logged out.");
                            activity.startActivity(new Intent(activity, SignOutActivity.class));
                            latch.countDown();
                        }

                        @Override
                        public void onException(final Exception exception) {
                            LOGGER.error("Error logging customer out.", exception);
                            latch.countDown();
                            new ErrorReporter(activity, exception, "Auth.SignOut.Forced").report();
                        }
                    };
                    // This local shadows the field and is taken from the application object rather
                    // than from the client's own manager.
                    final AuthenticationManager authenticationManager = richardApplication.getAuthenticationManager();
                    // In the non-isolated case, SignOutActivity is started at once with no wait.
                    // In the isolated case it is started from the callback, and only after the
                    // scheduled task succeeds.
                    if (!authenticationManager.isIsolated()) {
                        authenticationManager.logoutFromSSOToIsolated(null);
                        activity.startActivity(new Intent(activity, SignOutActivity.class));
                    } else {
                        final RichardApplication app = RichardApplication.fromContext(context);
                        app.getTaskScheduler().schedule(
                            new SignOutAsyncTask(activity, eventBus, authenticationManager, callback, false),
                            TaskPriority.HIGH);

                        try {
                            // Blocks the calling thread for at most 1000 ms. A timeout simply
                            // continues, and an interrupt is only logged; false is returned either
                            // way.
                            latch.await(1000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            LOGGER.error("Sign out failed to finish in time - giving up waiting", e);
                        }
                    }
                }
                return false;
            }
        }

        /**
         * Reads the entire stream into one string before returning; it serves both success and
         * error bodies.
         */
        private String getResult(final InputStreamReader reader, final String operation, final int responseCode)
                throws IOException {
            final String result = CharStreams.toString(reader);
            LOGGER.debug("Operation: {} had response code: {} ", prefix(operation), responseCode);
            return result;
        }

        private HttpsURLConnection initializeConnection(final String operation, final MetricEvent metricEvent)
                throws IOException {
            final HttpsURLConnection connection = fenceConnectionFactory.getConnection(requiresAuthentication,
                    metricEvent);
            // The connect timeout is fixed at 5000 ms for every operation; only the read timeout
            // varies per FenceCall.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json, text/javascript, */*");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Content-Encoding", "amz-1.0");
            // The target header is a fixed service prefix followed by the operation name, which is
            // how the server picks the operation for the posted JSON.
            connection.setRequestProperty("X-Amz-Target", "com.amazon.ihmfence.coral.IhmFenceService." + operation);
            connection.setRequestProperty("X-Amz-DeviceId", deviceId);
            // A fresh random id is generated per attempt, because initializeConnection runs on
            // each retry, so retries of one call carry different ids.
            connection.setRequestProperty("X-Amzn-RequestId", UUID.randomUUID().toString());
            connection.setRequestProperty("X-Amzn-AppVersion", appVersion);
            connection.setRequestProperty("X-Amz-DevicePlatform", "android");
            connection.setRequestProperty("X-Amz-DevicePlatformVersion", Build.VERSION.RELEASE);
            // Copies any web-view cookies for a fixed domain into the Cookie header. The counter
            // is 1 only when a non-empty cookie string was added.
            final CookieManager cookieManager = CookieManager.getInstance();
            metricEvent.addCounter("AmazonCookiesFound", 0);
            if (cookieManager.hasCookies()) {
                final String cookie = cookieManager.getCookie(".amazon.com");
                if (!Strings.isNullOrEmpty(cookie)) {
                    connection.setRequestProperty("Cookie", cookie);
                    metricEvent.addCounter("AmazonCookiesFound", 1);
                }
            }
            return connection;
        }

        /**
         * Expects a JSON object with a required __type and an optional message; a non-JSON body or
         * a missing __type becomes NonRetryableException. For example, a body whose __type ends in
         * #RetryableException, with message "busy", for operation checkKey throws
         * RetryableException("Error in operation checkKey: busy"), which the default strategy
         * retries.
         */
        private void translateError(final String result) throws RetryableException, NonRetryableException,
                AccessDeniedException {
            final String type;
            final String message;
            try {
                final JSONObject errorJSON = new JSONObject(result);
                type = errorJSON.getString("__type");
                final String messageString = errorJSON.optString("message");
                message = "Error in operation " + operation + ": "
                        + (Strings.isNullOrEmpty(messageString) ? "No message." : messageString);
            } catch (Exception e) {
                LOGGER.debug("Could not deserialize error response: " + result, e);
                throw new NonRetryableException("Error deserializing error JSON: " + result, e);
            }
            // Each full type string is compared exactly. An unknown type, including a known short
            // name under another namespace, falls through to NonRetryableException.
            if ("com.amazon.ihmfence.coral#RetryableException".equals(type)) {
                throw new RetryableException(message);
            } else if ("com.amazon.ihmfence.coral#NonRetryableException".equals(type)) {
                throw new NonRetryableException(message);
            } else if ("com.amazon.ihmfence.coral#RiskAssessmentFailedException".equals(type)) {
                throw new RiskAssessmentFailedException(message);
            } else if ("com.amazon.coral.service#AccessDeniedException".equals(type)) {
                throw new AccessDeniedException(message);
            } else if ("com.amazon.ihmfence.coral#ReauthenticationRequiredException".equals(type)) {
                throw new ReauthenticationRequiredException(message);
            } else if ("com.amazon.ihmfence.coral#InvalidReceiptEditException".equals(type)) {
                throw new InvalidReceiptEditException(message);
            } else if ("com.amazon.ihmfence.coral#PhoneNumberValidationException".equals(type)) {
                throw new PhoneNumberValidationException(message);
            } else if ("com.amazon.ihmfence.coral#NoValidTripException".equals(type)) {
                throw new NoValidTripException(message);
            } else if ("com.amazon.ihmfence.coral#BagsPurchaseNotSupportedException".equals(type)) {
                throw new BagsPurchaseNotSupportedException(message);
            } else if ("com.amazon.ihmfence.coral#BlockedForAbuseException".equals(type)) {
                throw new BlockedForAbuseException(message);
            } else {
                // Logs the raw body before failing, so an unrecognised error type can still be
                // inspected in debug logs.
                LOGGER.debug("Could not deserialize error response: " + result);
                throw new NonRetryableException("Unknown exception type: " + type + "  " + message);
            }
        }
    }
}
