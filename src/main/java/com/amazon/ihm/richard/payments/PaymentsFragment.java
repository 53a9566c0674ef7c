/*
 * Hosts the payments web page in a web view: either the card-management page or a challenge page
 * for one instrument, chosen by the arguments the two factory methods store. The getters resolve
 * those arguments into a URL, a page feature and a modal flag, and cache them. The page callbacks
 * track whether the page loaded and when it was last used. That lets onResume reload a page idle
 * for over five minutes and lets onStop blank a failed one. A challenge-success redirect pops the
 * back stack, and onDetach delivers the result to the target fragment.
 */
package com.amazon.ihm.richard.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.BaseWebViewClient;
import com.amazon.ihm.richard.util.NoKeyFragment;
import com.amazon.ihm.richard.util.WebViewFragment;
import com.amazon.ihm.richard.util.WebViewFragmentBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentsFragment extends WebViewFragmentBase implements NoKeyFragment, WebViewFragment {
  private static final Logger LOGGER = LoggerFactory.getLogger(PaymentsFragment.class);

  public static final String WIDGET_TYPE_KEY = "TYPE";
  public static final String WIDGET_TYPE_MPO = "MPO";
  public static final String WIDGET_TYPE_CHALLENGE = "Challenge";
  public static final String CHALLENGE_INSTRUMENT_ID_KEY = "InstrumentId";

  /**
   * Set only when a challenge-success URL is intercepted; onDetach reports RESULT_OK with it, or
   * RESULT_CANCELED while it is null.
   */
  private Intent result;

  private String widgetType;

  private String instrumentId;

  private String pageFeature;

  private String urlToLoad;

  /**
   * Filled in by isWidgetTypePresent, so it stays false until getUrlToLoad or getPageFeature has
   * read the arguments.
   */
  private boolean isFirstTimeFlow;

  private EventBus eventBus;

  /**
   * Five minutes, i.e. 300000 ms, of idle time before onResume reloads the page.
   */
  private static final long PAGE_IDLE_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
  /**
   * Elapsed-realtime stamp of the last page start, stop or resume; null means no timeout check
   * applies, as after an error or a failed load.
   */
  private Long pageLastAccessedTime;
  /**
   * True only from onPageFinished until the next page start or error.
   */
  private boolean pageLoadedSuccessfully;

  private BaseWebViewClient paymentsWebViewClient;

  public static PaymentsFragment newManagePaymentOptionsInstance(boolean firstTimeFlow) {
    Bundle args = new Bundle();
    args.putString(PaymentsFragment.WIDGET_TYPE_KEY, PaymentsFragment.WIDGET_TYPE_MPO);
    args.putBoolean("FirstTimeFlow", firstTimeFlow);
    PaymentsFragment fragment = new PaymentsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static PaymentsFragment newCardChallengeInstance(String instrumentId,
      boolean firstTimeFlow) {
    Bundle args = new Bundle();
    args.putString(PaymentsFragment.WIDGET_TYPE_KEY, PaymentsFragment.WIDGET_TYPE_CHALLENGE);
    // The id becomes the last path segment of the challenge URL built in getUrlToLoad.
    args.putString(PaymentsFragment.CHALLENGE_INSTRUMENT_ID_KEY, instrumentId);
    args.putBoolean("FirstTimeFlow", firstTimeFlow);
    PaymentsFragment fragment = new PaymentsFragment();
    fragment.setArguments(args);
    return fragment;
  }



  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Kept for onStop, which posts the configuration-update event on it.
    this.eventBus = RichardApplication.fromContext(context).getEventBus();
  }

  @Override
  protected BaseWebViewClient createWebViewClient(Activity activity, String url, String pageFeature,
      String metricName, WebView webView) {
    paymentsWebViewClient = new BaseWebViewClient(activity, url, this, pageFeature, metricName,
        webView) {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
          URL challengeSuccessUrl = new URL(url);
          // For example the path /ChallengeSuccess/abc123 yields abc123, the text after the
          // 18-character prefix; returning true keeps the web view from loading that URL.
          if (challengeSuccessUrl.getPath().startsWith("/ChallengeSuccess/")) {
            String challengedInstrumentId = challengeSuccessUrl.getPath().substring(
                new String("/ChallengeSuccess/").length());

            // A redirect arriving while the fragment is not resumed is swallowed, and no result is
            // recorded.
            if (!isFragmentValidAndResumed()) {
              LOGGER.debug("Ignoring challenge success since fragment isn't valid and resumed.");
              return true;
            }

            // Pop the back stack in order to return to the previous fragment.
            getFragmentManager().popBackStack();
            LOGGER.info("Instrument challenge success: {}", challengedInstrumentId);
            result = new Intent();
            result.putExtra(CHALLENGE_INSTRUMENT_ID_KEY, challengedInstrumentId);
            return true;
          }
        } catch (MalformedURLException e) {
          // We will attempt to have the web view load the url.
          LOGGER.warn("Could not parse url " + url + ". Will allow webview to attempt to "
              + "load the URL.");
        }
        // Any other URL, or one that fails to parse, goes to the base client's handling.
        return super.shouldOverrideUrlLoading(view, url);
      }
    };

    return paymentsWebViewClient;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A reload happens only when a stamp exists; e.g. stopped at 1000000 ms and resumed at 1300001
    // ms gives 300001 ms elapsed, over the limit.
    if (isPageTimedOut()) {
      LOGGER.debug("Resuming but the page is timed out; reloading the page.");
      paymentsWebViewClient.loadWebViewPage();
    }

    // Restarts the idle clock only for a loaded page; a failed or blank page keeps a null stamp.
    if (pageLoadedSuccessfully) {
      pageLastAccessedTime = SystemClock.elapsedRealtime();
    }
  }

  private boolean isPageTimedOut() {
    if (pageLastAccessedTime == null) {
      return false;
    }

    long currentTime = SystemClock.elapsedRealtime();
    long timeElapsedSinceLastPageAccess = currentTime - pageLastAccessedTime;

    // The test is strictly greater, so exactly 300000 ms still counts as fresh.
    return timeElapsedSinceLastPageAccess > PAGE_IDLE_TIMEOUT_MS;
  }

  @Override
  public void onStop() {
    super.onStop();
    // A loaded page may have changed payment settings, so listeners are told, and the idle clock
    // starts from the stop.
    if (pageLoadedSuccessfully) {
      eventBus.post(new Events.PaymentConfigurationUpdateEvent());
      pageLastAccessedTime = SystemClock.elapsedRealtime();
    } else {
      // A page without a successful load is replaced by a blank one and its stamp cleared, so
      // onResume skips the timeout reload.
      getWebView().stopLoading();
      getWebView().loadUrl("about:blank");
      pageLoadedSuccessfully = false;
      pageLastAccessedTime = null;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Delivers the challenge outcome to the fragment set as target, with the instrument id in the
    // Intent on success.
    Fragment target = getTargetFragment();
    if (target != null) {
      target.onActivityResult(getTargetRequestCode(),
          (result != null) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }
  }

  @Override
  public int getLayout() {
    return R.layout.payments;
  }

  @Override
  public int getHeader() {
    Bundle args = getArguments();
    if (args == null) {
      return R.string.manage_payment_cards_title;
    }
    String type = args.getString(WIDGET_TYPE_KEY);

    // Anything other than the challenge type, including a missing type, shows the manage title.
    return (WIDGET_TYPE_CHALLENGE.equals(type))
        ? R.string.challenge_card_title
        : R.string.manage_payment_cards_title;
  }

  @Override
  protected String getUrlToLoad() {
    // The URL is resolved once and cached, so the challenge metrics below are recorded at most
    // once per fragment instance.
    if (urlToLoad == null) {
      if (isWidgetTypePresent()) {
        if (WIDGET_TYPE_MPO.equals(widgetType)) {
          urlToLoad = initializeUrl("/payments/Manage");
        } else if (WIDGET_TYPE_CHALLENGE.equals(widgetType)) {
          MetricEvent metricEvent =
              metricsFactory.createMetricEvent("IhmRichard-prod", "CardChallenge");
          metricEvent.addCounter("CardChallengeAttempt", 1);
          clickstreamMetricsHelper.logAppEvent("CardChallenge", null);
          metricsFactory.record(metricEvent);
          urlToLoad = initializeUrl(
              "/payments/Challenge/" + instrumentId);
        } else {
          // Unknown types, and arguments holding only an instrument id with a null type, fall back
          // to the manage page.
          AndroidUtils.dCheck(LOGGER, "Unknown widget type: {}", widgetType);
          urlToLoad = initializeUrl("/payments/Manage");
        }
      } else {
        AndroidUtils.dCheck(LOGGER, "No fragment parameters specified; loading manage payment "
            + "options as a fallback.");
        urlToLoad = initializeUrl("/payments/Manage");
      }
    }
    return urlToLoad;
  }

  @Override
  protected String getPageFeature() {
    if (pageFeature == null) {
      pageFeature = "Payments.ManagePaymentOptions";
      // Matches getUrlToLoad: only the challenge type switches the feature away from manage.
      if (isWidgetTypePresent() && WIDGET_TYPE_CHALLENGE.equals(widgetType)) {
        pageFeature = "Payments.CardChallenge";
      }
    }
    return pageFeature;
  }

  @Override
  public boolean isModal() {
    return isFirstTimeFlow;
  }

  @Override
  protected String getMetricName() {
    return "ManagePaymentOptions";
  }


  /**
   * Reads the arguments into widgetType, instrumentId and isFirstTimeFlow as a side effect;
   * returns true if either the type or the instrument id is present.
   */
  private boolean isWidgetTypePresent() {
    Bundle args = getArguments();
    if (args != null) {
      widgetType = args.getString(WIDGET_TYPE_KEY);
      instrumentId = args.getString(CHALLENGE_INSTRUMENT_ID_KEY);
      isFirstTimeFlow = args.getBoolean("FirstTimeFlow", false);
    } else {
      return false;
    }
    return (widgetType != null || instrumentId != null);
  }

  @Override
  public void onPageStart() {
    // Each load restarts the clock and clears the success flag until onPageFinished sets it again.
    pageLoadedSuccessfully = false;
    pageLastAccessedTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void onErrorCase() {
    // Clearing the stamp means no timeout reload fires, and onStop blanks the page.
    pageLoadedSuccessfully = false;
    pageLastAccessedTime = null;
  }

  @Override
  public void onPageFinished() {
    super.onPageFinished();
    pageLoadedSuccessfully = true;
  }

  @Override
  public void onHandleError(WebView view, Exception e, String message) {
    super.onHandleError(view, e, message);
    // Same reset as onErrorCase, after the base handling runs.
    pageLoadedSuccessfully = false;
    pageLastAccessedTime = null;
  }
}
