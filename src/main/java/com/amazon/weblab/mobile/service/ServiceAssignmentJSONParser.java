/*
 * Turns a service response body into a map from weblab name to ServiceAssignment, and turns any
 * JSON problem into an IOException. Weblabs the service marks invalid are added first with null
 * treatment and version and no trigger, then each entry under "Assignments" is unwrapped. Both the
 * "InvalidWeblabs" and "Assignments" objects must be present.
 */
package com.amazon.weblab.mobile.service;

import android.util.Log;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceAssignmentJSONParser {

    private static final String TAG = "ServiceAssignmentJSONParser";

    /**
     * "Treatment" and "AllocationVersion" must exist, but either may be JSON null, which becomes a
     * Java null.
     */
    private static ServiceAssignment unwrapAssignment(final String weblabName, final JSONObject assignmentObj)
            throws JSONException {

        if (!assignmentObj.has("Treatment")) {
            throw new JSONException(String.format("Payload doesn't have Treatment for Weblab %s.", weblabName));
        }
        if (!assignmentObj.has("AllocationVersion")) {
            throw new JSONException(String.format("Payload doesn't have AllocationVersion for Weblab %s.", weblabName));
        }

        final String cellVersion = (assignmentObj.isNull("AllocationVersion") ? null
                : assignmentObj.getString("AllocationVersion"));
        final String treatment = (assignmentObj.isNull("Treatment") ? null
                : assignmentObj.getString("Treatment"));
        // "MayTrigger" is required, and getBoolean throws JSONException when it is missing or not
        // a boolean.
        final boolean mayTrigger = assignmentObj.getBoolean("MayTrigger");
        return new ServiceAssignment(weblabName, treatment, cellVersion, mayTrigger);
    }

    static Map<String, ServiceAssignment> parse(final String payload, final String weblabClientIdentifier)
            throws IOException {

        // A null payload yields an empty immutable map rather than an error.
        if (payload == null) {
            return Collections.emptyMap();
        }

        try {
            final Map<String, ServiceAssignment> preparedAssignments = new HashMap<String, ServiceAssignment>();

            final JSONObject obj = new JSONObject(payload);

            // For
            // {"InvalidWeblabs":{"W1":"e"},"Assignments":{"W2":{"Treatment":"T1","AllocationVersion":"3","MayTrigger":true}}}
            // the result is W1 with null, null, false and W2 with T1, "3", true.
            final JSONObject invalidWeblabObjs = obj.getJSONObject("InvalidWeblabs");
            for (final Iterator<String> iter = invalidWeblabObjs.keys(); iter.hasNext();) {
                final String weblabName = iter.next();
                final String err = invalidWeblabObjs.getString(weblabName);
                // add invalid weblab so that we can get the name of the invalid weblab
                final ServiceAssignment invalidServiceAssignment = new ServiceAssignment(
                        weblabName, null, null, false);
                preparedAssignments.put(weblabName, invalidServiceAssignment);

                Log.e(TAG, "[ERROR] Invalid weblab detected: " + weblabName + " - " + err);
                MobileWeblabMetricTask.logMetric("ServiceResponseInvalidWeblab", weblabClientIdentifier);
                MobileWeblabMetricTask
                        .logMetric("ServiceResponseInvalidWeblab:" + weblabName, weblabClientIdentifier);
            }

            final JSONObject assignmentObjs = obj.getJSONObject("Assignments");
            for (final Iterator<String> iter = assignmentObjs.keys(); iter.hasNext();) {
                final String weblabName = iter.next();
                final JSONObject assignmentObj = assignmentObjs.getJSONObject(weblabName);
                final ServiceAssignment sAssignment = ServiceAssignmentJSONParser.unwrapAssignment(weblabName,
                        assignmentObj);

                // Assignments are stored after the invalid entries, so a name found in both
                // sections keeps its real assignment.
                preparedAssignments.put(weblabName, sAssignment);
            }
            return preparedAssignments;
        } catch (final JSONException e) {
            // Any JSON error, including one in a single assignment, discards the whole partial
            // map.
            throw new IOException("Error parsing JSON.", e);
        }
    }
}
