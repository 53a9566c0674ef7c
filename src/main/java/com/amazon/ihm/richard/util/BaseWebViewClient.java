/*
 * Drives loading of a single page into a WebView and reports the outcome to a listener and a
 * page-load profiler. The constructor installs this object as the WebView's client and takes a
 * certificate-pinning socket factory and a metrics factory from the application. Callers must call
 * setListener and then loadWebViewPage before WebView callbacks arrive, because those callbacks
 * use the listener and profiler without null checks. On API 21 and above, requests under the page
 * URL have their host certificate checked. An untrusted host, a load error or an SSL error each
 * end the load as an error. A finished load of the page URL ends it as a success.
 */
package com.amazon.ihm.richard.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.support.v4.app.Fragment;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.api.MAPAndroidWebViewClient;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.tls.HostCertificateValidator;
import com.amazonaws.util.StringInputStream;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base Webview client with built in support for metrics, error handling etc.
 */
public class BaseWebViewClient extends MAPAndroidWebViewClient {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(BaseWebViewClient.class);

    /**
     * True from loadWebViewPage until the first success or error, so the profiler's outcome is
     * reported at most once per load.
     */
    private boolean isPageLoading;
    private WebViewPageHandlingListener webViewPageHandlingListener;
    /**
     * Set by an SSL error and cleared by loadWebViewPage; it stops onPageFinished from clearing
     * history after a certificate problem.
     */
    private boolean isSslError;

    protected Dialog errorDialog;

    private final String urlToLoad;
    private final Fragment fragment;
    private final String metricSource;
    private final String pageFeature;
    private final WebView webView;
    private final SSLSocketFactory socketFactory;
    private final MetricsFactory metricsFactory;
    /**
     * Once any request passes the certificate check this stays true for the life of the client;
     * loadWebViewPage does not reset it.
     */
    private boolean isServerTrusted;
    private PageLoadProfiler pageLoadProfiler;

    public BaseWebViewClient(Activity activity, String url,
                             Fragment fragment, String pageFeature,
                             String metricSource, WebView webView) {
        super(activity);
        this.urlToLoad = url;
        this.fragment = fragment;
        this.metricSource = metricSource;
        this.pageFeature = pageFeature;
        this.webView = webView;
        this.webView.setWebViewClient(this);

        RichardApplication application = RichardApplication.fromContext(activity);
        socketFactory = application.getCertificatePinningSslSocketFactory();
        metricsFactory = application.getMetricsFactory();
    }

