/*
 * Builds an error dialog for a throwable. build records a metric, then takes the title and message
 * from caller-supplied values or from ErrorReporter's classification of the throwable. It adds
 * Retry only for retryable errors, always adds Cancel, and adds a Wi-Fi settings button for
 * network problems. The retry and cancel runnables set through the chained setters start as
 * no-ops, and every build also files a report through ErrorReporter.
 */
package com.amazon.ihm.richard.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.deeplinking.DeepLinkValidationException;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorBuilder {
  private static final Logger LOGGER = LoggerFactory.getLogger(ErrorBuilder.class);

  private static final ImmutableSet<Class<? extends Throwable>> NETWORK_EXCEPTIONS =
      ImmutableSet.<Class<? extends Throwable>>builder()
          .add(IOException.class)
          .add(NetworkException.class)
          .build();

  /**
   * Public, and lists two separate NonRetryableException types: one from the fence package and one
   * from this package.
   */
  public static final ImmutableSet<Class<? extends Throwable>> NON_RETRYABLE_EXCEPTIONS =
      ImmutableSet.<Class<? extends Throwable>>builder()
          .add(com.amazon.ihm.fence.NonRetryableException.class)
          .add(NonRetryableException.class)
          .add(UntrustedHostException.class)
          .add(DeepLinkValidationException.class)
          .build();

  private static final ImmutableSet<Class<? extends Throwable>> AUTHENTICATION_EXCEPTIONS =
      ImmutableSet.<Class<? extends Throwable>>builder()
          .add(AuthenticatedURLConnection.AuthenticationFailureIOException.class)
          .build();

  /**
   * -1 means no title was set, and build compares against it to choose between the default and
   * explicit text.
   */
  @StringRes private int title = -1;
  private String message;
  /**
   * This feature name is passed to ErrorReporter unless withFeature replaces it.
   */
  private String feature = "Unspecified";

  /**
   * The no-op defaults mean a button click does nothing harmful when no runnable was supplied.
   */
  private Runnable onRetry = new Runnable() { public void run() {} };
  private Runnable onCancel = new Runnable() { public void run() {} };

  private final MetricsFactory metricsFactory;
  private final Context context;
  private final Activity activity;
  private final Throwable throwable;

  public ErrorBuilder(@NonNull Activity activity, @NonNull Throwable throwable) {
    // The application context serves metrics and ErrorReporter. The activity itself is kept to
    // create the dialog and to start the settings screen.
    this.context = activity.getApplicationContext();
    RichardApplication richardApplication = RichardApplication.fromContext(context);
    this.activity = activity;
    this.metricsFactory = richardApplication.getMetricsFactory();
    this.throwable = throwable;
  }

  public ErrorBuilder onRetry(Runnable runnable) {
    this.onRetry = runnable;
    return this;
  }

  public ErrorBuilder onCancel(Runnable runnable) {
    this.onCancel = runnable;
    return this;
  }

  public ErrorBuilder withTitle(@StringRes int title) {
    this.title = title;
    return this;
  }

  public ErrorBuilder withMessage(@StringRes int message) {
    if (this.activity == null) {
      AndroidUtils.dCheck(LOGGER, "Trying to set a message without an activity.");
      return this;
    }

    this.message = this.activity.getString(message);
    return this;
  }

  public ErrorBuilder withFeature(@NonNull String feature) {
    // Null or empty names fail with IllegalArgumentException, so a stored feature is never blank.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(feature));
    this.feature = feature;
    return this;
  }

  public ErrorBuilder withMessage(@Nullable String message) {
    this.message = message;
    return this;
  }

  public Dialog build() {
    MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "ErrorBuilder");
    ProxyAlertDialogBuilder dialogBuilder = new ProxyAlertDialogBuilder(activity);

    MetricsHelper.annotate(metricEvent, throwable);
    metricsFactory.record(metricEvent);

    // Setting only one of title and message just logs a warning. The explicit branch below still
    // runs, and the missing part is left unset.
    if ((message != null && title == -1) || (title != -1 && message == null)) {
      LOGGER.warn("Both title and message must be set");
    }

    ErrorReporter.Classification classification = ErrorReporter.classify(throwable);
    // Default text is chosen in priority order: authentication error, then no network, then a
    // probable network error, then general text whose body depends only on retryability.
    if (message == null && title == -1) {
      if (classification.isAuthenticationError()) {
        dialogBuilder.setTitle(R.string.error_dialog_authentication_error_header);
        dialogBuilder.setMessage(R.string.error_dialog_authentication_error_body);
      } else if (classification.isNoNetworkDetected()) {
        dialogBuilder.setTitle(R.string.error_dialog_no_network_header);
        dialogBuilder.setMessage(R.string.error_dialog_no_network_body);
      } else if (classification.isProbablyNetworkError()) {
        dialogBuilder.setTitle(R.string.error_dialog_poor_network_header);
        dialogBuilder.setMessage(R.string.error_dialog_poor_network_body);
      } else {
        dialogBuilder.setTitle(R.string.error_dialog_general_header);
        if (classification.isRetryable()) {
          dialogBuilder.setMessage(R.string.error_dialog_general_body);
        } else {
          dialogBuilder.setMessage(R.string.error_dialog_general_body_nonretryable);
        }
      }
    } else {
      if (title != -1) {
        dialogBuilder.setTitle(title);
      }
      dialogBuilder.setMessage(message);
    }

    // Whether Retry appears depends only on the classification, even when the title and message
    // were supplied by the caller.
    if (classification.isRetryable()) {
      dialogBuilder.setPositiveButton(R.string.error_dialog_retry, new OnClickListenerAdapter(onRetry));
    }
    dialogBuilder.setNegativeButton(R.string.error_dialog_cancel, new OnClickListenerAdapter(onCancel));

    // The Wi-Fi button is added only if some activity can handle the settings intent. Otherwise
    // the dialog keeps just Retry and Cancel.
    if (classification.isProbablyNetworkError() || classification.isNoNetworkDetected()) {
      final Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      if (AndroidUtils.canHandleIntent(activity.getPackageManager(), wifiSettingsIntent)) {
        dialogBuilder.setNeutralButton(R.string.error_dialog_open_wifi_settings,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(wifiSettingsIntent);
              }
            });
      } else {
        LOGGER.debug("WiFi settings not supported");
      }
    }

    // Cancelling by back press skips the negative button, so this listener makes it run the same
    // cancel runnable.
    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        ErrorBuilder.this.onCancel.run();
      }
    });

    // The report is filed during build, whether or not the returned dialog is ever shown.
    new ErrorReporter(context, throwable, feature, true).report();

    return dialogBuilder.create();
  }

  /**
   * Wraps a Runnable as a dialog click listener and ignores which dialog and button were clicked.
   */
  private static class OnClickListenerAdapter implements DialogInterface.OnClickListener {
    private final Runnable onClickListener;

    public OnClickListenerAdapter(Runnable onClickListener) {
      this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      onClickListener.run();
    }
  }
}
