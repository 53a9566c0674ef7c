/*
 * Shows a dialog whose title, subtitle, message and button text come from FeatureHelper, with a
 * button that opens MSHOP_DEEPLINK_URI through DeepLinkManager and a close button. onCreate has to
 * run first, because it caches the context and the application services that view setup, the click
 * handlers and logMetricEvent use. Closing and a successful deep link both go through closeModal,
 * which stores false under should_show_deprecation_modal in the default shared preferences and
 * then dismisses the dialog if it is still valid. Clickstream metrics are recorded when the view
 * is shown and when either button is tapped.
 */
package com.amazon.ihm.richard.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.deeplinking.DeepLinkManager;
import com.amazon.ihm.richard.deeplinking.DeepLinkValidationException;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.DeprecationModalUsageInfo;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.TextViewWithFont;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeprecationModalFragment extends DialogFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeprecationModalFragment.class);
    /**
     * Fixed destination passed to DeepLinkManager.handleProtocol when the main button is tapped;
     * it also appears in the debug and error log lines.
     */
    public static final String MSHOP_DEEPLINK_URI =
        "https://dl.shop.example/redirect/ref=mm_1_ago_US_ENG_ALL_ALL_AP_OTH_AO_NP_INSTORECODE" +
        "?campaignId=eV2BmO" +
        "&failureMode=AppStoreDDL" +
        "&url=https%3A%2F%2Fwww.shop.example%2Finstorecode";

    /**
     * These fields are package-private because DeprecationModalFragment$$ViewBinder assigns them
     * directly during ButterKnife.bind in onCreateView. They are reset to null in onDestroyView,
     * so they may only be used while the view exists.
     */
    @Bind(R.id.deprecation_warning_image) ImageView warningIcon;
    @Bind(R.id.deprecation_title) TextViewWithFont title;
    @Bind(R.id.deprecation_subtitle) TextViewWithFont subtitle;
    @Bind(R.id.deprecation_message) TextViewWithFont deprecationMessage;
    @Bind(R.id.deprecation_button) Button button;
    @Bind(R.id.modal_close_button) Button closeButton;

    private FeatureManager featureManager;
    private Context context;
    private RichardApplication application;
    private DeepLinkManager deepLinkManager;
    private MetricsFactory metricsFactory;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;

    public static DeprecationModalFragment newInstance() {
        return new DeprecationModalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because logMetricEvent reads it later. onCreate runs after the fragment
        // is attached, so getContext() has a value here.
        context = getContext();
        application = RichardApplication.fromContext(context);
        featureManager = application.getFeatureManager();
        deepLinkManager = application.getDeepLinkManager();
        clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
        metricsFactory = application.getMetricsFactory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deprecation_modal_view, container, false);
        // Must come before the setText calls below, because the view fields are null until bind
        // runs.
        ButterKnife.bind(this, view);

        title.setText(FeatureHelper.getDeprecationModalTitle(featureManager, getContext()));
        subtitle.setText(FeatureHelper.getDeprecationModalSubtitle(featureManager, getContext()));
        deprecationMessage.setText(FeatureHelper.getDeprecationModalMessage(featureManager, getContext()));
        button.setText(FeatureHelper.getDeprecationModalButton(featureManager, getContext()));
        warningIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.warning_icon));

        // Read once and captured by the close listener, so a close tap reports the value taken
        // when the view was created.
        final String appVersionMetric = clickstreamMetricsHelper.getAppVersionMetric();

        View.OnClickListener closeModal = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickstreamMetricsHelper.logClickstreamMetric(
                        "DeprecationModal",
                        DeprecationModalUsageInfo.getTapOnCloseDeprecationModalUsageInfo(appVersionMetric)
                );
                closeModal();
            }
        };

        closeButton.setOnClickListener(closeModal);
        // Recorded each time the view is created, so recreating the fragment's view counts as
        // another showing.
        logMetricEvent(
            "DeprecationModalShown",
            DeprecationModalUsageInfo.getDeprecationModalShownUsageInfo(appVersionMetric)
        );
        setStyle(STYLE_NORMAL, R.style.DialogFragment);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Let the dialog span the full width
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog. The layout is set after
        // super.onStart, so the window fills the width and wraps its content in height.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Called through the debounced listener set by the view binder. The host must be a
     * RichardActivity, since getActivity() is cast to it. On success the dialog closes. On
     * DeepLinkValidationException the dialog stays open and a MshopDeeplinkLoadFailed counter is
     * recorded. The finally block records TapOpenMshopDeprecationModal in both cases, so a failed
     * tap produces two events.
     */
    @OnClick(R.id.deprecation_button)
    void onGoToMshopButtonClicked() {
        LOGGER.debug("Opening destination {}", MSHOP_DEEPLINK_URI);
        String appVersionMetric = clickstreamMetricsHelper.getAppVersionMetric();

        try {
            deepLinkManager.handleProtocol((RichardActivity) getActivity(), MSHOP_DEEPLINK_URI);
            closeModal();
        } catch (DeepLinkValidationException e) {
            LOGGER.error("Unable to process destination '{}'", MSHOP_DEEPLINK_URI, e);
            logMetricEvent(
                "MshopDeeplinkLoadFailed",
                DeprecationModalUsageInfo.getTapOpenMshopDeprecationModalUsageInfo(appVersionMetric)
            );
        } finally {
            logMetricEvent(
                "TapOpenMshopDeprecationModal",
                DeprecationModalUsageInfo.getTapOpenMshopDeprecationModalUsageInfo(appVersionMetric)
            );
        }
    }

    private void closeModal() {
        // apply() updates the preferences in memory at once and writes to disk in the background,
        // so the click handler does not block on storage.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putBoolean("should_show_deprecation_modal", false)
                .apply();
        // Runs synchronously on the calling thread. dismiss is skipped when AndroidUtils reports
        // the activity or the fragment as no longer valid.
        new DismissDialogRunnable().run();
    }

    protected boolean isFragmentValid() {
        return AndroidUtils.isActivityValid(getActivity()) && AndroidUtils.isFragmentValid(this);
    }

    /**
     * Dismisses the current dialog if still attached.
     */
    private class DismissDialogRunnable implements Runnable {
        @Override
        public void run() {
            if (isFragmentValid()) {
                dismiss();
            }
        }
    }

    /**
     * Builds a clickstream event for DeprecationModal with the given usage info, adds one counter
     * named metricName with value 1 and records it through the cached metricsFactory. It depends
     * on the context and factory that onCreate stores.
     */
    private void logMetricEvent(final String metricName, final UsageInfo usageInfo) {
        MetricEvent metricEvent = RichardApplication.fromContext(context)
                .getClickstreamMetricsHelper()
                .createClickStreamMetricEvent(
                        "DeprecationModal",
                        null,
                        usageInfo
                );
        metricEvent.addCounter(metricName, 1);
        metricsFactory.record(metricEvent);
    }
}