    @TargetApi(21)
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
        // On a failed check the request is answered with an empty HTML body, so content from the
        // untrusted host never reaches the page, and the load is reported as an error.
        if (validateRequest(request.getUrl().toString())) {
            return super.shouldInterceptRequest(view, request);
        } else {
            // When the fragment is no longer valid, the blank response is still returned, but the
            // listener is not notified.
            if (isFragmentNotValid()) {
                return getBlankWebResourceResponse();
            }

            isPageLoading = false;
            pageLoadProfiler.onError(new UntrustedHostException());
            webViewPageHandlingListener.onHandleError(view,
                    new UntrustedHostException(), pageFeature);
            return getBlankWebResourceResponse();
        }
    }

    private boolean validateRequest(String urlStr) {
        URL requestUrl;
        try {
            requestUrl = new URL(urlStr);
        } catch (MalformedURLException e) {
            //Schemes without a URL handler (data, blob) are not under the page URL, so let them through.
            return true;
        }

        //If we already validated the host name, then just move on
        if (isServerTrusted) {
            LOGGER.debug("Host is already validated, not intercepting url '{}'", requestUrl);
            return true;
        }

        //Only requests under the page URL are validated, everything else is let through
        if (!requestUrl.toString().startsWith(urlToLoad)) {
            LOGGER.debug("Host is not on validation list, not intercepting url '{}' as it doesn't match '{}'", requestUrl,
                    "https://service.example/");
            return true;
        }

        LOGGER.debug("Intercepting to verify cert for url '{}'", requestUrl);
        if (new HostCertificateValidator(socketFactory).isTrusted(requestUrl)) {
            isServerTrusted = true;
            LOGGER.debug("Host is trusted, continue loading content.");
            return true;
        }

        LOGGER.error("Host is not trusted!");
        return false;
    }

    /**
     * Builds an empty text/html response in UTF-8; the checked UnsupportedEncodingException is
     * rethrown unchecked through Throwables.propagate.
     */
    private WebResourceResponse getBlankWebResourceResponse() {
        try {
            StringInputStream inputStream = new StringInputStream("");
            return new WebResourceResponse("text/html",
                    Charsets.UTF_8.name(), inputStream);
        } catch (UnsupportedEncodingException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LOGGER.debug("onPageStarted:" + url);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        LOGGER.error("onReceivedError: " + failingUrl + ":" + errorCode);

        // The fragment check runs before any state changes, so a load whose fragment has gone is
        // marked abandoned instead of failed.
        if (isFragmentNotValid()) {
            return;
        }

        final Exception exception;

        // Codes in WebViewUtil.PROBABLY_NETWORK_ERROR_CODES become a NetworkException and every
        // other code a plain RuntimeException, which lets the listener tell connectivity problems
        // apart from other failures.
        if (WebViewUtil.PROBABLY_NETWORK_ERROR_CODES.contains(errorCode)) {
            exception = new NetworkException();
        } else {
            exception = new RuntimeException();
        }

        isPageLoading = false;
        pageLoadProfiler.onError(exception);
        webViewPageHandlingListener.onHandleError(view, exception, pageFeature);
    }

    @TargetApi(23)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        LOGGER.debug("onReceivedHttpError: " + request.getUrl() + ": " + errorResponse.getStatusCode());
    }

    /**
     * Handler if the SSL certificate on the server is wrong. This typically has the WebView
     * displays a blank page, so we have shown an error dialog
     * @param view The WebView which is experiencing the error.
     * @param handler A SslErrorHandler for this error.
     * @param error The actual error that occurred.
     */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    // Marking the SSL error here keeps onPageFinished from clearing the history of this load.
	    isSslError = true;
        SSLException sslException = new SSLException("SSL error loading page: " + error.getPrimaryError());
		pageLoadProfiler.onError(sslException);

        MetricEvent metricEvent;
        boolean sslError;

	    // Metrics are recorded before the fragment check, so an SSL error is counted even when no
	    // dialog can be shown.
	    metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", metricSource);
	    sslError = AndroidUtils.doesSystemWebviewHasCertIssue(view);

        // Counting the total number of SSL error occurrence
        metricEvent.addCounter("SslError", 1.0);

        // Counting the number of SSL errors caused by issue in webView
        metricEvent.addCounter("ChromeWebViewHasCertIssue", 0.0);
        // The WebView counter is first added as 0 so every event carries it, and it is raised to 1
        // only when AndroidUtils reports a certificate issue in the system WebView.
        if (sslError) {
            metricEvent.addCounter("ChromeWebViewHasCertIssue", 1.0);
        }
        metricsFactory.record(metricEvent);

        if(isFragmentNotValid()) {
            return;
        }

		// Any dialog already shown is passed to dismissIfPresent and the field takes its result
		// before a new dialog is built, so at most one error dialog is tracked.
		errorDialog = UiUtils.dismissIfPresent(errorDialog);
		errorDialog = AndroidUtils.handleWebviewSslError(this.fragment.getActivity(),
		        pageFeature,
                sslError,
                sslException,
				new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog pops the fragment back stack, leaving the page
                        // that failed.
                        fragment.getFragmentManager().popBackStack();
                    }
                },
                handler);
        webViewPageHandlingListener.onErrorCase();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		LOGGER.debug("onPageFinished:" + url);

		if(isFragmentNotValid()) {
			return;
		}

		// initial load requests due to redir
		if (url.startsWith(this.urlToLoad)) {
			webViewPageHandlingListener.onPageFinished();
			// The listener hears every finish under the page URL, but the profiler success, the
			// flag reset and the history clearing happen only on the first finish of a load that
			// has not already failed.
			if (isPageLoading) {
				pageLoadProfiler.onSuccess();
				isPageLoading = false;

                // Only clear history if there was no certificate issue
                if (!isSslError) {
				    // Clearing history after a clean load removes earlier entries such as redirect
				    // pages from the WebView's back list.
				    webView.clearHistory();
                }
			}
		}
	}

	public void loadWebViewPage() {
        // A new profiler is created on each call, and the error flags are reset before loadUrl so
        // callbacks from this load see fresh state.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, metricSource);
		isSslError = false;
		isPageLoading = true;
		webViewPageHandlingListener.onPageStart();
        webView.loadUrl(urlToLoad);
	}

	public void setListener(WebViewPageHandlingListener webViewPageHandlingListener) {
		this.webViewPageHandlingListener = webViewPageHandlingListener;
	}

	/**
	 * Each call that finds the fragment invalid also marks the profiler abandoned, so every
	 * callback that hits this check reports abandonment again.
	 */
	private boolean isFragmentNotValid() {
		if(!AndroidUtils.isFragmentValid(this.fragment)) {
			LOGGER.debug("Page loaded, but fragment is no longer visible");
			pageLoadProfiler.onAbandoned();
			return true;
		}

		return false;
	}
}
