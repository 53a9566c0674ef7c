/*
 * Exchanges a refresh token for OAuth tokens at a token endpoint and interprets the replies.
 * sendTokenExchangeRequest resolves the endpoint for the account and builds a JSON body through
 * buildAccessTokenBody and buildTokenExchangeBody. It then hands the body to the injected
 * HttpRequestSender and returns the resulting connection to the caller. The caller can check the
 * status with isSuccessfulStatus, then pass the parsed JSON to parseTokenResponse or
 * parseErrorResponse. The device info service and version manager are obtained once in the
 * constructor and reused for every body built.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.env.EnvironmentUtils;
import com.amazon.identity.auth.device.framework.AuthEndpointErrorParser;
import com.amazon.identity.auth.device.token.OAuthTokenManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenExchanger {

	private static final String TAG = "com.amazon.identity.auth.device.fz";
	private final DeviceInfoService deviceInfo;
	private final AppContext context;
	private final HttpRequestSender requestSender;

	private final MapVersionManager mapManager;

	public RefreshTokenExchanger(final AppContext context, final HttpRequestSender requestSender) {
		this.context = context;
		this.requestSender = requestSender;
		// The service is looked up by name and cast; buildTokenExchangeBody reads the device
		// identifier from it.
		deviceInfo = (DeviceInfoService)this.context.getSystemService("dcp_device_info");
		mapManager = new MapVersionManager(context);
	}

	public HttpURLConnection sendTokenExchangeRequest(final String refreshToken, final String directedId, final String preferredMarketplace,
	                                                  final AuthConfig authConfig)
			throws IOException, JSONException {
		// The host is resolved per directed id, so different accounts may reach different hosts,
		// while the path stays /auth/token.
		final URL endpointUrl = buildTokenEndpointUrl(directedId);
		Logger2.info(TAG, "Refreshing Normal OAuth token with exchange token endpoint " + endpointUrl.toString() + " due to " +
		                authConfig.describe(context));

		final JSONObject body = buildAccessTokenBody(refreshToken, authConfig);
		return requestSender.sendRequest(context, endpointUrl, body, directedId, preferredMarketplace, authConfig);

	}

	public OAuthTokenManager.TokenResult parseTokenResponse(final JSONObject response) throws JSONException, ParseException {
		if (response == null) {
			throw new ParseException("Null response", 0);
		}

		// getInt and getString throw JSONException when a key is missing, so expires_in,
		// token_type and access_token are required. refresh_token is optional and becomes null
		// when absent, for example when the reply issues no new refresh token.
		final int expires_in = response.getInt("expires_in");
		final String token_type = response.getString("token_type");
		final String access_token = response.getString("access_token");
		final String refresh_token = response.optString("refresh_token", null);

		// The comparison is case-sensitive, so a token_type of "Bearer" is rejected with a
		// ParseException.
		if (!"bearer".equals(token_type)) {
			throw new ParseException("Unexpected token type.", 0);
		}
		if (access_token == null) {
			throw new ParseException("Incomplete response.", 0);
		}

		return new OAuthTokenManager.TokenResult(access_token, expires_in, refresh_token);
	}

	public boolean isSuccessfulStatus(final int status) {
		return requestSender.isSuccessfulStatus(status);
	}

	/**
	 * Returns null only for null input. For non-null input that lacks error or error_description,
	 * it returns a ParseError result rather than throwing.
	 */
	public AuthEndpointErrorParser.ParsedError parseErrorResponse(final JSONObject errorResponse) {
		if (errorResponse == null) {
			Logger2.debug(TAG);
			return null;
		}

		try {
			final String error_description = errorResponse.getString("error_description");
			final String error = errorResponse.getString("error");
			// error_index is optional and stays null when the key is absent.
			final String error_at_index = JsonUtils.getStringOrDefault(errorResponse, "error_index", null);

			return new AuthEndpointErrorParser.ParsedError(AuthEndpointErrorParser.AuthErrorType.getAuthErrorTypeFromCode(error),
			                error_description, null, error_at_index, null);
		} catch (final JSONException e) {
			Logger2.debug(TAG);
			return new AuthEndpointErrorParser.ParsedError(AuthEndpointErrorParser.AuthErrorType.ParseError,
			                "Unable to parse response JSON.", null, null, null);
		}
	}

	/**
	 * Builds the same body as an access-token exchange but requests a delegated access token, and
	 * adds the directed id of the account to act for.
	 */
	public JSONObject buildDelegatedTokenBody(final String refreshToken, final String directedId, final AuthConfig authConfig)
			throws JSONException {
		final JSONObject body = buildTokenExchangeBody("refresh_token", refreshToken, "delegated_access_token",
		                authConfig);
		body.put("directed_id", directedId);
		new StringBuilder("Delegated token exchange body: ").append(body.toString());
		Logger2.debug(TAG);

		return body;
	}

	public JSONObject buildTokenExchangeBody(final String sourceTokenType, final String sourceToken, final String requestedTokenType,
	                                         final AuthConfig authConfig) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("app_name", this.context.getPackageName());
		json.put("app_version", AppInfo.getAppVersion());
		json.put("source_token_type", sourceTokenType);
		json.put("source_token", sourceToken);
		json.put("requested_token_type", requestedTokenType);
		// Device metadata is built from this app's package info, the device identifier and the
		// auth config.
		json.put("device_metadata", DeviceMetadataBuilder.build(this.context, PackageUtils2.getPackageInfo(this.context, this.context.getPackageName()),
		                deviceInfo.getDeviceIdentifier()
		                , authConfig));
		// putOpt adds nothing when the version is null, so the body then has no map_version key.
		json.putOpt("map_version", mapManager.getMapVersion());
		return json;
	}

	/**
	 * Used by sendTokenExchangeRequest, which sends this body to the resolved endpoint.
	 */
	JSONObject buildAccessTokenBody(final String refreshToken, final AuthConfig authConfig) throws JSONException {
		return buildTokenExchangeBody("refresh_token", refreshToken, "access_token", authConfig);
	}

	private URL buildTokenEndpointUrl(final String directedId) {
		final String host = EndpointResolver.resolveHost(context, directedId);
		try {
			return EnvironmentUtils.getInstance().buildUrl(host, "/auth/token");
		} catch (final MalformedURLException e) {
			throw new RuntimeException("Should never occur, hardcoded constant.", e);
		}
	}
}
