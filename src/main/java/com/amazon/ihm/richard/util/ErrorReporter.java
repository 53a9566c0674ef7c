package com.amazon.ihm.richard.util;

import android.content.Context;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.deeplinking.DeepLinkValidationException;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Reports exceptions and failures for metrics purposes.
 */
public class ErrorReporter {
    /**
     * Matching uses isInstance, so subclasses also count. Any IOException subtype in the chain
     * marks the error as probably network related.
     */
    private static final Set<Class<? extends Throwable>> NETWORK_EXCEPTIONS =
            ImmutableSet.<Class<? extends Throwable>>builder()
                    .add(IOException.class)
                    .add(NetworkException.class)
                    .build();

    /**
     * Two distinct types share the simple name NonRetryableException; one is fully qualified from
     * another package. Any member of this set anywhere in the causal chain makes the whole error
     * non-retryable.
     */
    public static final Set<Class<? extends Throwable>> NON_RETRYABLE_EXCEPTIONS =
            ImmutableSet.<Class<? extends Throwable>>builder()
                    .add(com.amazon.ihm.fence.NonRetryableException.class)
                    .add(NonRetryableException.class)
                    .add(UntrustedHostException.class)
                    .add(DeepLinkValidationException.class)
                    .build();

    /**
     * A chain member may match both this set and the network set. Both flags are then set, and
     * report() ranks the authentication result higher.
     */
    private static final Set<Class<? extends Throwable>> AUTHENTICATION_EXCEPTIONS =
            ImmutableSet.<Class<? extends Throwable>>builder()
                    .add(AuthenticatedURLConnection.AuthenticationFailureIOException.class)
                    .build();

    /**
     * One event per reporter. Counters from withCounter are included only if they are added before
     * report().
     */
    private final MetricEvent metricEvent;
    private final MetricsFactory metricsFactory;
    private final Throwable throwable;
    private final boolean userBlocking;

    /**
     * Constructs a new metrics handler for an exception.
     *
     * @param context the {@code Context} to record metrics in.
     * @param throwable the {@code Throwable} to report.
     * @param name the name of the metric.
     */
    public ErrorReporter(final Context context, final Throwable throwable, final String name) {
        this(context, throwable, name, false);
    }

    /**
     * Constructs a new metrics handler for an exception.
     *
     * @param metricsFactory the {@code MetricsFactory} to record metrics in.
     * @param throwable the {@code Throwable} to report.
     * @param name the name of the metric.
     */
    public ErrorReporter(
            final MetricsFactory metricsFactory, final Throwable throwable, final String name) {
        this(metricsFactory, throwable, name, false);
    }

    /**
     * Constructs a new metrics handler for an exception.
     *
     * @param context the {@code Context} to record metrics in.
     * @param throwable the {@code Throwable} to report.
     * @param name the name of the metric.
     * @param userBlocking whether the exception is blocking the user from completing an action.
     *                     Only used to classify non-network, non-auth exceptions.
     */
    public ErrorReporter(
            final Context context,
            final Throwable throwable,
            final String name,
            final boolean userBlocking) {
        this(
                RichardApplication.fromContext(context).getMetricsFactory(),
                throwable,
                name,
                userBlocking);
    }

