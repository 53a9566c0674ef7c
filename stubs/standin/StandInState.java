// Stand-in for the records behind the Fence service (accounts, cards, trips, stores, catalogue), seeded from stubs/data.json.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The whole state as one JSON tree, loaded from the data file and changed by the operations.
 * Callers hold this object's monitor while they read or change it.
 */
final class StandInState {
    /** Keeps amounts as given ("10.00", not "1E+1"). */
    static final JsonNodeFactory NODES = JsonNodeFactory.withExactBigDecimals(true);
    static final ObjectMapper MAPPER = new ObjectMapper().setNodeFactory(NODES);

    private static final long DAY_SECONDS = 86400L;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private final String dataFile;
    private final String baseUrl;
    ObjectNode data;

    StandInState(final String dataFile, final String baseUrl) throws IOException {
        this.dataFile = dataFile;
        this.baseUrl = baseUrl;
        reload();
    }

    /** Reads the data file again: image and page URLs point at this server, deep links use the app's own scheme. */
    synchronized void reload() throws IOException {
        final String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)
                .replace("{base}", baseUrl)
                .replace("{scheme}", linkScheme());
        data = (ObjectNode) MAPPER.readTree(text);
        final long now = nowSeconds();
        final Iterator<Map.Entry<String, JsonNode>> customers = data.with("customers").fields();
        while (customers.hasNext()) {
            seedCustomer((ObjectNode) customers.next().getValue(), now);
        }
        for (final ObjectNode promotion : objects(data.path("promotions"))) {
            if (promotion.has("startDaysAgo")) {
                promotion.put("startsAt", now - promotion.remove("startDaysAgo").asLong() * DAY_SECONDS);
            }
            if (promotion.has("endsInDays")) {
                promotion.put("endsAt", now + promotion.remove("endsInDays").asLong() * DAY_SECONDS);
            }
        }
    }

    /**
     * The scheme of the app's in-app links: a system property, else the app's own link scheme
     * (the constant of its deep-link Scheme enum that isn't a web scheme) when the app is on the
     * class path, else https.
     */
    private static String linkScheme() {
        final String configured = System.getProperty("stub.link.scheme");
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        try {
            final Class<?> scheme = Class.forName("com.amazon.ihm.richard.deeplinking.LinkProtocol$Scheme");
            for (final Object constant : scheme.getEnumConstants()) {
                final String name = ((Enum<?>) constant).name();
                if (!name.startsWith("HTTP")) {
                    return name.toLowerCase(Locale.US);
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // Running alone: web links only.
        }
        return "https";
    }

    long nowMillis() {
        return System.currentTimeMillis() + data.path("clockOffsetMs").asLong(0);
    }

    long nowSeconds() {
        return nowMillis() / 1000;
    }

    // ---- customers ----

    /** The customer of a directed id; an id not in the data gets a fresh customer made from the template. */
    ObjectNode customer(final String directedId) {
        final ObjectNode customers = data.with("customers");
        ObjectNode customer = (ObjectNode) customers.get(directedId);
        if (customer == null) {
            try {
                final String quoted = MAPPER.writeValueAsString(directedId);
                final String template = MAPPER.writeValueAsString(data.path("newCustomer"))
                        .replace("{id}", quoted.substring(1, quoted.length() - 1));
                customer = (ObjectNode) MAPPER.readTree(template);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            seedCustomer(customer, nowSeconds());
            customers.set(directedId, customer);
        }
        return customer;
    }

    /** Turns the data file's relative times into epoch seconds and gives every line item an id. */
    void seedCustomer(final ObjectNode customer, final long now) {
        for (final JsonNode node : customer.withArray("paymentInstruments")) {
            final ObjectNode instrument = (ObjectNode) node;
            if (instrument.has("expires")) {
                final YearMonth month = YearMonth.parse(instrument.remove("expires").asText());
                instrument.put("expirationDate",
                        month.atEndOfMonth().atTime(23, 59, 59).toEpochSecond(ZoneOffset.UTC));
            }
        }
        for (final JsonNode node : customer.withArray("trips")) {
            final ObjectNode trip = (ObjectNode) node;
            if (trip.has("daysAgo")) {
                final long start = now - (long) (trip.remove("daysAgo").asDouble() * DAY_SECONDS);
                trip.put("startTime", start);
                trip.put("endTime", start + trip.path("durationMinutes").asLong(10) * 60);
            }
            if (trip.has("reviewMinutesLeft")) {
                trip.put("reviewEndsAt", now + trip.remove("reviewMinutesLeft").asLong() * 60);
            }
            int n = 0;
            for (final JsonNode itemNode : trip.withArray("items")) {
                final ObjectNode item = (ObjectNode) itemNode;
                n++;
                if (!item.hasNonNull("lineItemId")) {
                    item.put("lineItemId", trip.path("sessionId").asText() + "-" + n);
                }
                final int refunded = item.path("refundedQuantity").asInt(0);
                if (refunded > 0 && !item.has("refunds")) {
                    item.withArray("refunds").add(refund(trip, item, refunded,
                            item.path("refundReason").asText("REASON_DID_NOT_TAKE"),
                            trip.path("endTime").asLong() * 1000 + 3600_000L));
                }
                item.withArray("refunds");
            }
        }
    }

    static String newId(final String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static List<ObjectNode> objects(final JsonNode array) {
        final List<ObjectNode> list = new ArrayList<>();
        for (final JsonNode node : array) {
            if (node.isObject()) {
                list.add((ObjectNode) node);
            }
        }
        return list;
    }

    static ObjectNode find(final JsonNode array, final String field, final String value) {
        for (final ObjectNode node : objects(array)) {
            if (value != null && value.equals(node.path(field).asText(null))) {
                return node;
            }
        }
        return null;
    }

    ObjectNode instrument(final ObjectNode customer, final String id) {
        return find(customer.path("paymentInstruments"), "id", id);
    }

    boolean isExpired(final JsonNode instrument) {
        return instrument.has("expirationDate") && instrument.get("expirationDate").asLong() < nowSeconds();
    }

    /** A card as the client reads it (fence.PaymentInstrument), without the stand-in's own fields. */
    ObjectNode instrumentOutput(final ObjectNode instrument) {
        final ObjectNode out = NODES.objectNode();
        for (final String field : new String[] {"id", "method", "tail", "issuer", "issuerName", "name", "imageType"}) {
            out.put(field, instrument.path(field).asText(null));
        }
        if (instrument.has("expirationDate")) {
            out.put("expirationDate", instrument.get("expirationDate").asLong());
        } else {
            out.putNull("expirationDate");
        }
        out.set("billingAddress", instrument.has("billingAddress") ? instrument.get("billingAddress") : NODES.nullNode());
        out.put("isExpired", isExpired(instrument));
        return out;
    }

    // ---- stores and catalogue ----

    ObjectNode store(final String storeId) {
        return find(data.path("stores"), "storeId", storeId);
    }

    ObjectNode product(final String asin) {
        final ObjectNode product = find(data.path("products"), "asin", asin);
        return product != null ? product : find(data.path("bags"), "asin", asin);
    }

    static boolean sells(final JsonNode product, final String storeId) {
        final JsonNode stores = product.path("stores");
        if (!stores.isArray()) {
            return true;
        }
        for (final JsonNode store : stores) {
            if (store.asText().equals(storeId)) {
                return true;
            }
        }
        return false;
    }

    List<ObjectNode> storeProducts(final String storeId) {
        final List<ObjectNode> list = new ArrayList<>();
        for (final ObjectNode product : objects(data.path("products"))) {
            if (storeId == null || sells(product, storeId)) {
                list.add(product);
            }
        }
        return list;
    }

    /** A version that changes whenever the given parts of the data change. */
    static String version(final String prefix, final JsonNode... parts) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (final JsonNode part : parts) {
                digest.update(MAPPER.writeValueAsBytes(part));
            }
            final StringBuilder hex = new StringBuilder(prefix);
            final byte[] hash = digest.digest();
            for (int i = 0; i < 6; i++) {
                hex.append(String.format("%02x", hash[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    BigDecimal price(final JsonNode product) {
        return new BigDecimal(product.path("price").asText("0")).setScale(2, RoundingMode.HALF_UP);
    }

    ObjectNode currency(final BigDecimal value) {
        final ObjectNode currency = NODES.objectNode();
        currency.put("unit", data.path("currency").asText("USD"));
        currency.put("value", value.setScale(2, RoundingMode.HALF_UP));
        return currency;
    }

    /** A product as the menu reads it (fence.menu.Product). */
    ObjectNode menuProduct(final JsonNode product) {
        final ObjectNode out = NODES.objectNode();
        out.put("asin", product.path("asin").asText());
        out.put("title", product.path("title").asText());
        out.put("mainImage", product.path("image").asText(null));
        final ArrayNode images = out.putArray("images");
        if (product.has("images")) {
            images.addAll((ArrayNode) product.get("images"));
        } else if (product.has("image")) {
            images.add(product.get("image").asText());
        }
        final ObjectNode price = out.putObject("price");
        price.set("currentPrice", currency(price(product)));
        price.set("strikethroughPrice", product.has("strikethroughPrice")
                ? currency(new BigDecimal(product.get("strikethroughPrice").asText())) : NODES.nullNode());
        out.put("brand", product.path("brand").asText(null));
        out.put("grouping", product.path("grouping").asText(null));
        out.put("groupingBackgroundUrl", product.path("groupingBackgroundUrl").asText(null));
        out.put("keyIngredients", product.path("keyIngredients").asText(null));
        final ObjectNode description = out.putObject("description");
        description.set("bulletPoints", product.has("bulletPoints") ? product.get("bulletPoints") : NODES.arrayNode());
        description.put("shortDescription", product.path("description").asText(null));
        out.set("specialty", product.has("specialty") ? product.get("specialty") : NODES.arrayNode());
        out.put("inStockStatus", product.path("inStockStatus").asText("IN_STOCK"));
        return out;
    }

    ObjectNode address(final JsonNode source) {
        final ObjectNode out = NODES.objectNode();
        for (final String field : new String[] {"addressLine1", "addressLine2", "addressLine3", "city",
                "stateOrRegion", "postalCode", "country", "countryCode"}) {
            out.put(field, source.path(field).asText(""));
        }
        return out;
    }

    /** A store as the client reads it (fence.Store). */
    ObjectNode storeOutput(final ObjectNode store) {
        final ObjectNode out = NODES.objectNode();
        out.put("storeId", store.path("storeId").asText());
        out.put("name", store.path("name").asText());
        final ObjectNode address = address(store.path("address"));
        final ObjectNode coordinates = address.putObject("coordinates");
        coordinates.put("latitude", store.path("address").path("latitude").asDouble());
        coordinates.put("longitude", store.path("address").path("longitude").asDouble());
        out.set("address", address);
        out.set("defaultHours", defaultHours(store));
        final JsonNode brand = data.path("brands").path(store.path("brandId").asText(""));
        if (brand.isObject()) {
            final ObjectNode storeBrand = out.putObject("storeBrand");
            storeBrand.put("brandId", store.path("brandId").asText());
            storeBrand.put("brandName", brand.path("brandName").asText());
            storeBrand.set("logoImageUrls", brand.has("logoImageUrls") ? brand.get("logoImageUrls") : NODES.objectNode());
            storeBrand.set("mapPinImageUrls", brand.has("mapPinImageUrls") ? brand.get("mapPinImageUrls") : NODES.objectNode());
        }
        out.put("restrictedAccess", store.path("restrictedAccess").asBoolean(false));
        return out;
    }

    // ---- store hours ----

    private static LocalTime[] hoursOf(final JsonNode store, final DayOfWeek day) {
        final String range = store.path("hours").path(day.name()).asText("");
        if (range.isEmpty()) {
            return null;
        }
        final String[] parts = range.split("-");
        final LocalTime close = "24:00".equals(parts[1]) ? LocalTime.MAX : LocalTime.parse(parts[1]);
        return new LocalTime[] {LocalTime.parse(parts[0]), close};
    }

    private static String rangeText(final LocalTime[] hours) {
        if (hours == null) {
            return "Closed";
        }
        if (hours[0].equals(LocalTime.MIDNIGHT) && hours[1].equals(LocalTime.MAX)) {
            return "Open 24 hours";
        }
        return TIME.format(hours[0]) + " - " + (hours[1].equals(LocalTime.MAX) ? "Midnight" : TIME.format(hours[1]));
    }

    /** Lines such as "Mon-Fri: 7:00 AM - 9:00 PM", days with the same hours grouped. */
    private static ArrayNode defaultHours(final JsonNode store) {
        final ArrayNode lines = NODES.arrayNode();
        DayOfWeek first = DayOfWeek.MONDAY;
        for (int i = 1; i <= 7; i++) {
            final DayOfWeek last = DayOfWeek.of(i);
            final String text = rangeText(hoursOf(store, last));
            if (i == 7 || !text.equals(rangeText(hoursOf(store, DayOfWeek.of(i + 1))))) {
                final String days = first == last ? shortName(first) : shortName(first) + "-" + shortName(last);
                lines.add(days + ": " + text);
                if (i < 7) {
                    first = DayOfWeek.of(i + 1);
                }
            }
        }
        return lines;
    }

    private static String shortName(final DayOfWeek day) {
        return day.getDisplayName(TextStyle.SHORT, Locale.US);
    }

    private ZonedDateTime storeNow(final JsonNode store) {
        return Instant.ofEpochMilli(nowMillis()).atZone(ZoneId.of(store.path("timeZone").asText("UTC")));
    }

    ObjectNode styled(final String text, final String styleKey) {
        final ObjectNode out = NODES.objectNode();
        out.put("text", text);
        out.put("fontStyle", data.path("fontStyles").path(styleKey).asText("NORMAL"));
        return out;
    }

    /** "Open until 9:00 PM" or "Closed, opens Tue 7:00 AM", from the store's hours and the server's clock. */
    ObjectNode hoursSummary(final JsonNode store) {
        final ZonedDateTime now = storeNow(store);
        final LocalTime[] today = hoursOf(store, now.getDayOfWeek());
        final LocalTime time = now.toLocalTime();
        if (today != null && !time.isBefore(today[0]) && time.isBefore(today[1])) {
            if (today[0].equals(LocalTime.MIDNIGHT) && today[1].equals(LocalTime.MAX)) {
                return styled("Open 24 hours", "open");
            }
            if (today[1].equals(LocalTime.MAX)) {
                return styled("Open until midnight", "open");
            }
            final boolean closingSoon = time.plusHours(1).isAfter(today[1]) || time.plusHours(1).isBefore(time);
            return styled("Open until " + TIME.format(today[1]), closingSoon ? "closingSoon" : "open");
        }
        if (today != null && time.isBefore(today[0])) {
            return styled("Closed, opens " + TIME.format(today[0]), "closed");
        }
        for (int i = 1; i <= 7; i++) {
            final DayOfWeek day = now.getDayOfWeek().plus(i);
            final LocalTime[] hours = hoursOf(store, day);
            if (hours != null) {
                return styled("Closed, opens " + (i == 1 ? "tomorrow" : shortName(day)) + " " + TIME.format(hours[0]), "closed");
            }
        }
        return styled("Closed", "closed");
    }

    ArrayNode hoursThisWeek(final JsonNode store) {
        final ArrayNode days = NODES.arrayNode();
        final DayOfWeek today = storeNow(store).getDayOfWeek();
        for (int i = 0; i < 7; i++) {
            final DayOfWeek day = today.plus(i);
            final ObjectNode entry = days.addObject();
            entry.put("dayOfWeek", i == 0 ? "Today" : day.getDisplayName(TextStyle.FULL, Locale.US));
            final LocalTime[] hours = hoursOf(store, day);
            entry.set("styledHours", styled(rangeText(hours), hours == null ? "closed" : i == 0 ? "today" : "message"));
        }
        return days;
    }

    // ---- trips ----

    List<ObjectNode> trips(final ObjectNode customer) {
        final List<ObjectNode> trips = objects(customer.withArray("trips"));
        for (final ObjectNode trip : trips) {
            settle(trip);
        }
        return trips;
    }

    ObjectNode tripBy(final ObjectNode customer, final String field, final String value) {
        for (final ObjectNode trip : trips(customer)) {
            if (value != null && value.equals(trip.path(field).asText(null))) {
                return trip;
            }
        }
        return null;
    }

    ObjectNode activeTrip(final ObjectNode customer) {
        return tripBy(customer, "state", "ACTIVE");
    }

    /** A receipt under review is charged when its review window ends. */
    private void settle(final ObjectNode trip) {
        if ("CILO".equals(trip.path("reviewState").asText()) && "VALIDATION".equals(trip.path("state").asText())
                && trip.has("reviewEndsAt") && trip.get("reviewEndsAt").asLong() <= nowSeconds()
                && trip.withArray("items").size() > 0) {
            finalizeTrip(trip);
        }
    }

    static void finalizeTrip(final ObjectNode trip) {
        trip.put("state", "FINALIZED");
        trip.put("reviewState", "NONE");
        trip.remove("reviewEndsAt");
    }

    private static final class Amounts {
        BigDecimal unit;
        BigDecimal unitDiscount;
        BigDecimal unitTax;
    }

    private Amounts amounts(final ObjectNode trip, final JsonNode item) {
        final Amounts amounts = new Amounts();
        final JsonNode product = product(item.path("asin").asText());
        amounts.unit = product == null ? BigDecimal.ZERO : price(product);
        amounts.unitDiscount = amounts.unit.multiply(BigDecimal.valueOf(item.path("percentOff").asDouble(0)))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        final JsonNode store = store(trip.path("storeId").asText());
        final BigDecimal rate = new BigDecimal(store == null ? "0" : store.path("taxRate").asText("0"));
        amounts.unitTax = amounts.unit.subtract(amounts.unitDiscount).multiply(rate).setScale(2, RoundingMode.HALF_UP);
        return amounts;
    }

    /** A refund of some units of a charged line item (snoo.LineItemRefund); amounts are negative. */
    ObjectNode refund(final ObjectNode trip, final JsonNode item, final int units, final String reasonCode, final long whenMs) {
        final Amounts amounts = amounts(trip, item);
        final ObjectNode refund = NODES.objectNode();
        final ObjectNode principal = refund.putObject("components").putObject("PRINCIPAL");
        principal.set("baseAmount", currency(amounts.unit.subtract(amounts.unitDiscount).multiply(BigDecimal.valueOf(-units))));
        principal.set("taxAmount", currency(amounts.unitTax.multiply(BigDecimal.valueOf(-units))));
        principal.putArray("promoAdjustments");
        refund.put("creationDate", whenMs);
        refund.put("status", "COMPLETED");
        refund.put("reasonCode", reasonCode);
        refund.put("quantity", units);
        return refund;
    }

    static boolean isCharged(final JsonNode trip) {
        final String state = trip.path("state").asText();
        return "FINALIZED".equals(state) || "CONFIRMED".equals(state);
    }

    static boolean isUnderReview(final JsonNode trip) {
        return "CILO".equals(trip.path("reviewState").asText()) && "VALIDATION".equals(trip.path("state").asText());
    }

    /** What may still be removed from a line item: ELIGIBLE, TIME_WINDOW_LAPSED, NO_ELIGIBLE_UNITS or NOT_REQUESTED. */
    ObjectNode eligibility(final ObjectNode trip, final JsonNode item) {
        final int quantity = item.path("quantity").asInt();
        String status;
        int max = 0;
        if (isUnderReview(trip)) {
            max = quantity;
            status = quantity > 0 ? "ELIGIBLE" : "NO_ELIGIBLE_UNITS";
        } else if (isCharged(trip)) {
            final long windowEnd = trip.path("endTime").asLong() + data.path("refundWindowDays").asLong(30) * DAY_SECONDS;
            if (nowSeconds() > windowEnd) {
                status = "TIME_WINDOW_LAPSED";
            } else {
                max = Math.max(0, quantity - item.path("refundedQuantity").asInt(0));
                status = max > 0 ? "ELIGIBLE" : "NO_ELIGIBLE_UNITS";
            }
        } else {
            status = "NOT_REQUESTED";
        }
        final ObjectNode out = NODES.objectNode();
        out.put("decrementMaxQuantity", max);
        out.put("decrementEligibilityStatus", status);
        return out;
    }

    /** A trip as the client reads it (fence.DetailedShoppingTrip), its charges and totals computed from its items. */
    ObjectNode tripOutput(final ObjectNode customer, final ObjectNode trip) {
        settle(trip);
        final JsonNode store = store(trip.path("storeId").asText());
        final ObjectNode instrument = instrument(customer, trip.path("paymentInstrumentId").asText(null));
        BigDecimal principalSum = BigDecimal.ZERO;
        BigDecimal discountSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;
        BigDecimal refundSum = BigDecimal.ZERO;
        final ArrayNode lineItems = NODES.arrayNode();
        for (final ObjectNode item : objects(trip.withArray("items"))) {
            final String lineItemId = item.path("lineItemId").asText();
            final int quantity = item.path("quantity").asInt();
            final JsonNode product = product(item.path("asin").asText());
            final Amounts amounts = amounts(trip, item);
            final BigDecimal principal = amounts.unit.multiply(BigDecimal.valueOf(quantity));
            final BigDecimal discount = amounts.unitDiscount.multiply(BigDecimal.valueOf(-quantity));
            final BigDecimal tax = amounts.unitTax.multiply(BigDecimal.valueOf(quantity));
            principalSum = principalSum.add(principal);
            discountSum = discountSum.add(discount);
            taxSum = taxSum.add(tax);

            final ObjectNode line = lineItems.addObject();
            final ObjectNode purchased = line.putObject("product");
            purchased.put("asin", item.path("asin").asText());
            purchased.put("fcSku", product == null ? null : product.path("fcSku").asText(null));
            purchased.put("title", product == null ? item.path("asin").asText() : product.path("title").asText());
            purchased.put("brand", product == null ? null : product.path("brand").asText(null));
            purchased.put("imageUrl", product == null ? null : product.path("image").asText(null));
            purchased.set("listPrice", currency(amounts.unit));
            purchased.put("marketplaceId", data.path("marketplaceId").asText());
            purchased.put("merchantId", data.path("merchantId").asText());
            line.put("quantity", quantity);
            line.put("orderId", trip.path("orderId").asText(null));
            line.put("lineItemId", lineItemId);
            line.set("charges", charges(lineItemId, principal, discount, tax));
            line.set("chargesPerUnit", charges(lineItemId, amounts.unit, amounts.unitDiscount.negate(), amounts.unitTax));
            final ArrayNode instruments = line.putArray("paymentInstruments");
            if (instrument != null) {
                final ObjectNode used = instruments.addObject();
                used.put("id", instrument.path("id").asText());
                used.put("method", instrument.path("method").asText("CC"));
            }
            final ArrayNode promotions = line.putArray("promotions");
            if (discount.signum() != 0) {
                final ObjectNode promotion = promotions.addObject();
                final JsonNode source = find(data.path("promotions"), "id", item.path("promotionId").asText(null));
                promotion.put("id", item.path("promotionId").asText(null));
                promotion.put("description", source == null ? "Discount" : source.path("title").asText());
                promotion.put("chargeReference", lineItemId + "-DISCOUNT");
            }
            line.set("editEligibility", eligibility(trip, item));
            final ArrayNode refunds = NODES.arrayNode();
            BigDecimal refundBase = BigDecimal.ZERO;
            BigDecimal refundTax = BigDecimal.ZERO;
            for (final ObjectNode refund : objects(item.withArray("refunds"))) {
                final ObjectNode copy = refund.deepCopy();
                copy.remove("quantity");
                refunds.add(copy);
                final JsonNode principalPart = refund.path("components").path("PRINCIPAL");
                refundBase = refundBase.add(principalPart.path("baseAmount").path("value").decimalValue());
                refundTax = refundTax.add(principalPart.path("taxAmount").path("value").decimalValue());
            }
            line.set("refunds", refunds);
            if (refunds.size() > 0) {
                final ObjectNode summed = line.putObject("summedRefundComponents").putObject("PRINCIPAL");
                summed.set("baseAmount", currency(refundBase));
                summed.set("taxAmount", currency(refundTax));
                summed.putArray("promoAdjustments");
            } else {
                line.putNull("summedRefundComponents");
            }
            refundSum = refundSum.subtract(refundBase).subtract(refundTax);
            line.set("strikethroughPrice", product != null && product.has("strikethroughPrice")
                    ? currency(new BigDecimal(product.get("strikethroughPrice").asText())) : NODES.nullNode());
            line.putNull("feeDisplayString");
        }

        final ObjectNode out = NODES.objectNode();
        out.put("sessionId", trip.path("sessionId").asText());
        out.put("purchaseId", trip.path("purchaseId").asText(null));
        out.put("startTime", trip.path("startTime").asLong());
        out.put("endTime", trip.path("endTime").asLong(0));
        if (trip.path("endTime").asLong(0) > 0) {
            out.put("durationSeconds", (int) (trip.get("endTime").asLong() - trip.path("startTime").asLong()));
        } else {
            out.putNull("durationSeconds");
        }
        final ObjectNode storeRef = out.putObject("store");
        storeRef.put("storeId", trip.path("storeId").asText());
        storeRef.put("name", store == null ? null : store.path("name").asText());
        storeRef.put("timeZone", store == null ? null : store.path("timeZone").asText(null));
        out.put("state", trip.path("state").asText("VALIDATION"));
        out.put("reviewState", trip.path("reviewState").asText("NONE"));
        out.set("total", currency(principalSum.add(discountSum).add(taxSum)));
        out.set("lineItems", lineItems);
        final ObjectNode subtotals = out.putObject("subtotals");
        subtotals.set("PRINCIPAL", currency(principalSum));
        if (discountSum.signum() != 0) {
            subtotals.set("DISCOUNT", currency(discountSum));
        }
        subtotals.set("TAX", currency(taxSum));
        final ObjectNode details = out.putObject("subtotalDetails");
        final ObjectNode taxDetail = details.putArray("TAX").addObject();
        taxDetail.put("title", "Sales tax");
        taxDetail.set("amount", currency(taxSum));
        taxDetail.put("taxable", false);
        out.putNull("overrides");
        out.set("refundTotal", isCharged(trip) ? currency(refundSum) : NODES.nullNode());
        out.set("totalSavings", discountSum.signum() != 0 ? currency(discountSum.negate()) : NODES.nullNode());
        out.set("storeAddress", store == null ? NODES.nullNode() : address(store.path("address")));
        return out;
    }

    private ArrayNode charges(final String lineItemId, final BigDecimal principal, final BigDecimal discount, final BigDecimal tax) {
        final ArrayNode charges = NODES.arrayNode();
        addCharge(charges, lineItemId, "PRINCIPAL", principal);
        if (discount.signum() != 0) {
            addCharge(charges, lineItemId, "DISCOUNT", discount);
        }
        addCharge(charges, lineItemId, "TAX", tax);
        return charges;
    }

    private void addCharge(final ArrayNode charges, final String lineItemId, final String type, final BigDecimal amount) {
        final ObjectNode charge = charges.addObject();
        charge.put("type", type);
        charge.set("amount", currency(amount));
        charge.put("reference", lineItemId + "-" + type);
    }

    /** The sum a trip's order charges, for payment errors. */
    BigDecimal tripTotal(final ObjectNode customer, final ObjectNode trip) {
        return tripOutput(customer, trip).path("total").path("value").decimalValue();
    }

    /** The promotions running now (the data gives each one's window in days around the server's start). */
    List<ObjectNode> activePromotions() {
        final List<ObjectNode> list = new ArrayList<>();
        final long now = nowSeconds();
        for (final ObjectNode promotion : objects(data.path("promotions"))) {
            if (promotion.path("startsAt").asLong(Long.MIN_VALUE) <= now && now < promotion.path("endsAt").asLong(Long.MAX_VALUE)) {
                list.add(promotion);
            }
        }
        return list;
    }
}
