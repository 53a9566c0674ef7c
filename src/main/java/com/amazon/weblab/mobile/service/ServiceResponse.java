package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.Interval;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A parsed service response: the assignments of its body and the time to live of its
 * "Cache-Control: max-age" header, if any.
 */
class ServiceResponse {
    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String MAX_AGE = "max-age=";

    private final Map<String, ServiceAssignment> mAssignments;
    private final Interval mTtl;

    /**
     * @throws IOException if the payload isn't the JSON that ServiceAssignmentJSONParser reads
     */
    ServiceResponse(final Map<String, List<String>> headers, final String payload,
            final String weblabClientIdentifier) throws IOException {
        mAssignments = ServiceAssignmentJSONParser.parse(payload, weblabClientIdentifier);
        mTtl = readTtl(headers);
    }

    private ServiceResponse() {
        mAssignments = Collections.emptyMap();
        mTtl = null;
    }

    /**
     * The response to 204 (no content): no assignments and no time to live.
     */
    static ServiceResponse createEmptyServiceResponse() {
        return new ServiceResponse();
    }

    /**
     * @return the assignments by weblab name; never null.
     */
    Map<String, ServiceAssignment> getAssignments() {
        return mAssignments;
    }

    /**
     * @return the time to live the service gave, or null if it gave none.
     */
    Interval getTtl() {
        return mTtl;
    }

    private static Interval readTtl(final Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The status line comes under a null key; header names are case-insensitive.
            if (!CACHE_CONTROL.equalsIgnoreCase(header.getKey()) || header.getValue() == null) {
                continue;
            }
            for (String value : header.getValue()) {
                for (String directive : value.split(",")) {
                    final String trimmed = directive.trim();
                    if (trimmed.startsWith(MAX_AGE)) {
                        try {
                            return new Interval(Long.parseLong(trimmed.substring(MAX_AGE.length())),
                                    TimeUnit.SECONDS);
                        } catch (IllegalArgumentException e) {
                            // Not a number or negative: no time to live.
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }
}
