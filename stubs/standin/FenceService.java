// Stand-in for the Fence service (IhmFenceService): its 39 operations and their errors, computed from the stand-in's state.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static standin.StandInState.NODES;
import static standin.StandInState.objects;

/**
 * Answers one Fence call: the operation named in X-Amz-Target, its JSON input and the customer of
 * the request's token. Every answer is computed from the state, which the operations change.
 */
final class FenceService {
    static final String FENCE = "com.amazon.ihmfence.coral#";

    /** The two operations that the client sends without signing in. */
    private static final Set<String> OPEN_OPERATIONS = new HashSet<>(Arrays.asList("checkAppVersionV2", "recordBusinessMetrics"));

    /** An error answer: a non-200 status with {"__type": type, "message": message}. */
    static final class FenceError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final String type;

        FenceError(final int status, final String type, final String message) {
            super(message);
            this.status = status;
            this.type = type;
        }

        ObjectNode body() {
            final ObjectNode body = NODES.objectNode();
            body.put("__type", type);
            body.put("message", getMessage());
            return body;
        }
    }

    static FenceError error(final String shape, final String message) {
        return new FenceError("RetryableException".equals(shape) ? 503 : 400, FENCE + shape, message);
    }

    static FenceError accessDenied(final String message) {
        return new FenceError(403, "com.amazon.coral.service#AccessDeniedException", message);
    }

    private final StandInState state;
    private final LiveEventQueue queue;

    FenceService(final StandInState state, final LiveEventQueue queue) {
        this.state = state;
        this.queue = queue;
    }

    /**
     * @param customerId the directed id of the request's token, or null without one
     * @param appVersion the X-Amzn-AppVersion header, "versionName_versionCode"
     */
    JsonNode call(final String operation, final String customerId, final JsonNode input, final String appVersion) {
        synchronized (state) {
            injectFault(operation);
            if (!OPEN_OPERATIONS.contains(operation) && customerId == null) {
                throw accessDenied("Operation " + operation + " needs a signed-in customer");
            }
            final ObjectNode customer = customerId == null ? null : state.customer(customerId);
            switch (operation) {
                case "getTransientQueue": return queue.issueCredentials(customerId, state);
                case "getDetailedShoppingTrips": return getDetailedShoppingTrips(customer, input);
                case "submitFeedbackV2": return submitFeedback(customer, input);
                case "getShoppingTripByPurchaseId": return single("detailedShoppingTrip", state.tripOutput(customer, purchase(customer, input)));
                case "getEditEligibilityByPurchaseId": return getEditEligibility(customer, input);
                case "getEmailAddressV2": return single("emailAddress", customer.path("email").asText(customerId + "@example.com"));
                case "setSessionCiloState": return setSessionCiloState(customer, input);
                case "registerDeviceToken": return registerDeviceToken(customer, input);
                case "getWeblabTreatmentName": return single("treatmentName", weblab(required(input, "weblabName")).path("treatment").asText(null));
                case "setNotificationStatus": return setNotificationStatus(customer, input);
                case "setPaymentPreference": return setPaymentPreference(customer, input);
                case "getServerTimestampV2": return single("timestamp", state.nowMillis());
                case "updatePaymentInstrumentForOrders": return updatePaymentInstrumentForOrders(customer, input);
                case "getPaymentPreferenceV2": return single("paymentInstrumentId", customer.path("preferredPaymentInstrumentId").asText(null));
                case "getPaymentInstrumentsV2": return getPaymentInstruments(customer);
                case "vetAndSetPaymentPreference": return vetAndSetPaymentPreference(customer, input);
                case "checkKey": return checkKey(customer, input);
                case "markKeyShown": return markKeyShown(customer, input);
                case "getFeatureFlags": return single("features", featureFlags(customer));
                case "checkAppVersionV2": return checkAppVersion(input, appVersion);
                case "adjustQuantities": return adjustQuantities(customer, input);
                case "getCustomerServiceCallStatus": return callStatus(customer, input);
                case "getCustomerServicePhoneSupportAvailabilityV2": return phoneSupportAvailability();
                case "initiateCustomerServiceCall": return initiateCall(customer, input);
                case "cancelPendingCustomerServiceCall": return cancelCall(customer, input);
                case "getHelpContent": return single("helpContentJson", json(state.data.path("helpContent")));
                case "recordBusinessMetrics": return recordBusinessMetrics(input);
                case "getProductCategories": return getProductCategories(input);
                case "getProductDetails": return getProductDetails(input);
                case "getProductListing": return getProductListing(input);
                case "getScheduledContent": return getScheduledContent(input);
                case "listStores": return listStores(input);
                case "getStoreSummary": return getStoreSummary(input);
                case "getStoreDetails": return getStoreDetails(input);
                case "getEligibleBags": return getEligibleBags(customer);
                case "addBagsIfEligible": return addBags(customer, input);
                case "getNotificationTopics": return single("notificationTopics", notificationTopics(customer));
                case "updateNotificationTopicStatus": return updateNotificationTopics(customer, input);
                case "getAvailablePromotionsSummary": return promotionsSummary();
                default:
                    throw new FenceError(400, "com.amazon.coral.service#UnknownOperationException", "No operation " + operation);
            }
        }
    }

    /** Faults set up by a test in the state: {"faults": {"listStores": {"type": "...#RetryableException", "remaining": 2}}}. */
    private void injectFault(final String operation) {
        final JsonNode fault = state.data.path("faults").path(operation);
        if (fault.isObject() && fault.path("remaining").asInt(0) > 0) {
            ((ObjectNode) fault).put("remaining", fault.get("remaining").asInt() - 1);
            final String type = fault.path("type").asText(FENCE + "RetryableException");
            throw new FenceError(fault.path("status").asInt(type.endsWith("RetryableException") ? 503 : 400), type,
                    fault.path("message").asText("Injected fault"));
        }
    }

    // ---- helpers ----

    private static ObjectNode single(final String field, final Object value) {
        final ObjectNode out = NODES.objectNode();
        if (value instanceof JsonNode) {
            out.set(field, (JsonNode) value);
        } else if (value instanceof Long) {
            out.put(field, (Long) value);
        } else {
            out.put(field, (String) value);
        }
        return out;
    }

    private static ObjectNode empty() {
        return NODES.objectNode();
    }

    private static String text(final JsonNode input, final String field) {
        final JsonNode value = input.path(field);
        return value.isNull() || value.isMissingNode() ? null : value.asText();
    }

    private static String required(final JsonNode input, final String field) {
        final String value = text(input, field);
        if (value == null || value.isEmpty()) {
            throw error("NonRetryableException", field + " is required");
        }
        return value;
    }

    private static String json(final JsonNode node) {
        try {
            return StandInState.MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ObjectNode purchase(final ObjectNode customer, final JsonNode input) {
        final String purchaseId = required(input, "purchaseId");
        final ObjectNode trip = state.tripBy(customer, "purchaseId", purchaseId);
        if (trip == null) {
            throw error("NonRetryableException", "No trip with purchase id " + purchaseId);
        }
        return trip;
    }

    private ObjectNode existingStore(final JsonNode input) {
        final String storeId = required(input, "storeId");
        final ObjectNode store = state.store(storeId);
        if (store == null) {
            throw error("NonRetryableException", "No store " + storeId);
        }
        return store;
    }

    private JsonNode weblab(final String name) {
        return state.data.path("weblabs").path(name);
    }

    // ---- trips and receipts ----

    private ObjectNode getDetailedShoppingTrips(final ObjectNode customer, final JsonNode input) {
        final long oldest = input.path("oldestTripStartDate").asLong(0);
        final List<ObjectNode> trips = new ArrayList<>();
        for (final ObjectNode trip : state.trips(customer)) {
            if (trip.path("startTime").asLong() >= oldest && !"CANCELLED".equals(trip.path("state").asText())) {
                trips.add(trip);
            }
        }
        trips.sort(Comparator.comparingLong((ObjectNode trip) -> trip.path("startTime").asLong()).reversed());
        final String token = text(input, "paginationToken");
        int offset = 0;
        if (token != null) {
            try {
                offset = Integer.parseInt(new String(Base64.getDecoder().decode(token), "UTF-8").replace("offset:", ""));
            } catch (IllegalArgumentException | IOException e) {
                throw error("NonRetryableException", "Invalid pagination token " + token);
            }
        }
        final int end = Math.min(trips.size(), offset + state.data.path("tripsPageSize").asInt(10));
        final ObjectNode out = NODES.objectNode();
        final ArrayNode page = out.putArray("detailedShoppingTrips");
        for (int i = offset; i < end; i++) {
            page.add(state.tripOutput(customer, trips.get(i)));
        }
        if (end < trips.size()) {
            out.put("paginationToken", Base64.getEncoder().encodeToString(("offset:" + end).getBytes()));
        } else {
            out.putNull("paginationToken");
        }
        return out;
    }

    private ObjectNode getEditEligibility(final ObjectNode customer, final JsonNode input) {
        final ObjectNode trip = purchase(customer, input);
        final ObjectNode out = NODES.objectNode();
        final ObjectNode byLineItem = out.putObject("eligibilityByLineItem");
        for (final ObjectNode item : objects(trip.withArray("items"))) {
            byLineItem.set(item.path("lineItemId").asText(), state.eligibility(trip, item));
        }
        out.set("overchargeReasonStringOverrides", state.data.has("overchargeReasonStringOverrides")
                ? state.data.get("overchargeReasonStringOverrides") : NODES.objectNode());
        return out;
    }

    /**
     * Removes units: from a receipt under review the units go (quantity and total drop); from a
     * charged receipt they are refunded. Every reduction is checked before any is applied.
     */
    private ObjectNode adjustQuantities(final ObjectNode customer, final JsonNode input) {
        final ObjectNode trip = purchase(customer, input);
        final String orderId = text(input, "orderId");
        if (orderId != null && !orderId.equals(trip.path("orderId").asText())) {
            throw error("InvalidReceiptEditException", "Order " + orderId + " is not part of purchase " + trip.path("purchaseId").asText());
        }
        if (customer.withArray("fraudReasons").size() > 0 || customer.path("refundsBlocked").asBoolean(false)) {
            throw error("RiskAssessmentFailedException", "The receipt can't be changed for this account");
        }
        final JsonNode reductions = input.path("reductions");
        if (!reductions.isObject() || reductions.size() == 0) {
            throw error("NonRetryableException", "reductions is required");
        }
        final String eventId = text(input, "eventId");
        final ObjectNode original = state.tripOutput(customer, trip);
        if (eventId != null && contains(trip.withArray("appliedEvents"), eventId)) {
            return adjustOutput(original, original);
        }
        final List<Object[]> changes = new ArrayList<>();
        final Iterator<Map.Entry<String, JsonNode>> entries = reductions.fields();
        while (entries.hasNext()) {
            final Map.Entry<String, JsonNode> entry = entries.next();
            final ObjectNode item = StandInState.find(trip.withArray("items"), "lineItemId", entry.getKey());
            if (item == null) {
                throw error("InvalidReceiptEditException", "No line item " + entry.getKey() + " on this receipt");
            }
            final JsonNode reduction = entry.getValue();
            if (!reduction.path("to").isNumber() || !reduction.path("from").isNumber()) {
                throw error("NonRetryableException", "A reduction needs to and from");
            }
            final int units = Math.abs(reduction.get("to").asInt() - reduction.get("from").asInt());
            final ObjectNode eligibility = state.eligibility(trip, item);
            final String status = eligibility.get("decrementEligibilityStatus").asText();
            if (!"ELIGIBLE".equals(status)) {
                throw error("InvalidReceiptEditException", "Line item " + entry.getKey() + " can't be changed: " + status);
            }
            if (units < 1 || units > eligibility.get("decrementMaxQuantity").asInt()) {
                throw error("InvalidReceiptEditException", "Line item " + entry.getKey() + ": can't remove " + units
                        + " of at most " + eligibility.get("decrementMaxQuantity").asInt());
            }
            changes.add(new Object[] {item, units, reduction.path("reason").path("reasonCode").asText("REASON_OTHER")});
        }
        for (final Object[] change : changes) {
            final ObjectNode item = (ObjectNode) change[0];
            final int units = (Integer) change[1];
            if (StandInState.isUnderReview(trip)) {
                item.put("quantity", item.path("quantity").asInt() - units);
                item.put("removedQuantity", item.path("removedQuantity").asInt(0) + units);
            } else {
                item.withArray("refunds").add(state.refund(trip, item, units, (String) change[2], state.nowMillis()));
                item.put("refundedQuantity", item.path("refundedQuantity").asInt(0) + units);
            }
        }
        if (eventId != null) {
            trip.withArray("appliedEvents").add(eventId);
        }
        return adjustOutput(original, state.tripOutput(customer, trip));
    }

    private static ObjectNode adjustOutput(final ObjectNode original, final ObjectNode updated) {
        final ObjectNode out = NODES.objectNode();
        out.set("originalShoppingTrip", original);
        out.set("updatedShoppingTrip", updated);
        return out;
    }

    private static boolean contains(final JsonNode array, final String value) {
        for (final JsonNode node : array) {
            if (node.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private ObjectNode setSessionCiloState(final ObjectNode customer, final JsonNode input) {
        final String sessionId = required(input, "sessionId");
        final String ciloState = required(input, "state");
        final ObjectNode trip = state.tripBy(customer, "sessionId", sessionId);
        if (trip == null || !trip.path("storeId").asText().equals(text(input, "storeId"))) {
            throw error("NonRetryableException", "No session " + sessionId + " in store " + text(input, "storeId"));
        }
        if (!Arrays.asList("SENT", "STARTED", "COMPLETE").contains(ciloState)) {
            throw error("NonRetryableException", "Unknown review state " + ciloState);
        }
        trip.put("ciloState", ciloState);
        if ("COMPLETE".equals(ciloState) && StandInState.isUnderReview(trip) && trip.withArray("items").size() > 0) {
            StandInState.finalizeTrip(trip);
        }
        return empty();
    }

    private ObjectNode submitFeedback(final ObjectNode customer, final JsonNode input) {
        final String feedback = required(input, "feedback");
        if (feedback.length() > 1024) {
            throw error("NonRetryableException", "feedback is longer than 1024 characters");
        }
        final String type = input.path("messageMetadata").path("type").asText("WHATS_ON_YOUR_MIND");
        if (!Arrays.asList("CALL_CS", "EMAIL_CS", "WHATS_ON_YOUR_MIND").contains(type)) {
            throw error("NonRetryableException", "Unknown feedback type " + type);
        }
        final ObjectNode entry = customer.withArray("feedback").addObject();
        entry.put("feedback", feedback);
        entry.put("type", type);
        entry.set("metadata", input.path("messageMetadata").path("metadata").deepCopy());
        entry.put("receivedAt", state.nowMillis());
        return empty();
    }

    // ---- devices and notifications ----

    private ObjectNode registerDeviceToken(final ObjectNode customer, final JsonNode input) {
        final String deviceId = required(input, "customerDeviceId");
        final String token = required(input.path("pushDeviceToken"), "deviceToken");
        final ObjectNode device = customer.with("devices").putObject(deviceId);
        device.put("deviceToken", token);
        device.put("devicePlatform", input.path("pushDeviceToken").path("devicePlatform").asText(null));
        return empty();
    }

    private ObjectNode setNotificationStatus(final ObjectNode customer, final JsonNode input) {
        final String id = required(input, "notificationId");
        final ObjectNode status = customer.with("notifications").putObject(id);
        status.put("notificationStatus", required(input, "notificationStatus"));
        status.put("attemptCount", input.path("attemptCount").asInt(1));
        return empty();
    }

    private ArrayNode notificationTopics(final ObjectNode customer) {
        final ArrayNode topics = NODES.arrayNode();
        for (final ObjectNode topic : objects(state.data.path("notificationTopics"))) {
            final ObjectNode out = topic.deepCopy();
            final JsonNode choice = customer.path("notificationTopics").path(topic.path("id").asText());
            out.put("optedIn", choice.isBoolean() ? choice.asBoolean() : topic.path("optedIn").asBoolean());
            topics.add(out);
        }
        return topics;
    }

    private ObjectNode updateNotificationTopics(final ObjectNode customer, final JsonNode input) {
        final JsonNode statuses = input.path("notificationTopicStatuses");
        if (!statuses.isArray() || statuses.size() == 0) {
            throw error("NonRetryableException", "notificationTopicStatuses is required");
        }
        for (final JsonNode status : statuses) {
            final ObjectNode topic = StandInState.find(state.data.path("notificationTopics"), "id", text(status, "id"));
            if (topic == null) {
                throw error("NonRetryableException", "No notification topic " + text(status, "id"));
            }
            if (!topic.path("modifiable").asBoolean()) {
                throw error("NonRetryableException", "Notification topic " + text(status, "id") + " can't be changed");
            }
        }
        final ObjectNode out = NODES.objectNode();
        final ArrayNode echoed = out.putArray("notificationTopicStatuses");
        for (final JsonNode status : statuses) {
            customer.with("notificationTopics").put(status.get("id").asText(), status.path("optedIn").asBoolean());
        }
        final ArrayNode topics = notificationTopics(customer);
        for (final JsonNode status : statuses) {
            final ObjectNode topic = StandInState.find(topics, "id", status.get("id").asText());
            final ObjectNode entry = echoed.addObject();
            entry.put("id", topic.get("id").asText());
            entry.put("optedIn", topic.get("optedIn").asBoolean());
        }
        return out;
    }

    private ObjectNode recordBusinessMetrics(final JsonNode input) {
        final String eventType = required(input, "eventType");
        final ObjectNode counts = state.data.with("businessMetrics");
        counts.put(eventType, counts.path(eventType).asInt(0) + 1);
        return empty();
    }

    private ObjectNode featureFlags(final ObjectNode customer) {
        final ObjectNode features = NODES.objectNode();
        for (final JsonNode source : new JsonNode[] {state.data.path("featureFlags"), customer.path("featureFlags")}) {
            final Iterator<Map.Entry<String, JsonNode>> groups = source.fields();
            while (groups.hasNext()) {
                final Map.Entry<String, JsonNode> group = groups.next();
                final ObjectNode keys = features.with(group.getKey());
                final Iterator<Map.Entry<String, JsonNode>> values = group.getValue().fields();
                while (values.hasNext()) {
                    final Map.Entry<String, JsonNode> value = values.next();
                    keys.put(value.getKey(), value.getValue().asText());
                }
            }
        }
        return features;
    }

    // ---- app version ----

    /** Compares the app's version (X-Amzn-AppVersion) with the minimum, recommended and latest of its update channel. */
    private ObjectNode checkAppVersion(final JsonNode input, final String appVersion) {
        if (appVersion == null || !appVersion.contains("_")) {
            throw error("NonRetryableException", "X-Amzn-AppVersion is missing or malformed: " + appVersion);
        }
        final String versionName = appVersion.substring(0, appVersion.lastIndexOf('_'));
        final String channel = input.path("updateChannel").asText("stable");
        final JsonNode versions = state.data.path("appVersions").has(channel)
                ? state.data.path("appVersions").path(channel) : state.data.path("appVersions").path("stable");
        final String result;
        if (compareVersions(versionName, versions.path("minimum").asText("0")) < 0) {
            result = "UPDATE_REQUIRED";
        } else if (compareVersions(versionName, versions.path("recommended").asText("0")) < 0) {
            result = "UPDATE_RECOMMENDED";
        } else if (compareVersions(versionName, versions.path("latest").asText("0")) < 0) {
            result = "UPDATE_AVAILABLE";
        } else {
            result = "UP_TO_DATE";
        }
        final ObjectNode out = NODES.objectNode();
        out.put("result", result);
        out.put("message", "UP_TO_DATE".equals(result) ? null
                : versions.path("message").asText("Version " + versions.path("latest").asText() + " is available"));
        return out;
    }

    static int compareVersions(final String a, final String b) {
        final String[] left = a.split("\\.");
        final String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            final int l = i < left.length ? parseOrZero(left[i]) : 0;
            final int r = i < right.length ? parseOrZero(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parseOrZero(final String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- payments and risk ----

    private ObjectNode getPaymentInstruments(final ObjectNode customer) {
        final ObjectNode out = NODES.objectNode();
        final ArrayNode instruments = out.putArray("paymentInstruments");
        for (final ObjectNode instrument : objects(customer.withArray("paymentInstruments"))) {
            instruments.add(state.instrumentOutput(instrument));
        }
        out.put("defaultPaymentInstrumentId", customer.path("preferredPaymentInstrumentId").asText(null));
        return out;
    }

    private ObjectNode knownInstrument(final ObjectNode customer, final JsonNode input) {
        final String id = required(input, "paymentInstrumentId");
        final ObjectNode instrument = state.instrument(customer, id);
        if (instrument == null) {
            throw error("NonRetryableException", "No payment instrument " + id);
        }
        return instrument;
    }

    /** The error that refuses a card: expired, a problem the data gives it, or a challenge not yet passed; null when it is fine. */
    private ObjectNode vet(final ObjectNode instrument, final boolean challengePassed) {
        final String id = instrument.path("id").asText();
        if (state.isExpired(instrument)) {
            return instrumentError("ExpiredCard", id);
        }
        if (instrument.hasNonNull("issue")) {
            return instrumentError(instrument.get("issue").asText(), id);
        }
        if (instrument.path("challengeRequired").asBoolean(false)) {
            if (!challengePassed) {
                return fraudError("CardNotPresentTransactionChallenge");
            }
            instrument.put("challengeRequired", false);
        }
        return null;
    }

    private static ObjectNode instrumentError(final String reason, final String instrumentId) {
        final ObjectNode error = NODES.objectNode();
        error.put("type", "PAYMENT_INSTRUMENT");
        final ObjectNode metadata = error.putObject("metadata");
        metadata.put("__type", FENCE + "PaymentInstrumentIssueErrorMetadata");
        final ObjectNode entry = metadata.putArray("paymentInstruments").addObject();
        entry.put("reasonCode", reason);
        entry.put("paymentInstrumentId", instrumentId);
        return error;
    }

    private static ObjectNode fraudError(final String... reasons) {
        final ObjectNode error = NODES.objectNode();
        error.put("type", "FRAUD");
        final ObjectNode metadata = error.putObject("metadata");
        metadata.put("__type", FENCE + "FraudErrorMetadata");
        final ArrayNode orders = metadata.putArray("orders");
        for (final String reason : reasons) {
            orders.addObject().put("reasonCode", reason);
        }
        return error;
    }

    private static ObjectNode validation(final ObjectNode error) {
        final ObjectNode result = NODES.objectNode();
        result.put("validationPerformed", true);
        result.put("validInstrument", error == null);
        result.set("error", error == null ? NODES.nullNode() : error);
        return result;
    }

    private ObjectNode vetAndSetPaymentPreference(final ObjectNode customer, final JsonNode input) {
        final ObjectNode instrument = knownInstrument(customer, input);
        final ObjectNode error = vet(instrument, input.path("challengePassed").asBoolean(false));
        if (error == null) {
            customer.put("preferredPaymentInstrumentId", instrument.get("id").asText());
            final JsonNode blocked = customer.path("blockedAtGate");
            if (blocked.isObject() && !instrument.get("id").asText().equals(blocked.path("paymentInstrumentId").asText())) {
                customer.putNull("blockedAtGate");
            }
        }
        return single("result", validation(error));
    }

    private ObjectNode setPaymentPreference(final ObjectNode customer, final JsonNode input) {
        customer.put("preferredPaymentInstrumentId", knownInstrument(customer, input).get("id").asText());
        return empty();
    }

    /** Charges the failed orders to another card; each order's result says whether it was paid. */
    private ObjectNode updatePaymentInstrumentForOrders(final ObjectNode customer, final JsonNode input) {
        final ObjectNode instrument = knownInstrument(customer, input);
        final JsonNode orderIds = input.path("orderIds");
        if (!orderIds.isArray() || orderIds.size() == 0) {
            throw error("NonRetryableException", "orderIds is required");
        }
        final ObjectNode error = vet(instrument, input.path("challengePassed").asBoolean(false));
        final ObjectNode out = NODES.objectNode();
        out.set("validationResult", validation(error));
        final ObjectNode results = out.putObject("results");
        for (final JsonNode orderIdNode : orderIds) {
            final String orderId = orderIdNode.asText();
            final ObjectNode trip = state.tripBy(customer, "orderId", orderId);
            final ObjectNode result = results.putObject(orderId);
            if (error != null) {
                result.put("paymentRemediationStatus", "INVALID_PAYMENT_INSTRUMENT");
                result.put("paymentRemediationStatusReason", reasonOf(error));
            } else if (trip == null || !"FAILED_PAYMENT".equals(trip.path("state").asText())) {
                result.put("paymentRemediationStatus", "ORDER_PAYMENT_FAILED");
                result.put("paymentRemediationStatusReason", trip == null ? "UnknownOrder" : "OrderNotOutstanding");
            } else if (instrument.path("declines").asBoolean(false)) {
                result.put("paymentRemediationStatus", "ORDER_PAYMENT_FAILED");
                result.put("paymentRemediationStatusReason", "PaymentDeclined");
            } else {
                trip.put("paymentInstrumentId", instrument.get("id").asText());
                StandInState.finalizeTrip(trip);
                result.put("paymentRemediationStatus", "ORDER_PAYMENT_SUCCEEDED");
                result.putNull("paymentRemediationStatusReason");
            }
        }
        return out;
    }

    private static String reasonOf(final JsonNode error) {
        final JsonNode metadata = error.path("metadata");
        final JsonNode list = metadata.has("orders") ? metadata.get("orders") : metadata.path("paymentInstruments");
        return list.path(0).path("reasonCode").asText(null);
    }

    /**
     * The risk error that the customer's state calls for, in this order: account fraud reasons,
     * orders whose payment failed, then the preferred card (none, expired, a problem, a challenge).
     */
    private ObjectNode riskError(final ObjectNode customer) {
        final JsonNode reasons = customer.withArray("fraudReasons");
        if (reasons.size() > 0) {
            final String[] codes = new String[reasons.size()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = reasons.get(i).asText();
            }
            return fraudError(codes);
        }
        final ArrayNode orders = NODES.arrayNode();
        for (final ObjectNode trip : state.trips(customer)) {
            if ("FAILED_PAYMENT".equals(trip.path("state").asText())) {
                final ObjectNode order = orders.addObject();
                order.put("orderId", trip.path("orderId").asText());
                order.put("reasonCode", "OrderPaymentFailure");
                order.put("paymentInstrumentId", trip.path("paymentInstrumentId").asText(null));
                order.put("purchaseId", trip.path("purchaseId").asText(null));
                order.put("storeId", trip.path("storeId").asText());
                order.put("sessionStartTime", trip.path("startTime").asLong() * 1000);
                int units = 0;
                for (final JsonNode item : trip.withArray("items")) {
                    units += item.path("quantity").asInt();
                }
                order.put("itemQuantity", units);
                order.set("totalCharges", state.currency(state.tripTotal(customer, trip)));
                order.put("sessionId", trip.path("sessionId").asText());
            }
        }
        if (orders.size() > 0) {
            final ObjectNode error = NODES.objectNode();
            error.put("type", "FAILED_PAYMENT");
            final ObjectNode metadata = error.putObject("metadata");
            metadata.put("__type", FENCE + "OrderPaymentFailureErrorMetadata");
            metadata.set("orders", orders);
            return error;
        }
        final ObjectNode preferred = state.instrument(customer, customer.path("preferredPaymentInstrumentId").asText(null));
        if (preferred == null) {
            return instrumentError("NoPaymentConfigurationFound", null);
        }
        return vet(preferred, false);
    }

    private ObjectNode checkKey(final ObjectNode customer, final JsonNode input) {
        final String publicKey = required(input, "publicSigningKey");
        try {
            Base64.getDecoder().decode(publicKey);
        } catch (IllegalArgumentException e) {
            throw error("NonRetryableException", "publicSigningKey is not Base64");
        }
        final ObjectNode out = NODES.objectNode();
        out.put("zdaPerformed", customer.path("zdaPerformed").asBoolean(false));
        final ObjectNode error = riskError(customer);
        if (error != null) {
            out.putNull("recognitionToken");
        } else {
            final String presented = text(input, "recognitionToken");
            final JsonNode current = customer.path("recognition");
            final boolean keep = presented != null && presented.equals(current.path("token").asText())
                    && publicKey.equals(current.path("publicSigningKey").asText()) && tokenValid(customer, presented);
            out.put("recognitionToken", keep ? presented : issueToken(customer, publicKey));
        }
        out.set("blockedAtGateInfo", customer.path("blockedAtGate").isObject() ? customer.get("blockedAtGate") : NODES.nullNode());
        out.set("error", error == null ? NODES.nullNode() : error);
        return out;
    }

    /** A new recognition token (a UUID) for the customer, bound to the app's signing key. */
    String issueToken(final ObjectNode customer, final String publicKey) {
        final ObjectNode recognition = customer.putObject("recognition");
        final String token = UUID.randomUUID().toString();
        recognition.put("token", token);
        recognition.put("publicSigningKey", publicKey);
        recognition.put("expiresAt", state.nowSeconds()
                + state.data.path("featureFlags").path("KEY_CACHE").path("recognitionTokenCacheLifetimeSec").asLong(86400));
        return token;
    }

    /** The customer's current token, issuing one when there is none (events carry it). */
    String currentToken(final ObjectNode customer) {
        final String token = customer.path("recognition").path("token").asText(null);
        return token != null && tokenValid(customer, token) ? token
                : issueToken(customer, customer.path("recognition").path("publicSigningKey").asText(""));
    }

    private boolean tokenValid(final ObjectNode customer, final String token) {
        final JsonNode recognition = customer.path("recognition");
        return token.equals(recognition.path("token").asText()) && recognition.path("expiresAt").asLong() > state.nowSeconds();
    }

    private ObjectNode markKeyShown(final ObjectNode customer, final JsonNode input) {
        final String token = required(input, "recognitionToken");
        final boolean valid = tokenValid(customer, token) && riskError(customer) == null;
        if (valid) {
            final ObjectNode recognition = customer.with("recognition");
            recognition.put("shownCount", recognition.path("shownCount").asInt(0) + 1);
            recognition.put("lastShownAt", state.nowMillis());
        }
        final ObjectNode out = NODES.objectNode();
        out.put("keyValid", valid);
        out.set("blockedAtGateInfo", customer.path("blockedAtGate").isObject() ? customer.get("blockedAtGate") : NODES.nullNode());
        return out;
    }

    // ---- customer service ----

    private boolean phoneSupportOpen() {
        final JsonNode support = state.data.path("customerService");
        final ZonedDateTime now = Instant.ofEpochMilli(state.nowMillis()).atZone(ZoneId.of(support.path("timeZone").asText("UTC")));
        return now.getHour() >= support.path("openHour").asInt(0) && now.getHour() < support.path("closeHour").asInt(24);
    }

    private ObjectNode phoneSupportAvailability() {
        final JsonNode support = state.data.path("customerService");
        final ObjectNode out = NODES.objectNode();
        final int open = support.path("openHour").asInt(0);
        final int close = support.path("closeHour").asInt(24);
        out.put("hourOfOperationSummary", open == 0 && close == 24 ? "Every day, 24 hours"
                : String.format("Every day, %d:00 to %d:00 (%s)", open, close, support.path("timeZone").asText("UTC")));
        out.put("alternateSupportPhoneNumber", support.path("alternateSupportPhoneNumber").asText(null));
        out.put("currentlyAvailable", phoneSupportOpen());
        return out;
    }

    private ObjectNode initiateCall(final ObjectNode customer, final JsonNode input) {
        final String phone = text(input, "customerPhoneNumber");
        if (phone == null || !phone.matches("[0-9]{10}")) {
            throw error("PhoneNumberValidationException", "The phone number must have 10 digits: " + phone);
        }
        if (customer.path("blockedForAbuse").asBoolean(false)) {
            throw error("BlockedForAbuseException", "Call-backs are not available for this account");
        }
        if (!phoneSupportOpen()) {
            throw error("NonRetryableException", "Phone support is closed now");
        }
        for (final ObjectNode call : objects(customer.withArray("calls"))) {
            if (!"DISCONNECTED".equals(callStatusNow(call))) {
                return single("callContextId", call.get("callContextId").asText());
            }
        }
        final ObjectNode call = customer.withArray("calls").addObject();
        call.put("callContextId", UUID.randomUUID().toString());
        call.put("customerPhoneNumber", phone);
        call.put("type", input.path("messageMetadata").path("type").asText("CALL_CS"));
        call.put("polls", 0);
        call.put("requestedAt", state.nowMillis());
        return single("callContextId", call.get("callContextId").asText());
    }

    private ObjectNode call(final ObjectNode customer, final JsonNode input) {
        final String id = required(input, "callContextId");
        final ObjectNode call = StandInState.find(customer.withArray("calls"), "callContextId", id);
        if (call == null) {
            throw error("NonRetryableException", "No call " + id);
        }
        return call;
    }

    /** PENDING for the first polls, then CONNECTED, then DISCONNECTED (at once when cancelled). */
    private String callStatusNow(final ObjectNode call) {
        final JsonNode support = state.data.path("customerService");
        final int polls = call.path("polls").asInt();
        if (call.path("cancelled").asBoolean(false)) {
            return "DISCONNECTED";
        }
        if (polls <= support.path("pendingPolls").asInt(2)) {
            return "PENDING";
        }
        return polls <= support.path("pendingPolls").asInt(2) + support.path("connectedPolls").asInt(3) ? "CONNECTED" : "DISCONNECTED";
    }

    private ObjectNode callStatus(final ObjectNode customer, final JsonNode input) {
        final ObjectNode call = call(customer, input);
        call.put("polls", call.path("polls").asInt() + 1);
        return single("callStatusCode", callStatusNow(call));
    }

    private ObjectNode cancelCall(final ObjectNode customer, final JsonNode input) {
        final ObjectNode call = call(customer, input);
        if (!"PENDING".equals(callStatusNow(call))) {
            throw error("NonRetryableException", "Call " + call.get("callContextId").asText() + " is not pending");
        }
        call.put("cancelled", true);
        return empty();
    }

    // ---- catalogue ----

    /** The categories under a category id (itself included). */
    private static void collectCategoryIds(final JsonNode category, final Set<Long> ids) {
        ids.add(category.path("id").asLong());
        for (final JsonNode sub : category.path("subCategories")) {
            collectCategoryIds(sub, ids);
        }
    }

    private static JsonNode findCategory(final JsonNode categories, final long id) {
        for (final JsonNode category : categories) {
            if (category.path("id").asLong() == id) {
                return category;
            }
            final JsonNode found = findCategory(category.path("subCategories"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private List<ObjectNode> productsIn(final JsonNode category, final String storeId) {
        final Set<Long> ids = new HashSet<>();
        collectCategoryIds(category, ids);
        final List<ObjectNode> products = new ArrayList<>();
        for (final ObjectNode product : state.storeProducts(storeId)) {
            for (final JsonNode id : product.path("categories")) {
                if (ids.contains(id.asLong())) {
                    products.add(product);
                    break;
                }
            }
        }
        return products;
    }

    private ObjectNode categoryOutput(final JsonNode category, final String storeId) {
        final ObjectNode out = NODES.objectNode();
        out.put("id", category.path("id").asLong());
        out.put("stableId", category.path("stableId").asText(null));
        out.put("refId", category.path("refId").asText(category.path("id").asText()));
        out.put("title", category.path("title").asText());
        out.put("shortTitle", category.path("shortTitle").asText(null));
        out.put("subtitle", category.path("subtitle").asText(null));
        for (final String image : new String[] {"heroImage", "wideHeroImage", "representativeImage"}) {
            out.put(image, category.path(image).asText(category.path("image").asText(null)));
        }
        final ArrayNode subs = NODES.arrayNode();
        for (final JsonNode sub : category.path("subCategories")) {
            if (!productsIn(sub, storeId).isEmpty()) {
                subs.add(categoryOutput(sub, storeId));
            }
        }
        out.set("subCategories", subs.size() > 0 ? subs : NODES.nullNode());
        out.put("asinCount", productsIn(category, storeId).size());
        return out;
    }

    private String menuVersion(final String storeId) {
        final ArrayNode products = NODES.arrayNode();
        products.addAll(state.storeProducts(storeId));
        return StandInState.version("menu-", state.data.path("categories"), products);
    }

    private ObjectNode getProductCategories(final JsonNode input) {
        final String storeId = existingStore(input).get("storeId").asText();
        final String version = menuVersion(storeId);
        final ObjectNode out = NODES.objectNode();
        if (version.equals(text(input, "version"))) {
            out.putNull("categories");
        } else {
            final ArrayNode categories = out.putArray("categories");
            for (final JsonNode category : state.data.path("categories")) {
                if (!productsIn(category, storeId).isEmpty()) {
                    categories.add(categoryOutput(category, storeId));
                }
            }
        }
        out.put("version", version);
        out.put("newVersionAvailable", false);
        return out;
    }

    private ObjectNode getProductDetails(final JsonNode input) {
        final String storeId = existingStore(input).get("storeId").asText();
        final String asin = required(input, "asin");
        final ObjectNode product = StandInState.find(state.data.path("products"), "asin", asin);
        if (product == null || !StandInState.sells(product, storeId)) {
            throw error("NonRetryableException", "Store " + storeId + " has no product " + asin);
        }
        return single("product", state.menuProduct(product));
    }

    private ObjectNode getProductListing(final JsonNode input) {
        final String storeId = existingStore(input).get("storeId").asText();
        if (!input.path("categoryId").canConvertToLong()) {
            throw error("NonRetryableException", "categoryId is required");
        }
        final JsonNode category = findCategory(state.data.path("categories"), input.get("categoryId").asLong());
        if (category == null) {
            throw error("NonRetryableException", "No category " + input.get("categoryId").asLong());
        }
        final List<ObjectNode> products = productsIn(category, storeId);
        final int size = input.path("pageSize").asInt(0) > 0 ? input.get("pageSize").asInt() : state.data.path("productsPageSize").asInt(20);
        final int from = Math.max(0, input.path("pageNumber").asInt(0)) * size;
        final ObjectNode out = NODES.objectNode();
        final ArrayNode page = out.putArray("productList");
        for (int i = from; i < Math.min(products.size(), from + size); i++) {
            page.add(state.menuProduct(products.get(i)));
        }
        out.put("totalResultCount", products.size());
        return out;
    }

    /** The widgets of a page's slots, their products limited to what the store sells; a slot with nothing to show is left out. */
    private ObjectNode getScheduledContent(final JsonNode input) {
        final String storeId = text(input, "storeId");
        final String pageId = required(input, "pageId");
        final JsonNode page = state.data.path("scheduledContent").path(pageId);
        final List<String> slots = new ArrayList<>();
        if (input.path("slots").size() > 0) {
            for (final JsonNode slot : input.get("slots")) {
                slots.add(slot.asText());
            }
        } else {
            final Iterator<String> names = page.fieldNames();
            while (names.hasNext()) {
                slots.add(names.next());
            }
        }
        final Set<String> activePromotions = new HashSet<>();
        for (final ObjectNode promotion : state.activePromotions()) {
            activePromotions.add(promotion.path("id").asText());
        }
        final ObjectNode out = NODES.objectNode();
        final ObjectNode widgets = out.putObject("widgets");
        for (final String slot : slots) {
            final JsonNode spec = page.path(slot);
            if (!spec.isObject()) {
                continue;
            }
            final ObjectNode content = spec.path("content").deepCopy();
            if (content.has("promotionId") && !activePromotions.contains(content.get("promotionId").asText())) {
                continue;
            }
            if (content.has("asins")) {
                final ArrayNode products = NODES.arrayNode();
                for (final JsonNode asin : (ArrayNode) content.remove("asins")) {
                    final ObjectNode product = StandInState.find(state.data.path("products"), "asin", asin.asText());
                    if (product != null && (storeId == null || state.store(storeId) == null || StandInState.sells(product, storeId))
                            && products.size() < content.path("maxProducts").asInt(Integer.MAX_VALUE)) {
                        products.add(state.menuProduct(product));
                    }
                }
                content.remove("maxProducts");
                if (products.size() == 0) {
                    continue;
                }
                if ("FEATURED_PRODUCT".equals(spec.path("type").asText())) {
                    content.set("product", products.get(0));
                } else {
                    content.set("products", products);
                }
            }
            if (!"DETAILED_PROMOTION".equals(spec.path("type").asText())) {
                content.remove("promotionId");
            }
            final ObjectNode widget = widgets.putObject(slot);
            final String creativeId = spec.path("creativeId").asText(pageId + "-" + slot);
            widget.put("creativeId", creativeId);
            widget.put("placementId", pageId + ":" + slot);
            widget.put("contentId", spec.path("contentId").asText(creativeId));
            widget.put("type", spec.path("type").asText());
            widget.set("content", content);
            widget.put("refMarker", "sc_" + pageId.replace('-', '_') + "_" + slot.replace('-', '_'));
        }
        return out;
    }

    private ObjectNode promotionsSummary() {
        final ObjectNode out = NODES.objectNode();
        final ArrayNode ids = out.putArray("promotionIds");
        for (final ObjectNode promotion : state.activePromotions()) {
            ids.add(promotion.path("id").asText());
        }
        return out;
    }

    // ---- stores ----

    private ObjectNode listStores(final JsonNode input) {
        final String version = StandInState.version("stores-", state.data.path("stores"), state.data.path("brands"));
        final ObjectNode out = NODES.objectNode();
        out.put("version", version);
        final ArrayNode stores = out.putArray("stores");
        final ArrayNode groups = out.putArray("storeGroups");
        if (version.equals(text(input, "lastCachedVersion"))) {
            return out;
        }
        for (final ObjectNode store : objects(state.data.path("stores"))) {
            stores.add(state.storeOutput(store));
            final String groupName = store.path("group").asText("Stores");
            ObjectNode group = StandInState.find(groups, "name", groupName);
            if (group == null) {
                group = groups.addObject();
                group.put("name", groupName);
            }
            group.withArray("storeIds").add(store.path("storeId").asText());
        }
        return out;
    }

    private ObjectNode getStoreSummary(final JsonNode input) {
        final ObjectNode store = existingStore(input);
        final ObjectNode out = NODES.objectNode();
        out.put("name", store.path("name").asText());
        out.set("displayMessage", store.hasNonNull("message") ? state.styled(store.get("message").asText(), "message") : NODES.nullNode());
        out.set("hoursSummary", state.hoursSummary(store));
        return out;
    }

    private ObjectNode getStoreDetails(final JsonNode input) {
        final ObjectNode store = existingStore(input);
        final ObjectNode out = getStoreSummary(input);
        out.remove("name");
        out.set("store", state.storeOutput(store));
        out.set("hoursThisWeek", state.hoursThisWeek(store));
        return out;
    }

    // ---- bags ----

    /** The bags of the customer's active trip's store; the errors say there is no trip, no bag sold there, or none in stock. */
    private List<ObjectNode> bagsOfActiveTrip(final ObjectNode trip) {
        if (trip == null) {
            throw error("NoValidTripException", "No active trip");
        }
        final JsonNode store = state.store(trip.path("storeId").asText());
        if (store == null || store.path("bagAsins").size() == 0) {
            throw error("BagsPurchaseNotSupportedException", "Store " + trip.path("storeId").asText() + " sells no bags");
        }
        final List<ObjectNode> bags = new ArrayList<>();
        for (final JsonNode asin : store.get("bagAsins")) {
            final ObjectNode bag = StandInState.find(state.data.path("bags"), "asin", asin.asText());
            if (bag != null && "IN_STOCK".equals(bag.path("inStockStatus").asText("IN_STOCK"))) {
                bags.add(bag);
            }
        }
        if (bags.isEmpty()) {
            throw error("NonRetryableException", "Error parsing bags, found zero valid bags");
        }
        return bags;
    }

    private ObjectNode getEligibleBags(final ObjectNode customer) {
        final ObjectNode trip = state.activeTrip(customer);
        final List<ObjectNode> bags = bagsOfActiveTrip(trip);
        final ObjectNode out = NODES.objectNode();
        out.put("storeId", trip.path("storeId").asText());
        out.put("sessionId", trip.path("sessionId").asText());
        final ArrayNode list = out.putArray("bags");
        for (final ObjectNode bag : bags) {
            list.add(state.menuProduct(bag));
        }
        return out;
    }

    private ObjectNode addBags(final ObjectNode customer, final JsonNode input) {
        final String eventId = required(input, "eventId");
        final ObjectNode trip = state.activeTrip(customer);
        final List<ObjectNode> bags = bagsOfActiveTrip(trip);
        if ((text(input, "storeId") != null && !text(input, "storeId").equals(trip.path("storeId").asText()))
                || (text(input, "sessionId") != null && !text(input, "sessionId").equals(trip.path("sessionId").asText()))) {
            throw error("NoValidTripException", "Session " + text(input, "sessionId") + " is not the active trip");
        }
        if (contains(trip.withArray("appliedEvents"), eventId)) {
            return empty();
        }
        final JsonNode quantities = input.path("bagQuantities");
        if (!quantities.isArray() || quantities.size() == 0) {
            throw error("NonRetryableException", "bagQuantities is required");
        }
        final int max = state.data.path("maxBagsPerTrip").asInt(10);
        for (final JsonNode quantity : quantities) {
            final String asin = text(quantity, "asin");
            if (StandInState.find(NODES.arrayNode().addAll(bags), "asin", asin) == null) {
                throw error("NonRetryableException", "Bag " + asin + " is not sold in this store");
            }
            if (quantity.path("quantity").asInt(0) < 1 || quantity.path("quantity").asInt() > max) {
                throw error("NonRetryableException", "Bag quantity must be 1 to " + max);
            }
        }
        for (final JsonNode quantity : quantities) {
            addItem(trip, quantity.get("asin").asText(), quantity.get("quantity").asInt());
        }
        trip.withArray("appliedEvents").add(eventId);
        return empty();
    }

    static void addItem(final ObjectNode trip, final String asin, final int quantity) {
        final ObjectNode existing = StandInState.find(trip.withArray("items"), "asin", asin);
        if (existing != null) {
            existing.put("quantity", existing.path("quantity").asInt() + quantity);
            return;
        }
        final ObjectNode item = trip.withArray("items").addObject();
        item.put("asin", asin);
        item.put("quantity", quantity);
        item.put("lineItemId", trip.path("sessionId").asText() + "-" + trip.withArray("items").size());
        item.putArray("refunds");
    }

    // ---- in-store events ----

    /**
     * Puts an in-store event on a customer's queue, changing the trips as the event says.
     * Request: {"customer": id, "type": ENTRY|SESSION_END|CUSTOMER_REVIEW|ZERO_ITEM_TRIP|ENTRY_BLOCKED,
     * "storeId"?, "items"? [{"asin", "quantity"}], "blockedReason"?}.
     * Answer: {"messageId", "queueUrl", "message": the inner event}.
     */
    ObjectNode putEvent(final JsonNode request) {
        synchronized (state) {
            final String customerId = request.path("customer").asText(state.data.path("defaultCustomer").asText());
            final ObjectNode customer = state.customer(customerId);
            final String type = request.path("type").asText();
            ObjectNode trip = state.activeTrip(customer);
            String storeId = text(request, "storeId");
            if (storeId == null) {
                storeId = trip != null ? trip.path("storeId").asText() : objects(state.data.path("stores")).get(0).path("storeId").asText();
            }
            final ObjectNode store = state.store(storeId);
            if (store == null) {
                throw error("NonRetryableException", "No store " + storeId);
            }
            final long now = state.nowMillis();
            final ObjectNode event = NODES.objectNode();
            event.put("type", type);
            switch (type) {
                case "ENTRY":
                    if (trip != null) {
                        endSession(trip, now);
                    }
                    trip = customer.withArray("trips").addObject();
                    trip.put("sessionId", StandInState.newId("session-"));
                    trip.put("storeId", storeId);
                    trip.put("startTime", now / 1000);
                    trip.put("state", "ACTIVE");
                    trip.put("reviewState", "NONE");
                    trip.put("paymentInstrumentId", customer.path("preferredPaymentInstrumentId").asText(null));
                    trip.putArray("items");
                    event.put("recognitionToken", currentToken(customer));
                    event.put("storeId", storeId);
                    event.put("timestamp", now);
                    event.put("bagOfferAvailability", request.path("bagOfferAvailability").asBoolean(store.path("bagAsins").size() > 0));
                    break;
                case "SESSION_END":
                    if (trip == null) {
                        throw error("NoValidTripException", "Customer " + customerId + " has no active trip");
                    }
                    endSession(trip, now);
                    cartFields(event, trip, now);
                    break;
                case "CUSTOMER_REVIEW":
                case "ZERO_ITEM_TRIP":
                    trip = reviewTrip(customer, storeId, now);
                    if ("ZERO_ITEM_TRIP".equals(type)) {
                        trip.putArray("items");
                    } else {
                        addReceiptItems(trip, request.path("items"), storeId);
                    }
                    trip.put("purchaseId", StandInState.newId("purchase-"));
                    trip.put("orderId", StandInState.newId("order-"));
                    trip.put("state", "VALIDATION");
                    trip.put("reviewState", "CILO");
                    trip.put("reviewEndsAt", now / 1000 + state.data.path("reviewWindowMinutes").asLong(60) * 60);
                    cartFields(event, trip, now);
                    event.put("purchaseId", trip.get("purchaseId").asText());
                    event.put("eventTimeInMillis", now);
                    if ("ZERO_ITEM_TRIP".equals(type)) {
                        event.put("title", "No items on your trip");
                        event.put("message", "Nothing was taken on your trip to " + store.path("name").asText() + ", so there is no charge.");
                    } else {
                        event.put("title", "Your receipt from " + store.path("name").asText() + " is ready");
                    }
                    break;
                case "ENTRY_BLOCKED":
                    final ObjectNode blocked = customer.putObject("blockedAtGate");
                    blocked.put("blockedReason", request.path("blockedReason").asText("CC_FRAUD"));
                    blocked.put("paymentInstrumentId", customer.path("preferredPaymentInstrumentId").asText(null));
                    event.put("recognitionToken", currentToken(customer));
                    event.put("storeId", storeId);
                    event.put("blockedReason", blocked.get("blockedReason").asText());
                    event.put("timestamp", now);
                    break;
                default:
                    throw error("NonRetryableException", "Unknown event type " + type);
            }
            return queue.put(customerId, state, event);
        }
    }

    private static void endSession(final ObjectNode trip, final long now) {
        trip.put("state", "VALIDATION");
        trip.put("reviewState", "NONE");
        trip.put("endTime", now / 1000);
    }

    private static void cartFields(final ObjectNode event, final ObjectNode trip, final long now) {
        event.put("storeId", trip.path("storeId").asText());
        event.put("sessionid", trip.path("sessionId").asText());
        event.put("eventId", UUID.randomUUID().toString());
        event.put("timestamp", now);
    }

    /** The trip a receipt is for: the active or just-ended one in that store, else a new one. */
    private ObjectNode reviewTrip(final ObjectNode customer, final String storeId, final long now) {
        for (final ObjectNode trip : state.trips(customer)) {
            final boolean open = "ACTIVE".equals(trip.path("state").asText())
                    || ("VALIDATION".equals(trip.path("state").asText()) && "NONE".equals(trip.path("reviewState").asText()));
            if (open && storeId.equals(trip.path("storeId").asText())) {
                if (!trip.has("endTime")) {
                    trip.put("endTime", now / 1000);
                }
                return trip;
            }
        }
        final ObjectNode trip = customer.withArray("trips").addObject();
        trip.put("sessionId", StandInState.newId("session-"));
        trip.put("storeId", storeId);
        trip.put("startTime", now / 1000 - 15 * 60);
        trip.put("endTime", now / 1000);
        trip.put("paymentInstrumentId", customer.path("preferredPaymentInstrumentId").asText(null));
        trip.putArray("items");
        return trip;
    }

    /** Whether a trip holds anything but bags. */
    private boolean hasProducts(final ObjectNode trip) {
        for (final JsonNode item : trip.withArray("items")) {
            if (StandInState.find(state.data.path("products"), "asin", item.path("asin").asText()) != null) {
                return true;
            }
        }
        return false;
    }

    /** The items asked for, or else (when the trip holds only bags) the first two products the store sells; running promotions discount them. */
    private void addReceiptItems(final ObjectNode trip, final JsonNode items, final String storeId) {
        final List<JsonNode> wanted = new ArrayList<>();
        if (items.isArray() && items.size() > 0) {
            for (final JsonNode item : items) {
                wanted.add(item);
            }
        } else if (!hasProducts(trip)) {
            final List<ObjectNode> products = state.storeProducts(storeId);
            for (int i = 0; i < Math.min(2, products.size()); i++) {
                final ObjectNode item = NODES.objectNode();
                item.put("asin", products.get(i).path("asin").asText());
                item.put("quantity", i + 1);
                wanted.add(item);
            }
        }
        for (final JsonNode item : wanted) {
            final String asin = required(item, "asin");
            if (state.product(asin) == null) {
                throw error("NonRetryableException", "No product " + asin);
            }
            addItem(trip, asin, item.path("quantity").asInt(1));
            for (final ObjectNode promotion : state.activePromotions()) {
                if (contains(promotion.path("asins"), asin) && promotion.has("percentOff")) {
                    final ObjectNode added = StandInState.find(trip.withArray("items"), "asin", asin);
                    added.put("promotionId", promotion.get("id").asText());
                    added.put("percentOff", promotion.get("percentOff").asDouble());
                }
            }
        }
    }
}
