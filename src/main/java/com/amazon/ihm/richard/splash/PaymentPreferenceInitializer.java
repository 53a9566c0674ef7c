/*
 * Checks during splash whether the customer's account has a default payment preference, and skips
 * the remote lookup once an earlier lookup has found one. A boolean in the default shared
 * preferences decides whether the check runs at all. When the check runs, initialize signals the
 * configuration start and schedules a GetPaymentPreferenceTask, and its callback settles the
 * outcome. A single metric event is built per call and recorded on each of the five paths, with
 * one of its five counters raised to 1.
 */
package com.amazon.ihm.richard.splash;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.payments.GetPaymentPreferenceTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for checking that the customer has set up their account with a default payment
 * preference. If not, the configuration is reported as incomplete so that one can be set up.
 */
public class PaymentPreferenceInitializer implements Initializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceInitializer.class);
    private final SplashActivity activity;
    private final FenceClient fenceClient;
    private final MetricsFactory metricsFactory;

    /**
     * Package-level factory that gives the same result as calling the public constructor.
     */
    static final PaymentPreferenceInitializer newInstance(SplashActivity activity) {
        return new PaymentPreferenceInitializer(activity);
    }

    public PaymentPreferenceInitializer(SplashActivity activity) {
        this.activity = activity;
        // Both collaborators are read from the application object reached through the activity's
        // context.
        this.fenceClient = RichardApplication.fromContext(activity).getFenceClient();
        this.metricsFactory = RichardApplication.fromContext(activity).getMetricsFactory();
    }

    @Override
    public void initialize(final InitializerCallback callback) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default is true, so a fresh install or cleared preferences always run the lookup;
        // only a lookup that returns a non-null preference writes false.
        final boolean paymentPreferenceCheckRequired = sharedPreferences.getBoolean("PaymentPreferenceCheckRequired", true);
        final MetricEvent metricEvent = this.metricsFactory.createMetricEvent("IhmRichard-prod", "PaymentPreferenceInitializer");

        // Every counter is added at 0 first so that each recorded event carries all five names;
        // each path below then raises exactly one of them to 1.
        metricEvent.addCounter("Error", 0.0);
        metricEvent.addCounter("Success", 0.0);
        metricEvent.addCounter("PreferenceAlreadySet", 0.0);
        metricEvent.addCounter("MissingPaymentPreference", 0.0);
        metricEvent.addCounter("Abandoned", 0.0);

        if (!paymentPreferenceCheckRequired) {
            LOGGER.debug("Payment preference already set, not running check");
            // This path never called onConfigurationStart, so it completes without a matching
            // onConfigurationEnd.
            callback.onComplete();
            metricEvent.addCounter("PreferenceAlreadySet", 1.0);
            metricsFactory.record(metricEvent);
            return;
        }

        // Paired with onConfigurationEnd in completeCallback; the missing-preference path below
        // never reaches that end call.
        callback.onConfigurationStart("PaymentPreference");

        RichardApplication.fromContext(activity).getTaskScheduler()
                .schedule(new GetPaymentPreferenceTask(fenceClient, new CancellableCallback<String>() {
            @Override
            public void onCancel() {
                LOGGER.error("GetPaymentPreference onCancel");
                metricEvent.addCounter("Abandoned", 1.0);
                completeCallback(callback, metricEvent);
            }

            @Override
            public void onSuccess(final String preference) {

                // A null result means there is no default preference. The metric is recorded here
                // directly, and the callback gets onIncompleteConfiguration instead of
                // onConfigurationEnd or onComplete. The flag stays true, so the lookup runs again
                // on the next initialize.
                if (preference == null) {
                    LOGGER.debug("No default payment preference found, will launch payment settings");
                    metricEvent.addCounter("MissingPaymentPreference", 1.0);
                    metricsFactory.record(metricEvent);
                    callback.onIncompleteConfiguration("PaymentPreference");
                    return;
                }

                // Clearing the flag makes later initialize calls take the early-return path; apply
                // writes the change asynchronously.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PaymentPreferenceCheckRequired", false).apply();

                metricEvent.addCounter("Success", 1.0);

                completeCallback(callback, metricEvent);
            }

            @Override
            public void onException(Exception e) {
                // A failed lookup does not block the splash flow, and the flag is left true, so
                // the lookup is retried on the next initialize.
                LOGGER.error("Unable to get payment preference, going to proceed to next initializer", e);
                metricEvent.addCounter("Error", 1.0);
                completeCallback(callback, metricEvent);
            }
        }));
    }

    /**
     * Shared by the cancel, success and error paths: the metric is recorded, then the
     * configuration is ended, then the whole step is completed, in that order.
     */
    private void completeCallback(InitializerCallback callback, MetricEvent metricEvent) {
        this.metricsFactory.record(metricEvent);
        callback.onConfigurationEnd("PaymentPreference");
        callback.onComplete();
    }

    @Override
    public boolean isOneTime() {
        return true;
    }
}
