package com.amazon.ihm.richard.marketing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.promotions.PromotionsManager;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.WebViewFragment;
import com.amazon.ihm.richard.util.WebViewFragmentBase;
import com.google.common.base.Strings;

/**
 * Displays current promotions to the customer, loaded from the server in a
 * webview.  Also supports loading a Promotions detail page, which is the same
 * view with an additional path parameter for the detail. Use the
 * {@link PromotionsFragment#newInstance()} factory method to create list page, or
 * {@link PromotionsFragment#newInstance(String)} to create detail page.
 */
public class PromotionsFragment extends WebViewFragmentBase implements WebViewFragment {

    // Marks all promotions as viewed after a delay while on the list page.
    // The detail page only marks its own promotion as viewed.
    private Handler markAllPromotionsViewedHandler;
    /**
     * At most one mark-all run is pending at a time, because it is removed on pause and before
     * every repost.
     */
    private Runnable markAllPromotionsViewedRunnable;

    private PromotionsManager promotionsManager;
    private FeatureManager featureManager;

    private String promotionId;

    private String urlToLoad;
    private String pageFeature;

    /**
     * Provide a new instance of the PromotionsFragment, at the top
     * level, without detail information provided.
     * @return the fragment
     */
    public static PromotionsFragment newInstance() {
        return new PromotionsFragment();
    }

    /**
     * Provide a new instance of the PromotionsFragment that will show
     * a detail page.
     * @param promoId promotion id to load for detail
     * @return the fragment
     */
    public static PromotionsFragment newInstance(String promoId) {
        Bundle arguments = new Bundle();
        arguments.putString("PromotionId", promoId);
        PromotionsFragment fragment = new PromotionsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String getUrlToLoad() {
        // The URL is built once and cached, so the detail-page metric and clickstream event fire
        // only on the first call. promotionId must be set by onAttach before this point. For id
        // "abc" the path is "/promotions/abc".
        if (urlToLoad == null) {
            if (isPromotionIdPresent()) {
                MetricEvent promotionEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "PromotionDetailsPage");
                promotionEvent.addCounter("PromotionDetailsAttempt", 1);
                clickstreamMetricsHelper.logAppEvent("PromotionDetails", promotionId);
                metricsFactory.record(promotionEvent);

                urlToLoad = initializeUrl("/promotions/" + promotionId);
            } else {
                urlToLoad = initializeUrl("/promotions");
            }
        }
        return urlToLoad;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments (newInstance()), promotionId stays null and the list page is
            // shown.
            promotionId = arguments.getString("PromotionId");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on the looper of the thread calling onCreate, so the delayed runnable runs on that
        // same thread.
        this.markAllPromotionsViewedHandler = new Handler(Looper.myLooper());
        this.markAllPromotionsViewedRunnable = new Runnable() {
            @Override
            public void run() {
                // The delayed run can arrive after the fragment has left the resumed state.
                if (isFragmentValidAndResumed()) {
                    promotionsManager.markAllPromotionsViewed();
                }
            }
        };
        this.promotionsManager = RichardApplication.fromContext(getContext()).getPromotionsManager();
        this.featureManager = RichardApplication.fromContext(getContext()).getFeatureManager();
    }

    @Override
    protected String getPageFeature() {
        if (pageFeature == null) {
            pageFeature = "Promotions.PromotionList";
            // An empty promotionId counts as the list page, matching getUrlToLoad.
            if (isPromotionIdPresent()) {
                pageFeature = "Promotions.PromotionDetails";
            }
        }
        return pageFeature;
    }

    private boolean isPromotionIdPresent() {
        return !Strings.isNullOrEmpty(promotionId);
    }

    /**
     * Updates the viewed status once the page has finished loading.
     */
    @Override
    public void onPageFinished() {
        super.onPageFinished();
        updatePromotionViewedStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending mark-all so a paused page never marks promotions as viewed.
        markAllPromotionsViewedHandler.removeCallbacks(markAllPromotionsViewedRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before a successful load, onPageFinished starts the update instead.
        if (pageLoadedSuccessfully) {
            updatePromotionViewedStatus();
        }
    }

    private void updatePromotionViewedStatus() {
        // Removing first stops repeated finish and resume calls from queueing two runs, and
        // restarts the delay from now.
        markAllPromotionsViewedHandler.removeCallbacks(markAllPromotionsViewedRunnable);
        if (isPromotionIdPresent()) {
            if (isFragmentValidAndResumed()) {
                // A detail page marks only its own promotion, at once and without delay.
                promotionsManager.markPromotionViewed(promotionId);
            }
        } else {
            markAllPromotionsViewedHandler.postDelayed(markAllPromotionsViewedRunnable,
                    FeatureHelper.getTimeToMarkAllPromotionsAsViewed(featureManager));
        }
    }

    /**
     * Header string resource id.
     */
    @Override
    public int getHeader() {
        return R.string.special_offers_header;
    }

    @Override
    protected String getMetricName() {
        return "PromotionsPage";
    }
}
