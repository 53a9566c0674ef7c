/*
 * Shows the legal page and routes its buttons to help pages. onCreateView inflates the layout,
 * binds the buttons through ButterKnife, takes the metrics factory from the application and
 * reports a page-load success. Each click records a one-count metric named after its button, then
 * builds a help-node viewer for a fixed node id and title and hands it to the fragment delegate to
 * display. The click handlers read metricsFactory, so they need onCreateView to have run first.
 */
package com.amazon.ihm.richard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.RichardFragmentBase;

/**
 * Populates the legal page in the app.
 */
public class LegalFragment extends RichardFragmentBase {

    /**
     * Help node id of the terms of use page.
     */
    public static final String TERMS_OF_USE_HELP_NODE_ID = "202102760";

    /**
     * Help node id of the conditions of use page.
     */
    public static final String CONDITIONS_OF_USE_HELP_NODE_ID = "508088";

    /**
     * Help node id of the privacy policy page.
     */
    public static final String PRIVACY_POLICY_HELP_NODE_ID = "468496";

    /**
     * Help node id of the third party licensing page.
     */
    public static final String THIRD_PARTY_LICENSING_HELP_NODE_ID = "202102780";

    /**
     * Implements the standard fragment delegation for this fragment.
     */
    private FragmentDelegate fragmentDelegate;

    private MetricsFactory metricsFactory;

    private PageLoadProfiler pageLoadProfiler;

    /**
     * A default delegate is made here, so the click handlers work even if setFragmentDelegate is
     * never called.
     */
    public LegalFragment() {

        fragmentDelegate = new FragmentDelegateImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View legal = inflater.inflate(R.layout.legal, container, false);
        // Binding must follow inflation because the buttons are looked up inside the inflated
        // view.
        ButterKnife.bind(this, legal);

        final Context context = getActivity();
        final RichardApplication application = RichardApplication
                .fromContext(context);

        // This is the only place metricsFactory is assigned, and every click handler depends on
        // it.
        metricsFactory = application.getMetricsFactory();
        pageLoadProfiler = new PageLoadProfiler(metricsFactory,
                "LegalPage");
        // Success is reported as soon as the view is built, with no later loading step to wait
        // for.
        pageLoadProfiler.onSuccess();

        return legal;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind in onCreateView and releases those bindings once the view is gone.
        ButterKnife.unbind(this);
    }

    @OnClick(R.id.legal_privacy_policy_button)
    void onLegalPrivacyPolicyButtonClick() {
        // Each click records its own event with a counter of 1 under a button-specific name, so
        // the three buttons are counted separately.
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "LegalPage");
        metricEvent.addCounter("PrivacyPolicy", 1);
        metricsFactory.record(metricEvent);
        Activity context = getActivity();
        HelpNodeViewerFragment fragment = HelpNodeViewerFragment.builder()
                .withNodeId(PRIVACY_POLICY_HELP_NODE_ID).withTitle(
                        R.string.legal_privacy_policy_button).build();
        // The delegate decides how the viewer is shown; this fragment only builds it.
        fragmentDelegate.loadFragment(context, fragment);
    }

    @OnClick(R.id.legal_licensing_button)
    void onLegalLicensingButtonClick() {
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "LegalPage");
        metricEvent.addCounter("Attributions", 1);
        metricsFactory.record(metricEvent);
        Activity context = getActivity();
        HelpNodeViewerFragment fragment = HelpNodeViewerFragment.builder()
                .withNodeId(THIRD_PARTY_LICENSING_HELP_NODE_ID).withTitle(
                        R.string.legal_licensing_button).build();
        fragmentDelegate.loadFragment(context, fragment);
    }

    @OnClick(R.id.legal_terms_of_use_button)
    void onLegalTermsOfUseButtonClick() {
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "LegalPage");
        metricEvent.addCounter("Terms", 1);
        metricsFactory.record(metricEvent);
        Activity context = getActivity();
        HelpNodeViewerFragment fragment = HelpNodeViewerFragment.builder()
                .withNodeId(TERMS_OF_USE_HELP_NODE_ID).withTitle(
                        R.string.legal_terms_of_use_button).build();
        fragmentDelegate.loadFragment(context, fragment);
    }

    /**
     * Package-private so code in this package can swap the delegate created in the constructor.
     */
    void setFragmentDelegate(FragmentDelegate fragmentDelegate) {
        this.fragmentDelegate = fragmentDelegate;
    }

    @Override
    public int getHeader() {
        // The string resource returned here serves as the page's header title.
        return R.string.legal_title;
    }
}
