/*
 * Handles the account-change broadcast by recording one metric event for it and, when the action
 * matches the account removal action, running user deregistration on the application's task
 * scheduler. goAsync keeps the broadcast pending until that background task ends. The finally
 * block records the event on every exit from the try block: a null intent, an unexpected action, a
 * scheduled task or a thrown exception.
 */
package com.amazon.ihm.richard.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts user deregistration broadcasts as received from the account
 * manager.
 */
public class UserDeregisteredReceiver extends BroadcastReceiver {

    /**
     * Intent from Account Manager on account change/deregistration.
     */
    public static final String INTENT_ACTION_ACCOUNT_REMOVAL =
            "com.amazon.identity.action.ACCOUNT_FOR_PACKAGE_CHANGED";

    /**
     * Intent filter permission to perform this action.
     */
    public static final String PERMISSION_ACCOUNT_CHANGED =
            "com.amazon.dcp.sso.permission.account.changed";

    private static final Logger LOGGER = LoggerFactory.getLogger(
            UserDeregisteredReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        MetricsFactory metricsFactory = RichardApplication.fromContext(context).getMetricsFactory();
        MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod",
                "UserDeregisteredReceiver");
        try {
            // A null intent returns before the counters are added, so its recorded event carries
            // neither counter.
            if (intent == null) {
                LOGGER.debug("Got null intent. Ignoring.");
                return;
            }
            String intentAction = intent.getAction();
            // Both counters are added at zero first, so each event for a non-null intent reports
            // them even when nothing goes wrong.
            event.addCounter("Error", 0);
            event.addCounter("UnexpectedIntent", 0);

            // Only a non-empty action is attached, but a null action still reaches the check below
            // and is counted as unexpected.
            if (!Strings.isNullOrEmpty(intentAction)) {
                event.addString("IntentAction", intentAction);
            }
            if (!INTENT_ACTION_ACCOUNT_REMOVAL.equals(intentAction)) {
                LOGGER.warn("Got unexpected action. Ignoring.");
                event.addCounter("UnexpectedIntent", 1);
                return;
            }

            LOGGER.debug("Got user de-registration message. ");

            final RichardApplication application = RichardApplication.fromContext(context);

            // goAsync lets the broadcast outlive onReceive, and finish in the task's finally
            // releases it even if deregistration throws.
            final BroadcastReceiver.PendingResult result = goAsync();
            application.getTaskScheduler().schedule(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        application.getAuthenticationManager().handleRemoteUserDeregistration();
                    } finally {
                        if (result != null) {
                            result.finish();
                        }
                    }
                    return null;
                }
            }, TaskPriority.MEDIUM);
        } catch (final Exception e) {
            event.addCounter("Error", 1);
            MetricsHelper.annotate(event, e);
            // The exception is rethrown after annotation, and the finally block still records the
            // event with Error set to 1.
            throw e;
        } finally {
            metricsFactory.record(event);
        }

    }
}