    /**
     * Constructs a new metrics handler for an exception.
     *
     * @param metricsFactory the {@code MetricsFactory} to record metrics in.
     * @param throwable the {@code Throwable} to report.
     * @param name the name of the metric.
     * @param userBlocking whether the exception is blocking the user from completing an action.
     *                     Only used to classify non-network, non-auth exceptions.
     */
    public ErrorReporter(
            final MetricsFactory metricsFactory,
            final Throwable throwable,
            final String name,
            final boolean userBlocking) {
        this.metricsFactory = metricsFactory;
        // A name of "Login" gives the event "Feature.Login" under the program "IhmRichard-prod".
        metricEvent = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "Feature." + name);
        this.throwable = throwable;
        this.userBlocking = userBlocking;
    }

    /**
     * @param name The name of the counter.
     * @param value The value for this counter.
     * @return This same {@code ErrorReporter}, modified with a counter of the appropriate value.
     */
    public ErrorReporter withCounter(final String name, final double value) {
        metricEvent.addCounter(name, value);
        return this;
    }

    /**
     * Records the error and associated classification.
     */
    public void report() {
        // Classification covers the whole causal chain, not only the outermost throwable.
        report(classify(throwable));
    }

    private void report(final Classification classification) {
        MetricsHelper.annotate(metricEvent, throwable);

        // Precedence is no-network first, then authentication, then generic network. Only when
        // none apply does userBlocking choose between UX_FATAL and SILENT_FATAL.
        final MetricsHelper.ErrorClassification errorClassification;
        if (classification.isNoNetworkDetected()) {
            errorClassification = MetricsHelper.ErrorClassification.NETWORK_UNAVAILABLE;
        } else if (classification.isAuthenticationError()) {
            errorClassification = MetricsHelper.ErrorClassification.AUTH_ERROR;
        } else if (classification.isProbablyNetworkError()) {
            errorClassification = MetricsHelper.ErrorClassification.NETWORK_ERROR;
        } else {
            errorClassification = fatalClassification();
        }
        MetricsHelper.addErrorClassification(metricEvent, errorClassification);
        // Retryability is recorded apart from the classification, as 1.0 or 0.0, so a network
        // error can still be reported as non-retryable.
        metricEvent.addCounter(
                "Retryable",
                classification.isRetryable() ? 1.0 : 0.0);
        // Recording comes last so the annotation, classification and all counters are in the
        // event.
        metricsFactory.record(metricEvent);
    }

    private MetricsHelper.ErrorClassification fatalClassification() {
        return userBlocking ? MetricsHelper.ErrorClassification.UX_FATAL
                : MetricsHelper.ErrorClassification.SILENT_FATAL;
    }

    /**
     * Classifies a throwable by examining its whole causal chain.
     *
     * @param throwable the {@code Throwable} to classify.
     * @return The classification of the throwable and its causes.
     */
    public static Classification classify(final Throwable throwable) {
        // Guava's causal chain starts with the throwable itself and follows getCause(). Guava
        // rejects a null throwable.
        return classify(Throwables.getCausalChain(throwable));
    }

    private static Classification classify(final Collection<Throwable> causalChain) {
        final Classification classification = new Classification();
        // Retryable starts true and the loop can only clear it, so a chain with no listed types
        // stays retryable.
        classification.setRetryable(true);
        // Each flag only moves one way, so neither the order of causes nor the order of these
        // checks changes the result.
        for (final Throwable throwable : causalChain) {
            if (containsInstanceOf(AUTHENTICATION_EXCEPTIONS, throwable)) {
                classification.setAuthenticationError(true);
            }
            if (containsInstanceOf(NETWORK_EXCEPTIONS, throwable)) {
                classification.setProbablyNetworkError(true);
            }
            if (containsInstanceOf(NON_RETRYABLE_EXCEPTIONS, throwable)) {
                classification.setRetryable(false);
            }
            // NoNetworkException is tested on its own, matching the type or any subclass, and
            // outranks every other flag in report().
            if (throwable instanceof NoNetworkException) {
                classification.setNoNetworkDetected(true);
            }
        }
        return classification;
    }

    private static boolean containsInstanceOf(
            final Collection<Class<? extends Throwable>> exceptions,
            final Throwable throwable) {
        for (final Class<? extends Throwable> exception : exceptions) {
            if (exception.isInstance(throwable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An aggregation of information about a throwable.
     */
    public static class Classification {
        private boolean isProbablyNetworkError;
        private boolean isNoNetworkDetected;
        private boolean isRetryable;
        private boolean isAuthenticationError;

        /**
         * @return Whether the error appears to be caused by connection issues.
         */
        public boolean isProbablyNetworkError() {
            return isProbablyNetworkError;
        }

        /**
         * @return Whether NoNetworkException was thrown implying about no network availability.
         */
        public boolean isNoNetworkDetected() {
            return isNoNetworkDetected;
        }

        /**
         * @return Whether the error is probably retryable.
         */
        public boolean isRetryable() {
            return isRetryable;
        }

        /**
         * @return Whether the error appears to be caused by authentication problems.
         */
        public boolean isAuthenticationError() {
            return isAuthenticationError;
        }

        public void setProbablyNetworkError(final boolean isProbablyNetworkError) {
            this.isProbablyNetworkError = isProbablyNetworkError;
        }

        public void setNoNetworkDetected(final boolean isNoNetworkDetected) {
            this.isNoNetworkDetected = isNoNetworkDetected;
        }

        public void setRetryable(final boolean isRetryable) {
            this.isRetryable = isRetryable;
        }

        public void setAuthenticationError(final boolean isAuthenticationError) {
            this.isAuthenticationError = isAuthenticationError;
        }
    }
}
