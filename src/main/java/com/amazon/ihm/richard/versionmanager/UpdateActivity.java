/*
 * Shows the update screen. On each resume it fills and displays a deprecation notice from
 * FeatureHelper texts, then either starts an update check at once or fetches the customer's first
 * name in the background for a greeting, depending on intent extras. An update check, started by
 * that extra or the update button, creates a PageLoadProfiler and opens the Amazon Appstore or
 * Google Play entry for this package. If that fails, it falls back to the Play website, then
 * closes the task with finishAffinity. The deprecation button opens a fixed deep link and records
 * clickstream counters. Services and bound views come from onCreate, which every later method
 * relies on.
 */
package com.amazon.ihm.richard.versionmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.DeprecationModalUsageInfo;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.TextViewWithFont;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateActivity extends AppCompatActivity implements InsecureActivity {

    public static final String INTENT_DATA = "richard://UpdateActivity";

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateActivity.class);

    private AuthenticationManager authenticationManager;
    private TaskScheduler taskScheduler;
    private MetricsFactory metricsFactory;
    private PageLoadProfiler pageLoadProfiler;
    private FeatureManager featureManager;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;

    @Bind(R.id.update_view)
    LinearLayout updateView;
    @Bind(R.id.progress_bar)
    ProgressBar progressBar;
    @Bind(R.id.progress_text)
    TextView updateText;

    @Bind(R.id.update_title)
    TextView updateTitle;
    @Bind(R.id.update_message_text)
    TextView updateMessage;
    @Bind(R.id.update_button)
    Button updateButton;

    @Bind(R.id.persisted_deprecation_view)
    LinearLayout persistedDeprecationView;
    @Bind(R.id.deprecation_warning_image)
    ImageView warningIcon;
    @Bind(R.id.deprecation_title)
    TextViewWithFont deprecationTitle;
    @Bind(R.id.deprecation_subtitle)
    TextViewWithFont deprecationSubtitle;
    @Bind(R.id.deprecation_message)
    TextViewWithFont deprecationMessage;
    @Bind(R.id.deprecation_button)
    Button deprecationButton;

    private SharedPreferences sharedPreferences;

    /**
     * Set on every onResume from the boolean extra blocking_update, which is false when absent.
     * onBackPressed uses it to choose between closing the whole task and a normal back.
     */
    private boolean isBlocking;

    /**
     * The layout must be set before the toolbar lookup and ButterKnife.bind, since both search the
     * inflated view hierarchy. The services fetched here are used by onResume and the click
     * handlers.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        Toolbar toolbar = (Toolbar) ButterKnife.findById(this, R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.update_header);
        }

        RichardApplication application = RichardApplication.fromContext(this);
        this.authenticationManager = application.getAuthenticationManager();
        this.taskScheduler = application.getTaskScheduler();
        this.featureManager = application.getFeatureManager();
        this.metricsFactory = application.getMetricsFactory();
        this.clickstreamMetricsHelper = application.getClickstreamMetricsHelper();

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ButterKnife.bind(this);
    }

    /**
     * Runs on every return to the screen, so the notice is refilled and the extras are re-read
     * each time. When auto_start_downloading_update is true the greeting is skipped, because
     * checkForUpdate hides the title anyway.
     */
    @Override
    protected void onResume() {
        super.onResume();

        configurePersistentDeprecationMessage();

        isBlocking = getIntent().getBooleanExtra("blocking_update", false);
        boolean shouldStartDownloadingUpdate = getIntent().getBooleanExtra("auto_start_downloading_update", false);
        if (shouldStartDownloadingUpdate) {
            checkForUpdate();
        } else {
            populateCustomerName();
        }
    }

    private void configurePersistentDeprecationMessage() {
        // Records that the persistent notice has been shown. apply writes asynchronously, so the
        // flag may not be on disk yet when this method returns.
        sharedPreferences.edit().putBoolean("has_seen_persistent_deprecation_modal", true).apply();

        // Looks up the same id ButterKnife already bound, so the field is set to the view found in
        // the current content.
        persistedDeprecationView = (LinearLayout) findViewById(R.id.persisted_deprecation_view);

        final Context applicationContext = getApplicationContext();
        deprecationTitle.setText(FeatureHelper.getDeprecationModalTitle(featureManager, applicationContext));
        deprecationSubtitle.setText(FeatureHelper.getDeprecationModalPersistedSubtitle(featureManager, applicationContext));
        deprecationMessage.setText(FeatureHelper.getDeprecationModalMessage(featureManager, applicationContext));
        deprecationButton.setText(FeatureHelper.getDeprecationModalButton(featureManager, applicationContext));
        warningIcon.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.warning_icon));

        persistedDeprecationView.setVisibility(View.VISIBLE);
        // INVISIBLE hides the update view while it still takes its space in the layout, unlike
        // GONE.
        updateView.setVisibility(View.INVISIBLE);
    }

    @OnClick(R.id.update_button)
    public void onClick() {
        checkForUpdate();
    }

    protected void populateCustomerName() {
        updateTitle.setVisibility(View.INVISIBLE);

        CancellableCallback<String> callback = new CancellableCallback<String>() {
            @Override
            public void onCancel() {
                LOGGER.debug("Not setting customer name since the fragment is no longer visible");
            }

            @Override
            public void onSuccess(final String customerName) {
                setCustomerName(customerName);
            }

            // On failure the greeting still appears through the empty-name fallback, and the
            // exception is reported under AppUpdate.CustomerName.
            @Override
            public void onException(Exception e) {
                LOGGER.error("Could not retrieve customer name");
                setCustomerName("");
                new ErrorReporter(UpdateActivity.this, e, "AppUpdate.CustomerName").report();
            }

            private void setCustomerName(final String customerName) {
                LOGGER.debug("Setting customer name");
                // A null or empty name gives fallback_hello_message; any other name becomes the
                // format argument of hello_message.
                if (Strings.isNullOrEmpty(customerName)) {
                    updateTitle.setText(getString(R.string.fallback_hello_message));
                } else {
                    updateTitle.setText(getString(R.string.hello_message, customerName));
                }
                updateTitle.setVisibility(View.VISIBLE);
            }
        };

        // getCustomerFirstName runs inside the scheduled task rather than on the calling thread.
        // Its result or exception is delivered to the callback above.
        taskScheduler.schedule(new ExceptionHandlingAsyncTask<Void, Void, String>(callback) {
            @Override
            protected String doInBackgroundInternal(final Void... params) throws Exception {
                return authenticationManager.getCustomerFirstName();
            }
        });
    }

    /**
     * Opens a fixed deep link with ACTION_VIEW. The tap counter is logged in finally, so a
     * successful open records only TapOpenMshopDeprecationModal. A failed open records
     * MshopDeeplinkLoadFailed and then that counter. Both events use the app version read before
     * the attempt.
     */
    @OnClick(R.id.deprecation_button)
    void onGoToMshopButtonClicked() {
        String destination = "https://dl.shop.example/redirect/ref=mm_1_ago_US_ENG_ALL_ALL_AP_OTH_AO_NP_INSTORECODE?campaignId=eV2BmO&failureMode=AppStoreDDL&url=https%3A%2F%2Fwww.shop.example%2Finstorecode";
        LOGGER.debug("Opening destination {}", destination);

        String appVersionMetric = clickstreamMetricsHelper.getAppVersionMetric();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
        } catch (Exception e) {
            LOGGER.error("Unable to process destination '{}'", destination, e);
            logMetricEvent("MshopDeeplinkLoadFailed", DeprecationModalUsageInfo.getTapOpenMshopDeprecationModalUsageInfo(appVersionMetric));
        } finally {
            logMetricEvent("TapOpenMshopDeprecationModal", DeprecationModalUsageInfo.getTapOpenMshopDeprecationModalUsageInfo(appVersionMetric));
        }
    }

    /**
     * Builds a clickstream event named DeprecationModal with the given usage info, adds the
     * counter with value 1.0 and records it through the factory taken in onCreate.
     */
    private void logMetricEvent(final String counterName, final UsageInfo deprecationModalUsageInfo) {
        RichardApplication richardApplication = RichardApplication.fromContext(getApplicationContext());
        MetricEvent metricEvent = richardApplication.getClickstreamMetricsHelper()
                .createClickStreamMetricEvent("DeprecationModal", null, deprecationModalUsageInfo);
        metricEvent.addCounter(counterName, 1.0);
        metricsFactory.record(metricEvent);
    }

    /**
     * Hides the button, message and title and shows the checking text before leaving for the
     * store. Each call makes a new PageLoadProfiler, replacing any earlier one, and openAppstore
     * fills in that profiler's event.
     */
    protected void checkForUpdate() {
        updateButton.setVisibility(View.INVISIBLE);
        updateMessage.setVisibility(View.INVISIBLE);
        updateTitle.setVisibility(View.INVISIBLE);
        updateText.setText(R.string.update_check);

        MetricsFactory metricsFactory = RichardApplication.fromContext(this)
                .getMetricsFactory();
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "UpdateActivity");
        final MetricEvent metricEvent = pageLoadProfiler.getMetricEvent();
        openAppstore(metricEvent);
    }

    private void openAppstore(final MetricEvent metricEvent) {
        LOGGER.debug("Update of app requested");
        // Returns without opening a store or finishing the task when there is no profiler or no
        // event.
        if (pageLoadProfiler == null || pageLoadProfiler.getMetricEvent() == null) {
            LOGGER.error("Page load profiler or metric is null, can happen when activity is no longer valid, aborting");
            return;
        }
        // All three outcome counters start at zero so each event carries every one of them; the
        // branch taken below then adds 1 to its own counter.
        metricEvent.addCounter("AmazonAppstoreOpened", 0);
        metricEvent.addCounter("GooglePlaystoreOpened", 0);
        metricEvent.addCounter("AppstoreOpenFailed", 0);

        final String packageName = getPackageName();
        boolean isAmazonClient = AndroidUtils.isAmazonAppstoreClient(this);
        String uriString = getApkUpdateUri(isAmazonClient, packageName);

        LOGGER.debug("Update available at {}", uriString);
        // If no app handles the store URI, startActivity throws and the catch opens the
        // update_play_store_url page, formatted with the package name, instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
            metricEvent.addCounter(isAmazonClient ? "AmazonAppstoreOpened" : "GooglePlaystoreOpened", 1);
        } catch (Exception e) {
            LOGGER.error("App store not found, defaulting to Google play website", e);
            metricEvent.addCounter("AppstoreOpenFailed", 1);
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(getString(R.string.update_play_store_url), packageName))));
        } finally {
            // The profiler is marked successful on both the store path and the fallback path.
            pageLoadProfiler.onSuccess();
        }

        // finishAffinity closes this activity and those below it in the same task, so once the
        // store opens the app is left rather than returning to this screen.
        finishAffinity();
    }

    protected String getApkUpdateUri(final boolean isAmazonClient, final String packageName) {
        String uriString;
        if (isAmazonClient) {
            uriString = "amzn://apps/android?p=" + packageName;
        } else {
            uriString = "market://details?id=" + packageName;
        }
        return uriString;
    }

    /**
     * A profiler left from any update check is reported as abandoned whenever the activity stops.
     * One still exists after openAppstore, since the field is never cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onAbandoned();
        }
    }

    @Override
    public void onBackPressed() {
        // A blocking update closes the whole task instead of going back
        if (isBlocking) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
