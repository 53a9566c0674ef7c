package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records triggers: POST {base path}/triggers with the body {"weblabs": ["NAME", ...]}. The
 * service answers with the assignments it holds for weblabs whose allocation differs.
 */
class TriggersServiceRequest extends ServiceRequest {
    private final List<String> mWeblabs = new ArrayList<String>();

    TriggersServiceRequest(final IMobileWeblabClientAttributes attr, final SessionInfo info,
            final CustomerInfo customerInfo, final Set<TreatmentAssignment> treatments) {
        super(attr, info, customerInfo);
        if (treatments == null || treatments.isEmpty()) {
            throw new IllegalArgumentException("treatments can't be null nor empty.");
        }
        for (TreatmentAssignment treatment : treatments) {
            mWeblabs.add(treatment.getWeblabName());
        }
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
        builder.appendEncodedPath("triggers");
        super.appendParamToUrl(builder);
    }

    @Override
    String constructPayload() throws MobileWeblabException {
        return AssignmentsServiceRequest.constructWeblabsPayload(mWeblabs, mClientIdentifier);
    }
}
