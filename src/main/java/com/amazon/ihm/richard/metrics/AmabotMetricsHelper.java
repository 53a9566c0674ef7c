/*
 * Writes ad exposure and click records as JSON into the ClickstreamInfo string of a clickstream
 * event. addImpression turns each slot-to-widget entry into a placement through createPlacement
 * and wraps them in one EXPOSE record, while addClick builds a single CLICK record. Both place
 * their record in a one-element amabotData array. On a JSON error they log it, annotate the event
 * and set AmabotMetricFailed to 1 instead of 0.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.ihm.fence.Widget;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for recording Amabot metrics.
 *
 * In Android, Amabot metrics are recorded as part of a ClickStream metric event.
 */
public final class AmabotMetricsHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmabotMetricsHelper.class);

    private AmabotMetricsHelper() {}

    public static void addImpression(final ClickStreamMetricsEvent metricsEvent,
            final String merchantId,
            final String containerType,
            final String containerId,
            final Map<String, Widget> widgetLocations) {
        // Written as 0 up front so the event carries the counter whether or not the JSON step
        // fails; the catch raises it to 1.
        metricsEvent.addCounter("AmabotMetricFailed", 0);
        try {
            final JSONArray placementsJson = new JSONArray();
            // Adds one placement per map entry, keyed by slot, for example
            // {"Slot":"top","PlacementId":...}. An empty map yields an empty Placements array.
            for (final Map.Entry<String, Widget> entry : widgetLocations.entrySet()) {
                placementsJson.put(createPlacement(entry.getKey(), entry.getValue()));
            }

            final JSONObject recordJson = new JSONObject()
                    .put("RecordType", "EXPOSE")
                    .put("MerchantId", merchantId)
                    .put("ContainerType", containerType)
                    .put("ContainerId", containerId)
                    .put("Placements", placementsJson);
            final JSONObject clickstreamInfoJson = new JSONObject()
                    .put("amabotData", new JSONArray().put(recordJson));

            // The stored text has the form
            // {"amabotData":[{"RecordType":"EXPOSE",...,"Placements":[...]}]}.
            metricsEvent.addString("ClickstreamInfo", clickstreamInfoJson.toString());
        } catch (final JSONException e) {
            LOGGER.error("Failed to add amabot info to clickstream metric event.", e);
            MetricsHelper.annotate(metricsEvent, e);
            metricsEvent.addCounter("AmabotMetricFailed", 1);
        }
    }

    public static void addClick(final ClickStreamMetricsEvent metricsEvent,
            final String placementId,
            final String requestId) {
        metricsEvent.addCounter("AmabotMetricFailed", 0);
        try {
            // A click carries no slot or creative data, only the placement ID and the request ID
            // of the impression it answers.
            final JSONObject recordJson = new JSONObject()
                    .put("RecordType", "CLICK")
                    .put("PlacementId", placementId)
                    .put("ImpressionRequestId", requestId);
            final JSONObject clickstreamInfoJson = new JSONObject()
                    .put("amabotData", new JSONArray().put(recordJson));

            metricsEvent.addString("ClickstreamInfo", clickstreamInfoJson.toString());
        } catch (final JSONException e) {
            LOGGER.error("Failed to add amabot info to clickstream metric event.", e);
            MetricsHelper.annotate(metricsEvent, e);
            metricsEvent.addCounter("AmabotMetricFailed", 1);
        }
    }

    /**
     * A null ID from the widget leaves that key out of the placement, since org.json's put removes
     * a key given a null value.
     */
    private static JSONObject createPlacement(final String slot, final Widget widget) throws JSONException {
        final JSONObject placementJson = new JSONObject();
        placementJson.put("Slot", slot);
        placementJson.put("PlacementId", widget.getPlacementId());
        placementJson.put("CreativeId", widget.getCreativeId());
        placementJson.put("ContentId", widget.getContentId());
        return placementJson;
    }
}
