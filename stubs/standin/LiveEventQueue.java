// Stand-in for the AWS SQS queues of the live in-store events: ReceiveMessage (long poll) and DeleteMessage, query protocol, 2012-11-05 XML.
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandInState.NODES;

/**
 * One queue per customer. getTransientQueue hands out temporary credentials bound to the
 * customer's queue; the SQS client signs with them, and a request whose key id is unknown,
 * expired or bound to another queue is refused as SQS refuses it.
 */
final class LiveEventQueue {
    private static final String NAMESPACE = "http://queue.amazonaws.com/doc/2012-11-05/";
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Message {
        final String id = UUID.randomUUID().toString();
        final String body;
        long visibleAt;
        String receiptHandle;

        Message(final String body) {
            this.body = body;
        }
    }

    private static final class Credentials {
        final String queueName;
        final String sessionToken;
        final long expiresAtMs;

        Credentials(final String queueName, final String sessionToken, final long expiresAtMs) {
            this.queueName = queueName;
            this.sessionToken = sessionToken;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /** An answer to the SQS client: a status and an XML body. */
    static final class Reply {
        final int status;
        final String xml;

        Reply(final int status, final String xml) {
            this.status = status;
            this.xml = xml;
        }
    }

    private final Map<String, List<Message>> queues = new HashMap<>();
    private final Map<String, Credentials> credentials = new HashMap<>();
    private boolean closed;

    static String queueName(final String customerId) {
        return "standin-events-" + customerId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    static String queueUrl(final StandInState state, final String customerId) {
        final ObjectNode queue = state.data.with("queue");
        return "https://sqs." + queue.path("region").asText("us-east-1") + ".amazonaws.com/"
                + queue.path("account").asText("000000000000") + "/" + queueName(customerId);
    }

    private static String random(final String alphabet, final int length) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    /** getTransientQueue's answer (fence.QueueDetails): fresh credentials for the customer's queue; timeout in epoch seconds. */
    ObjectNode issueCredentials(final String customerId, final StandInState state) {
        final long lifetime = state.data.path("queue").path("credentialLifetimeSec").asLong(3600);
        final long expiresAt = state.nowSeconds() + lifetime;
        final ObjectNode out = NODES.objectNode();
        final String keyId = "ASIA" + random("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16);
        final String sessionToken = random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 64);
        synchronized (this) {
            credentials.put(keyId, new Credentials(queueName(customerId), sessionToken, System.currentTimeMillis() + lifetime * 1000));
            queue(queueName(customerId));
        }
        out.put("accessKeyId", keyId);
        out.put("secretAccessKey", random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40));
        out.put("sessionToken", sessionToken);
        out.put("url", queueUrl(state, customerId));
        out.put("timeout", expiresAt);
        return out;
    }

    private List<Message> queue(final String name) {
        List<Message> queue = queues.get(name);
        if (queue == null) {
            queue = new ArrayList<>();
            queues.put(name, queue);
        }
        return queue;
    }

    /** Queues an event for a customer, in the SNS-style envelope the app reads: Body = {"Message": "<event json>"}. */
    ObjectNode put(final String customerId, final StandInState state, final ObjectNode event) {
        final ObjectNode envelope = NODES.objectNode();
        envelope.put("Type", "Notification");
        envelope.put("MessageId", UUID.randomUUID().toString());
        final ObjectNode answer = NODES.objectNode();
        try {
            envelope.put("Message", StandInState.MAPPER.writeValueAsString(event));
            envelope.put("Timestamp", java.time.Instant.ofEpochMilli(state.nowMillis()).toString());
            final Message message = new Message(StandInState.MAPPER.writeValueAsString(envelope));
            synchronized (this) {
                queue(queueName(customerId)).add(message);
                notifyAll();
            }
            answer.put("messageId", message.id);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        answer.put("queueUrl", queueUrl(state, customerId));
        answer.set("message", event);
        return answer;
    }

    /** How many messages wait on a customer's queue, received or not. */
    synchronized int size(final String customerId) {
        final List<Message> queue = queues.get(queueName(customerId));
        return queue == null ? 0 : queue.size();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    /**
     * Answers one SQS request.
     *
     * @param path the request path, /account/queue-name
     * @param authorization the Authorization header (AWS signature version 4)
     * @param securityToken the X-Amz-Security-Token header
     * @param form the decoded form parameters
     * @param maxWaitSeconds the longest long poll, below the client's socket timeout
     */
    Reply handle(final String path, final String authorization, final String securityToken,
                 final Map<String, String> form, final int maxWaitSeconds) {
        final String requestId = UUID.randomUUID().toString();
        final String action = form.get("Action");
        // Only the last path segment picks the queue, and the account segment is ignored, whereas
        // SQS resolves a queue URL by both account and name.
        final String queueName = path.substring(path.lastIndexOf('/') + 1);
        final Matcher matcher = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        final Credentials granted;
        synchronized (this) {
            granted = matcher.find() ? credentials.get(matcher.group(1)) : null;
        }
        // Only the key id in the Credential field and the session token are checked. The SigV4
        // signature itself is never verified, so a request signed with any secret passes, whereas
        // SQS refuses a bad signature with SignatureDoesNotMatch.
        if (granted == null || !granted.sessionToken.equals(securityToken)) {
            return error(403, "InvalidClientTokenId", "The security token included in the request is invalid.", requestId);
        }
        if (granted.expiresAtMs < System.currentTimeMillis()) {
            return error(403, "ExpiredToken", "The security token included in the request is expired", requestId);
        }
        if (!granted.queueName.equals(queueName)) {
            return error(403, "AccessDenied", "Access to the resource " + path + " is denied.", requestId);
        }
        if ("ReceiveMessage".equals(action)) {
            // An out-of-range MaxNumberOfMessages is silently clamped into 1..10 here, whereas SQS
            // rejects a value outside that range with an error.
            final int max = Math.max(1, Math.min(10, parse(form.get("MaxNumberOfMessages"), 1)));
            final int visibility = parse(form.get("VisibilityTimeout"), 30);
            // A negative WaitTimeSeconds or one above the cap is clamped into 0..maxWaitSeconds
            // here, whereas SQS returns an error for a value outside 0..20.
            final int wait = Math.min(maxWaitSeconds, Math.max(0, parse(form.get("WaitTimeSeconds"), 0)));
            return receive(queueName, max, visibility, wait, requestId);
        }
        if ("DeleteMessage".equals(action)) {
            final String handle = form.get("ReceiptHandle");
            synchronized (this) {
                final Iterator<Message> messages = queue(queueName).iterator();
                while (messages.hasNext()) {
                    final Message message = messages.next();
                    if (handle != null && handle.equals(message.receiptHandle)) {
                        messages.remove();
                        return new Reply(200, "<DeleteMessageResponse xmlns=\"" + NAMESPACE + "\">"
                                + metadata(requestId) + "</DeleteMessageResponse>");
                    }
                }
            }
            return error(400, "ReceiptHandleIsInvalid", "The input receipt handle \"" + handle + "\" is not a valid receipt handle.", requestId);
        }
        // Only ReceiveMessage and DeleteMessage are answered. Every other SQS action, such as
        // SendMessage or ChangeMessageVisibility, gets InvalidAction here.
        return error(400, "InvalidAction", "The action " + action + " is not valid for this endpoint.", requestId);
    }

    private Reply receive(final String queueName, final int max, final int visibility, final int waitSeconds, final String requestId) {
        final List<Message> received = new ArrayList<>();
        synchronized (this) {
            final long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
            while (true) {
                final long now = System.currentTimeMillis();
                long nextVisible = Long.MAX_VALUE;
                for (final Message message : queue(queueName)) {
                    if (message.visibleAt <= now && received.size() < max) {
                        message.visibleAt = now + visibility * 1000L;
                        message.receiptHandle = random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 48);
                        received.add(message);
                    } else if (message.visibleAt > now) {
                        nextVisible = Math.min(nextVisible, message.visibleAt);
                    }
                }
                if (!received.isEmpty() || now >= deadline || closed) {
                    break;
                }
                try {
                    wait(Math.max(1, Math.min(deadline, nextVisible) - now));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        final StringBuilder xml = new StringBuilder("<ReceiveMessageResponse xmlns=\"" + NAMESPACE + "\"><ReceiveMessageResult>");
        for (final Message message : received) {
            xml.append("<Message><MessageId>").append(message.id).append("</MessageId><ReceiptHandle>")
                    .append(message.receiptHandle).append("</ReceiptHandle><MD5OfBody>").append(md5(message.body))
                    .append("</MD5OfBody><Body>").append(escape(message.body)).append("</Body></Message>");
        }
        xml.append("</ReceiveMessageResult>").append(metadata(requestId)).append("</ReceiveMessageResponse>");
        return new Reply(200, xml.toString());
    }

    /** Makes messages of a reply that never reached the client visible again, as if their visibility ran out. */
    synchronized void release(final String xml) {
        for (final List<Message> queue : queues.values()) {
            for (final Message message : queue) {
                if (message.receiptHandle != null && xml.contains(message.receiptHandle)) {
                    message.visibleAt = 0;
                }
            }
        }
        notifyAll();
    }

    private static int parse(final String value, final int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String metadata(final String requestId) {
        return "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>";
    }

    private static Reply error(final int status, final String code, final String message, final String requestId) {
        return new Reply(status, "<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + escape(message) + "</Message><Detail/></Error><RequestId>" + requestId
                + "</RequestId></ErrorResponse>");
    }

    static String md5(final String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Decodes an application/x-www-form-urlencoded body. */
    static Map<String, String> form(final String body) {
        final Map<String, String> form = new LinkedHashMap<>();
        for (final String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            try {
                form.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }
}
