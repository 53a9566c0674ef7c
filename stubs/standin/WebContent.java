// Stand-in for the weblab assignment service, the payments and promotions web pages and the product image server.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static standin.StandInState.NODES;
import static standin.StandInState.objects;

/** The answers outside the Fence protocol, each computed from the state or the request. */
final class WebContent {
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MM/yyyy");

    private final StandInState state;

    WebContent(final StandInState state) {
        this.state = state;
    }

    // ---- weblab ----

    /**
     * POST /weblab/assignments and /weblab/triggers with {"weblabs": ["NAME", ...]}: assignments
     * give each known weblab its treatment from the data file; names not in the data are listed
     * under InvalidWeblabs. A trigger is counted and answered with no assignments (no allocation
     * mismatch).
     */
    ObjectNode weblab(final boolean trigger, final JsonNode body, final String customerId) {
        synchronized (state) {
            final ObjectNode out = NODES.objectNode();
            final ObjectNode invalid = out.putObject("InvalidWeblabs");
            final ObjectNode assignments = out.putObject("Assignments");
            for (final JsonNode nameNode : body.path("weblabs")) {
                final String name = nameNode.asText();
                final JsonNode weblab = state.data.path("weblabs").path(name);
                if (!weblab.isObject()) {
                    invalid.put(name, "Weblab " + name + " does not exist");
                } else if (trigger) {
                    final ObjectNode triggers = state.data.with("weblabTriggers");
                    final String key = name + (customerId == null ? "" : "/" + customerId);
                    triggers.put(key, triggers.path(key).asInt(0) + 1);
                } else {
                    final ObjectNode assignment = assignments.putObject(name);
                    assignment.put("Treatment", weblab.path("treatment").asText("C"));
                    assignment.put("AllocationVersion", weblab.path("allocationVersion").asText("1"));
                    assignment.put("MayTrigger", weblab.path("mayTrigger").asBoolean(true));
                }
            }
            return out;
        }
    }

    // ---- web pages ----

    private static String escape(final String text) {
        return text == null ? "" : LiveEventQueue.escape(text);
    }

    private static String html(final String title, final String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    /**
     * The HTML of a page path, or null when there is no such page.
     * /payments/Manage: the customer's cards; /payments/Challenge/&lt;id&gt;: the challenge of a card,
     * whose link goes to /ChallengeSuccess/&lt;id&gt; (loading that marks the challenge passed);
     * /promotions and /promotions/&lt;id&gt;: the running promotions.
     */
    String page(final String path, final String customerId) {
        synchronized (state) {
            final ObjectNode customer = state.customer(customerId);
            if ("/payments/Manage".equals(path)) {
                final StringBuilder body = new StringBuilder("<ul id=\"cards\">");
                for (final ObjectNode card : objects(customer.withArray("paymentInstruments"))) {
                    final String id = card.path("id").asText();
                    body.append("<li id=\"").append(escape(id)).append("\">").append(escape(card.path("issuerName").asText()))
                            .append(" ending in ").append(escape(card.path("tail").asText()));
                    if (card.has("expirationDate")) {
                        body.append(", expires ").append(MONTH.format(Instant.ofEpochSecond(card.get("expirationDate").asLong()).atOffset(ZoneOffset.UTC)));
                    }
                    if (state.isExpired(card)) {
                        body.append(" (expired)");
                    }
                    if (id.equals(customer.path("preferredPaymentInstrumentId").asText())) {
                        body.append(" (default)");
                    }
                    if (card.path("challengeRequired").asBoolean(false)) {
                        body.append(" <a href=\"/payments/Challenge/").append(escape(id)).append("\">Verify this card</a>");
                    }
                    body.append("</li>");
                }
                body.append("</ul>");
                if (customer.withArray("paymentInstruments").size() == 0) {
                    body.append("<p>No cards on this account.</p>");
                }
                return html("Your cards", body.toString());
            }
            if (path.startsWith("/payments/Challenge/") || path.startsWith("/ChallengeSuccess/")) {
                final String id = path.substring(path.lastIndexOf('/') + 1);
                final ObjectNode card = state.instrument(customer, id);
                if (card == null) {
                    return null;
                }
                if (path.startsWith("/ChallengeSuccess/")) {
                    card.put("challengeRequired", false);
                    return html("Card verified", "<p>Your card ending in " + escape(card.path("tail").asText()) + " is verified.</p>");
                }
                return html("Verify your card", "<p>Confirm the card ending in " + escape(card.path("tail").asText())
                        + " (" + escape(card.path("name").asText()) + ").</p><p><a id=\"confirm\" href=\"/ChallengeSuccess/"
                        + escape(id) + "\">Confirm card</a></p>");
            }
            if ("/promotions".equals(path) || "/promotions/".equals(path)) {
                final StringBuilder body = new StringBuilder("<ul id=\"promotions\">");
                for (final ObjectNode promotion : state.activePromotions()) {
                    body.append("<li><a href=\"/promotions/").append(escape(promotion.path("id").asText())).append("\">")
                            .append(escape(promotion.path("title").asText())).append("</a></li>");
                }
                body.append("</ul>");
                if (state.activePromotions().isEmpty()) {
                    body.append("<p>No offers right now.</p>");
                }
                return html("Special offers", body.toString());
            }
            if (path.startsWith("/promotions/")) {
                final String id = path.substring("/promotions/".length());
                for (final ObjectNode promotion : state.activePromotions()) {
                    if (promotion.path("id").asText().equals(id)) {
                        return html(promotion.path("title").asText(), "<img src=\"" + escape(promotion.path("image").asText())
                                + "\" alt=\"\"><p>" + escape(promotion.path("description").asText()) + "</p>");
                    }
                }
            }
            return null;
        }
    }

    // ---- images ----

    /** The image's name with Glide's style token taken out: "a/b._AC_US100_.png" is "a/b.png". */
    static String imageName(final String path) {
        return path.replaceAll("\\._[^/]*_(\\.[A-Za-z0-9]+)$", "$1");
    }

    /** A small solid-colour PNG, its colour taken from the image's name, so the same name gives the same image. */
    static byte[] placeholderPng(final String name) {
        final int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        final int size = 64;
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        final Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(png, "IDAT", compressed.toByteArray());
            chunk(png, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data) throws IOException {
        final byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        final CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
