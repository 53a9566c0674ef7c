/*
 * Captures a request's session, customer, app, OS, client-attribute and stage values once, in the
 * constructor, and turns them into HTTP headers and URL query parameters. The constructor rejects
 * missing inputs up front, so getHttpHeaders and appendParamToUrl can read the fields without
 * checks. The package name and host-app label are read from the application context each time
 * parameters are appended, and both are cut to 50 characters.
 */
package com.amazon.weblab.mobile.service;

import android.content.Context;
import android.net.Uri;

import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * Core service request base.
 *
 */
class ServiceRequest {
	/**
	 * Left package-private and passed as the client identifier to the error metrics in
	 * getHostAppName.
	 */
	String mClientIdentifier;
	private String mSessionId;
	private String mMarketplaceId;
	private String mDirectedId;
	private String mXClientId;
	private String mAppVersion;
	private String mOS;
	private String mOSVersion;
	private Map<String, String> mClientAttributes;
	private MobileWeblabStage mStageParameterValue;

	/**
	 * Constructs a ServiceRequest object.
	 *
	 * @param attr {@link IMobileWeblabClientAttributes} which has the client attributes
	 * @param info {@link SessionInfo}
	 * @param customerInfo customer identifiers
	 */
	ServiceRequest(final IMobileWeblabClientAttributes attr, final SessionInfo info, final CustomerInfo customerInfo) {
		if (info == null) {
			throw new IllegalArgumentException("info can't be null.");
		}

		if (attr == null) {
			throw new IllegalArgumentException("attributes can't be null.");
		}

		if (attr.getApplicationName() == null || attr.getApplicationName().isEmpty()) {
			throw new IllegalArgumentException("App name can't be null or empty.");
		}

		if (attr.getApplicationVersion() == null || attr.getApplicationVersion().isEmpty()) {
			throw new IllegalArgumentException("App version can't be null or empty.");
		}

		// The OS name is only checked for null, because it is stored through toString() and not as
		// a string.
		if (attr.getOSName() == null) {
			throw new IllegalArgumentException("OS can't be null.");
		}

		if (attr.getOSVersion() == null || attr.getOSVersion().isEmpty()) {
			throw new IllegalArgumentException("OS version can't be null or empty.");
		}

		if (attr.getClientAttributes() == null) {
			throw new IllegalArgumentException("client attributes can't be null");
		}

		// Values are read from the arguments once here, so changing the attributes or session
		// later does not change strings already captured.
		mSessionId = info.getSessionId();
		mMarketplaceId = info.getMarketplaceId();
		mDirectedId = customerInfo.getDirectedId();
		mXClientId = attr.getApplicationName();
		mAppVersion = attr.getApplicationVersion();
		mOS = attr.getOSName().toString();
		mOSVersion = attr.getOSVersion();
		mClientAttributes = attr.getClientAttributes();
		mClientIdentifier = attr.getIdentifier();
		mStageParameterValue = attr.getStage();
	}

	/**
	 * Gets the HTTP request headers.
	 *
	 * @return HTTP headers map.
	 */
	Map<String, String> getHttpHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("accept", "application/json");
		headers.put("x-client-id", mXClientId);

		return headers;
	}

	/**
	 * Appends the paramters to URL.
	 *
	 * @param builder URL builder.
	 */
	void appendParamToUrl(final Uri.Builder builder) {
		builder.appendQueryParameter("session-id", mSessionId);
		builder.appendQueryParameter("marketplace-id", mMarketplaceId);
		// A null or empty directed id leaves the directed-id parameter out entirely, rather than
		// sending it blank.
		if (mDirectedId != null && !mDirectedId.isEmpty()) {
			builder.appendQueryParameter("directed-id", mDirectedId);
		}

		builder.appendQueryParameter("app-version", mAppVersion);
		builder.appendQueryParameter("os", mOS);
		builder.appendQueryParameter("os-version", mOSVersion);
		builder.appendQueryParameter("app-id", getPackageName());

		final String hostApp = getHostAppName();
		if (hostApp != null) {
			builder.appendQueryParameter("host-app", hostApp);
		}

		// Client attributes go after the fixed parameters; Uri.Builder appends, so a key that
		// matches a fixed name, such as "os", is sent twice.
		for(Map.Entry<String, String> attribute : mClientAttributes.entrySet()) {
			builder.appendQueryParameter(attribute.getKey(), attribute.getValue());
		}

		// The stage is sent only for a non-null stage other than PROD_STAGE, so production
		// requests carry no stage parameter.
		if (mStageParameterValue != null && mStageParameterValue != MobileWeblabStage.PROD_STAGE){
			builder.appendQueryParameter("stage", mStageParameterValue.getStageValue());
		}
	}

	/**
	 * Gets the shortened packageName.
	 *
	 * @return shortened package name.
	 */
	private String getPackageName() {
		try {
			Context context = ApplicationContextHolder.getApplicationContext();
			String packageName = context.getPackageName();
			// A 60-character package name becomes its first 50 characters plus "...", 53
			// characters in all.
			if (packageName.length() > 50) {
				String cutString = packageName.substring(0, 50);
				return cutString + "...";
			}
			return packageName;
		} catch (Exception e) {
			// Any failure, such as a missing context, sends this fixed placeholder as app-id
			// instead of aborting the request.
			return "ANDROID_FAILED_PACKAGE_NAME";
		}
	}

	/**
	 * Gets the android string name of the host app. Null if unavailable.
	 *
	 * @return null if unavailable.
	 */
	private String getHostAppName() {
		try {
			Context context = ApplicationContextHolder.getApplicationContext();
			String hostAppName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			// An empty label is logged and treated as unavailable, so no host-app parameter is
			// appended.
			if (hostAppName.equals("")) {
				MobileWeblabMetricTask.logErrorMetric("ServiceRequestPackageHostAppEmpty", "Empty String", mClientIdentifier);
				return null;
			}

			if (hostAppName.length() > 50) {
				String cutString = hostAppName.substring(0, 50);
				hostAppName = cutString + "...";
			}
			return hostAppName;
		} catch (Exception e) {
			// On any exception the failure is recorded as a metric and the host-app parameter is
			// skipped.
			MobileWeblabMetricTask.logErrorMetric("ServiceRequestHostAppException", e.getMessage(), mClientIdentifier);
			return null;
		}
	}

	/**
	 * Constructs payload JSON.
	 *
	 * @return payload string.
	 * @throws MobileWeblabException When the payload could not be constructed.
	 */
	String constructPayload() throws MobileWeblabException {
		return null;
	}
}
