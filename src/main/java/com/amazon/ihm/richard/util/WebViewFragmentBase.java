package com.amazon.ihm.richard.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.cloud9.android.knobs.Knobs;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Fragment that displays a single web page in a {@link WebView}. This is abstract
 * and meant to be extended by fragments that will display a page from within this application.
 */
public abstract class WebViewFragmentBase extends RichardFragmentBase implements WebViewFragment, WebViewPageHandlingListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebViewFragmentBase.class);

    private static final String APP_ENDPOINT = Knobs.get("app_endpoint", "https://app-endpoint.example/");

    protected ClickstreamMetricsHelper clickstreamMetricsHelper;

    protected MetricsFactory metricsFactory;

    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    @Bind(R.id.webview)
    WebView webView;

    protected boolean pageLoadedSuccessfully;

    private String urlToLoad;

    private String metricName;

    private String pageFeature;

    private String deviceId;

    private BaseWebViewClient baseWebViewClient;

    /**
     * The device id is read here, before onCreateView sets the cookies that use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final RichardApplication application = RichardApplication.fromContext(context);
        metricsFactory = application.getMetricsFactory();
        clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
        deviceId = application.getDeviceId_2();
    }

    /**
     * Subclass values are read once and cached; createWebViewClient receives these cached copies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urlToLoad = getUrlToLoad();
        metricName = getMetricName();
        pageFeature = getPageFeature();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayout(), container, false);
        ButterKnife.bind(this, view);

        // Cookies are set before the client is created so they are in place before the first page
        // load in onResume.
        initializeWebViewCookies();

        // Reassigned through getWebView so that a subclass overriding it decides which view the
        // client drives.
        webView = getWebView();
        pageLoadedSuccessfully = false;
        baseWebViewClient = createWebViewClient(getActivity(), urlToLoad, pageFeature, metricName,
                webView);
        baseWebViewClient.setListener(this);
        webView.getSettings().setJavaScriptEnabled(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // pageLoadedSuccessfully is cleared when a new view is created, so a page that already loaded
        // in this view is kept rather than reloaded; any page start or error clears it and forces a
        // reload on the next resume.
        if (!pageLoadedSuccessfully) {
            progressBar.setVisibility(View.VISIBLE);
            baseWebViewClient.loadWebViewPage();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (null != webView) {
            webView.destroy();
        }
        ButterKnife.unbind(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        errorDialog = UiUtils.dismissIfPresent(errorDialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Any WebView still held is destroyed on detach, and the field is nulled so it is not used
        // afterwards.
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onPageStart() {
        pageLoadedSuccessfully = false;
    }

    @Override
    public void onErrorCase() {
        pageLoadedSuccessfully = false;
    }

    @Override
    public void onHandleError(final WebView view, final Exception exception, final String pageFeature) {
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        // This callback may arrive off the main thread, so all dialog and view work is posted to
        // it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Any earlier dialog is dismissed first so only one error dialog shows at a time.
                errorDialog = UiUtils.dismissIfPresent(errorDialog);
                if (exception instanceof UntrustedHostException) {
                    // An untrusted host offers cancel but no retry, and reports under the feature
                    // name with ".SSL" appended, e.g. "Orders.SSL".
                    errorDialog = new ErrorBuilder(activity, exception)
                            .withFeature(pageFeature + ".SSL")
                            .withTitle(R.string.error_dialog_general_header)
                            .withMessage(R.string.webview_untrusted_host_message)
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    getFragmentManager().popBackStack();
                                }
                            })
                            .build();
                } else {
                    errorDialog = new ErrorBuilder(activity, exception)
                            .withFeature(pageFeature)
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    getFragmentManager().popBackStack();
                                }
                            })
                            .onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    baseWebViewClient.loadWebViewPage();
                                }
                            })
                            .build();
                }
                // Stop the current load of the WebView and load an empty page.
                view.stopLoading();
                // about:blank clears the failed or partial page from the view; with
                // pageLoadedSuccessfully false, the page reloads on retry or on the next resume.
                view.loadUrl("about:blank");
                pageLoadedSuccessfully = false;
                errorDialog.show();
            }
        });
    }

    @Override
    public void onPageFinished() {
        if (!isFragmentValid()) {
            return;
        }
        // Make the webview visible once the page has finished loading.
        getWebView().setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Marking the load successful stops onResume from reloading the page.
        pageLoadedSuccessfully = true;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    /**
     * Creates a {@link BaseWebViewClient} instance with given parameters.
     * @param activity Parent activity.
     * @param urlToLoad URL to be loaded.
     * @param pageFeature The name of the feature used when reporting errors.
     * @param metricName See {@link BaseWebViewClient#BaseWebViewClient(Context, String, WebViewPageHandlingListener, String, String, WebView)}
     *                   for details.
     * @param baseWebView The {@link WebView} that is to be operated.
     * @return a new configured {@link BaseWebViewClient} instance.
     */
    protected BaseWebViewClient createWebViewClient(Activity activity, String urlToLoad,
                                                    String pageFeature, String metricName, WebView baseWebView) {
        return new BaseWebViewClient(activity, urlToLoad, this, pageFeature, metricName, baseWebView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                showLoadingIndicator();
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * Builds the full url for the given path on the app endpoint.
     */
    protected static final String initializeUrl(String feature) {
        Preconditions.checkNotNull(feature);

        return Uri.parse(APP_ENDPOINT).buildUpon().path(feature).build().toString();
    }

    /**
     * Sets the device id cookie for the webview. Derived method should call this
     * to prepare appropriate cookies.
     */
    protected void initializeWebViewCookies() {
        final ImmutableList.Builder<String> cookies = ImmutableList.builder();

        // With no device id, no cookie is added, but the problem is reported and the cookie
        // handling below still runs.
        if (!Strings.isNullOrEmpty(deviceId)) {
            cookies.add(String.format("amzn-device-id=%s", deviceId));
        } else {
            AndroidUtils.dCheck(LOGGER, "Expected deviceId to be populated");
            new ErrorReporter(getContext(),
                    new RuntimeException("Expected deviceId to be populated to pass into webview cookies"),
                    "Payments.WebviewCookies").report();
        }

        List<String> cookieStrings = cookies.build();

        try {
            // AndroidRuntimeException is caught because the cookie store can fail when the system
            // WebView is unavailable; the failure is logged and handled instead of escaping
            // onCreateView.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (String cookie : cookieStrings) {
                // Cookies are bound to the URL from getUrlToLoad, which is called again here
                // rather than using the cached urlToLoad.
                cookieManager.setCookie(getUrlToLoad(), cookie);
            }

            AndroidUtils.syncCookies();
        } catch (AndroidRuntimeException exception) {
            LOGGER.error("Failed to add cookies to webview", exception);
            AndroidUtils.handleAndroidRuntimeException(exception);
        }
    }

    private void showLoadingIndicator() {
        // Client callbacks can arrive after the views are unbound, when progressBar and webView
        // may be null.
        if (!isFragmentValid()) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The web view stays hidden until onPageFinished shows it again.
        webView.setVisibility(View.GONE);
    }

    /**
     * @return URL to load with this fragment.
     */
    protected abstract String getUrlToLoad();

    /**
     * @return The layout id of this fragment.
     */
    protected int getLayout() {
        return R.layout.webview;
    }

    /**
     * See {@link BaseWebViewClient} for details on metricName param.
     *
     * @return The metric name passed to {@link BaseWebViewClient}.
     */
    protected abstract String getMetricName();

    /**
     * @return the name of the feature of the page that is being loaded.
     */
    protected abstract String getPageFeature();
}
