/*
 * Builds the assignments request from the ServiceRequest base. It adds a JSON content type to the
 * base headers, puts the "assignments" path segment ahead of whatever the base class appends to
 * the URL, and sends the weblab names as a JSON body through constructWeblabsPayload, which the
 * triggers request also uses.
 */
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the assignments of some weblabs: POST {base path}/assignments with the body
 * {"weblabs": ["NAME", ...]}.
 */
class AssignmentsServiceRequest extends ServiceRequest {
    private final List<String> mWeblabs;

    AssignmentsServiceRequest(final IMobileWeblabClientAttributes attr, final SessionInfo info,
            final CustomerInfo customerInfo, final Collection<String> weblabs) {
        super(attr, info, customerInfo);
        // Checked before the copy, so a request never carries an empty weblab list.
        if (weblabs == null || weblabs.isEmpty()) {
            throw new IllegalArgumentException("weblabs can't be null nor empty.");
        }
        // The names are copied, so later changes to the caller's collection don't alter the
        // request. Their order follows the collection's iteration order.
        mWeblabs = new ArrayList<String>(weblabs);
    }

    /**
     * The body is JSON; without this header a connection may label it as a form.
     */
    @Override
    Map<String, String> getHttpHeaders() {
        final Map<String, String> headers = super.getHttpHeaders();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    void appendParamToUrl(final Uri.Builder builder) {
        // Appended before calling the base class, so the segment comes straight after the base
        // path.
        builder.appendEncodedPath("assignments");
        super.appendParamToUrl(builder);
    }

    @Override
    String constructPayload() throws MobileWeblabException {
        return constructWeblabsPayload(mWeblabs, mClientIdentifier);
    }

    /**
     * Builds {"weblabs": [names]}, the body of both the assignments and the triggers request.
     */
    static String constructWeblabsPayload(final Collection<String> weblabNames, final String clientIdentifier)
            throws MobileWeblabException {
        try {
            final JSONObject payload = new JSONObject();
            // JSONArray keeps the collection's order, so the names "A" and "B" give
            // {"weblabs":["A","B"]}.
            payload.put("weblabs", new JSONArray(weblabNames));
            return payload.toString();
        } catch (JSONException e) {
            // Records an error metric under the client identifier, then rethrows as
            // MobileWeblabException so callers see the one checked type that constructPayload
            // declares.
            MobileWeblabMetricTask.logErrorMetric("ServiceRequestJsonEncodingException", e.getMessage(),
                    clientIdentifier);
            throw new MobileWeblabException("Could not encode the request payload.", e);
        }
    }
}
