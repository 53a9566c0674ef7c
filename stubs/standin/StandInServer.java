// Stand-in for the app's servers (Fence, the live-events SQS queue, weblab, web pages, images): one HTTPS server on this machine.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server. One HTTPS listener on 127.0.0.1 answers, by request:
 * <ul>
 * <li>POST with X-Amz-Target: a Fence operation (JSON in, JSON out, errors as {"__type", "message"});</li>
 * <li>POST of a form with Action=ReceiveMessage|DeleteMessage: the live-events queue (SQS);</li>
 * <li>POST /weblab/assignments and /weblab/triggers: weblab;</li>
 * <li>GET /payments/..., /ChallengeSuccess/..., /promotions[/id]: web pages; GET /images/...: a placeholder PNG;</li>
 * <li>/standin/...: the admin calls (events, state, reset).</li>
 * </ul>
 * A second listener on the SQS port (443, which sqs.us-east-1.amazonaws.com reaches through the
 * run's hosts file) is opened only when asked, since several test JVMs may run at once.
 *
 * <p>Customers are told apart by the header {@code Authorization: Bearer token-<directedId>}.
 */
public final class StandInServer {
    private static final Logger LOGGER = Logger.getLogger(StandInServer.class.getName());
    private static final String TOKEN_PREFIX = "Bearer token-";
    private static final String FENCE_TARGET_PREFIX = "com.amazon.ihmfence.coral.IhmFenceService.";

    private final List<HttpsServer> listeners = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "standin-http");
        thread.setDaemon(true);
        return thread;
    });
    private final SSLContext sslContext;
    private final int port;
    private final String baseUrl;
    private final StandInState state;
    private final LiveEventQueue queue = new LiveEventQueue();
    private final FenceService fence;
    private final WebContent web;

    private StandInServer(final int port, final int sqsPort) throws IOException {
        sslContext = sslContext();
        final HttpsServer main = listen(port);
        this.port = main.getAddress().getPort();
        // By address: the certificate names 127.0.0.1 as an IP, which the app's pinning leaves unpinned.
        baseUrl = "https://127.0.0.1:" + this.port + "/";
        state = new StandInState(System.getProperty("stub.data.file", "stubs/data.json"), baseUrl);
        fence = new FenceService(state, queue);
        web = new WebContent(state);
        if (sqsPort >= 0) {
            try {
                listen(sqsPort);
            } catch (IOException e) {
                // Not started: the port taken above is given back.
                main.stop(0);
                executor.shutdownNow();
                throw e;
            }
        }
        for (final HttpsServer listener : listeners) {
            listener.start();
        }
    }

    /** Starts the server on a port of 127.0.0.1 (0: any free port). */
    public static StandInServer start(final int port) throws IOException {
        return new StandInServer(port, -1);
    }

    /** Starts the server, and also listens on sqsPort (443 for the SQS host the app calls). */
    public static StandInServer start(final int port, final int sqsPort) throws IOException {
        return new StandInServer(port, sqsPort);
    }

    /** "https://127.0.0.1:&lt;port&gt;/", for the app_endpoint knob. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return port;
    }

    public void stop() {
        queue.close();
        for (final HttpsServer listener : listeners) {
            listener.stop(0);
        }
        executor.shutdownNow();
    }

    /**
     * Puts an in-store event on a customer's queue (and changes the trips as the event says).
     *
     * @param directedId the customer
     * @param type ENTRY, SESSION_END, CUSTOMER_REVIEW, ZERO_ITEM_TRIP or ENTRY_BLOCKED
     * @param storeId the store, or null for the active trip's store (else the first store)
     * @return {"messageId", "queueUrl", "message"} as JSON
     */
    public String putEvent(final String directedId, final String type, final String storeId) {
        final ObjectNode request = StandInState.NODES.objectNode();
        request.put("customer", directedId);
        request.put("type", type);
        request.put("storeId", storeId);
        return fence.putEvent(request).toString();
    }

    /** The same with the admin endpoint's JSON body, e.g. with "items" or "blockedReason". */
    public String putEvent(final String requestJson) throws IOException {
        return fence.putEvent(StandInState.MAPPER.readTree(requestJson)).toString();
    }

    /** How many messages are on a customer's queue (deleted ones are gone). */
    public int queuedEvents(final String directedId) {
        return queue.size(directedId);
    }

    /** Reloads the data file: every customer's state starts again. */
    public void reset() throws IOException {
        state.reload();
    }

    /** The state at a JSON pointer (e.g. "/customers/local-customer-1/trips"), as JSON. */
    public String get(final String pointer) {
        synchronized (state) {
            customerOfPointer(pointer);
            return state.data.at(pointer).toString();
        }
    }

    /** Sets the state at a JSON pointer to a JSON value (e.g. "/appVersions/stable/minimum", "\"2.0.0\""). */
    public void set(final String pointer, final String json) throws IOException {
        final JsonNode value = StandInState.MAPPER.readTree(json);
        synchronized (state) {
            customerOfPointer(pointer);
            final String[] tokens = pointer.substring(1).split("/", -1);
            JsonNode parent = state.data;
            for (int i = 0; i < tokens.length - 1 && parent != null; i++) {
                final String token = unescape(tokens[i]);
                parent = parent.isArray() ? parent.get(Integer.parseInt(token))
                        : parent.has(token) ? parent.get(token) : ((ObjectNode) parent).putObject(token);
            }
            final String field = unescape(tokens[tokens.length - 1]);
            if (parent != null && parent.isObject()) {
                ((ObjectNode) parent).set(field, value);
            } else if (parent != null && parent.isArray()) {
                ((ArrayNode) parent).set(Integer.parseInt(field), value);
            } else {
                throw new IllegalArgumentException("Nothing to change at " + pointer);
            }
            final ObjectNode customer = customerOfPointer(pointer);
            if (customer != null) {
                state.seedCustomer(customer, state.nowSeconds());
            }
        }
    }

    /** The customer a pointer under /customers/ names, made from the template when new. */
    private ObjectNode customerOfPointer(final String pointer) {
        if (!pointer.startsWith("/customers/") || pointer.length() == 11) {
            return null;
        }
        final int end = pointer.indexOf('/', 11);
        return state.customer(unescape(end < 0 ? pointer.substring(11) : pointer.substring(11, end)));
    }

    private static String unescape(final String token) {
        return token.replace("~1", "/").replace("~0", "~");
    }

    // ---- transport ----

    private static SSLContext sslContext() throws IOException {
        final String keystore = System.getProperty("stub.server.keystore", "target/tls/server.p12");
        final char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(keystore)) {
            final KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Can't use the keystore " + keystore, e);
        }
    }

    private HttpsServer listen(final int listenPort) throws IOException {
        final HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1}), listenPort), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        listeners.add(server);
        return server;
    }

    private static byte[] readBody(final HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        return body.toByteArray();
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(final HttpExchange exchange, final int status, final JsonNode body) throws IOException {
        send(exchange, status, "application/json", StandInState.MAPPER.writeValueAsBytes(body));
    }

    /** The directed id of the request's bearer token; null without one; a malformed one is refused. */
    static String customerOf(final Headers headers) {
        final String authorization = headers.getFirst("Authorization");
        if (authorization == null || authorization.isEmpty()) {
            return null;
        }
        if (!authorization.startsWith(TOKEN_PREFIX) || authorization.length() == TOKEN_PREFIX.length()) {
            throw FenceService.accessDenied("Unrecognised token");
        }
        return authorization.substring(TOKEN_PREFIX.length());
    }

    /** Pages come from a WebView: the customer is the one of a bearer token, a cookie holding "token-&lt;id&gt;", or the default one. */
    private String pageCustomer(final Headers headers) {
        final String fromToken = customerOf(headers);
        if (fromToken != null) {
            return fromToken;
        }
        final String cookies = headers.getFirst("Cookie");
        if (cookies != null) {
            for (final String cookie : cookies.split(";")) {
                final String value = cookie.substring(cookie.indexOf('=') + 1).trim();
                if (value.startsWith("token-") && value.length() > 6) {
                    return value.substring(6);
                }
            }
        }
        synchronized (state) {
            return state.data.path("defaultCustomer").asText("local-customer-1");
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final Headers headers = exchange.getRequestHeaders();
        final String target = headers.getFirst("X-Amz-Target");
        final String contentType = headers.getFirst("Content-Type");
        try {
            if (path.startsWith("/standin/")) {
                admin(exchange, method, path);
            } else if ("POST".equals(method) && target != null) {
                fence(exchange, target, headers);
            } else if ("POST".equals(method) && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                sqs(exchange, path, headers);
            } else if ("POST".equals(method) && (path.equals("/weblab/assignments") || path.equals("/weblab/triggers"))) {
                final JsonNode body = StandInState.MAPPER.readTree(readBody(exchange));
                sendJson(exchange, 200, web.weblab(path.endsWith("triggers"), body == null ? StandInState.NODES.objectNode() : body,
                        query(exchange, "directed-id")));
            } else if ("GET".equals(method) && path.startsWith("/images/")) {
                send(exchange, 200, "image/png", WebContent.placeholderPng(WebContent.imageName(path)));
            } else if ("GET".equals(method)) {
                final String html = web.page(path, pageCustomer(headers));
                send(exchange, html == null ? 404 : 200, "text/html; charset=utf-8",
                        (html == null ? "<!DOCTYPE html><html><body><h1>Not found</h1></body></html>" : html).getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, 404, FenceService.error("NonRetryableException", "Nothing at " + method + " " + path).body());
            }
        } catch (FenceService.FenceError e) {
            LOGGER.fine(() -> method + " " + path + " -> " + e.type + ": " + e.getMessage());
            sendJson(exchange, e.status, e.body());
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Request failed: " + method + " " + path, e);
            throw e;
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Stand-in failed on " + method + " " + path, e);
            sendJson(exchange, 500, new FenceService.FenceError(500, FenceService.FENCE + "NonRetryableException",
                    "Stand-in failure: " + e).body());
        } finally {
            exchange.close();
        }
    }

    private static String query(final HttpExchange exchange, final String name) throws IOException {
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (final String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private void fence(final HttpExchange exchange, final String target, final Headers headers) throws IOException {
        final String operation = target.startsWith(FENCE_TARGET_PREFIX) ? target.substring(FENCE_TARGET_PREFIX.length()) : target;
        final byte[] body = readBody(exchange);
        JsonNode input;
        try {
            input = body.length == 0 ? StandInState.NODES.objectNode() : StandInState.MAPPER.readTree(body);
        } catch (IOException e) {
            throw new FenceService.FenceError(400, "com.amazon.coral.service#SerializationException", "Body is not JSON: " + e.getMessage());
        }
        if (input == null || !input.isObject()) {
            throw new FenceService.FenceError(400, "com.amazon.coral.service#SerializationException", "Body is not a JSON object");
        }
        final String customer = customerOf(headers);
        final JsonNode output = fence.call(operation, customer, input, headers.getFirst("X-Amzn-AppVersion"));
        LOGGER.fine(() -> "Fence " + operation + " for " + customer + " -> 200");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        sendJson(exchange, 200, output);
    }

    private void sqs(final HttpExchange exchange, final String path, final Headers headers) throws IOException {
        final java.util.Map<String, String> form = LiveEventQueue.form(new String(readBody(exchange), StandardCharsets.UTF_8));
        final int maxWait;
        synchronized (state) {
            maxWait = state.data.path("queue").path("maxWaitSeconds").asInt(10);
        }
        final LiveEventQueue.Reply reply = queue.handle(path, headers.getFirst("Authorization"),
                headers.getFirst("X-Amz-Security-Token"), form, maxWait);
        LOGGER.fine(() -> "SQS " + form.get("Action") + " " + path + " -> " + reply.status);
        try {
            send(exchange, reply.status, "text/xml", reply.xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            queue.release(reply.xml);
            throw e;
        }
    }

    /**
     * The admin calls, for a run that drives the stand-in by hand:
     * POST /standin/events (body: see {@link FenceService#putEvent}), POST /standin/reset,
     * GET /standin/state?path=/json/pointer, POST /standin/state with {"path": ..., "value": ...}.
     */
    private void admin(final HttpExchange exchange, final String method, final String path) throws IOException {
        if ("POST".equals(method) && "/standin/events".equals(path)) {
            sendJson(exchange, 200, fence.putEvent(StandInState.MAPPER.readTree(readBody(exchange))));
        } else if ("POST".equals(method) && "/standin/reset".equals(path)) {
            reset();
            sendJson(exchange, 200, StandInState.NODES.objectNode());
        } else if ("GET".equals(method) && "/standin/state".equals(path)) {
            final String pointer = query(exchange, "path");
            send(exchange, 200, "application/json", get(pointer == null ? "" : pointer).getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(method) && "/standin/state".equals(path)) {
            final JsonNode body = StandInState.MAPPER.readTree(readBody(exchange));
            set(body.path("path").asText(), body.path("value").toString());
            sendJson(exchange, 200, StandInState.NODES.objectNode());
        } else {
            sendJson(exchange, 404, FenceService.error("NonRetryableException", "No admin call " + method + " " + path).body());
        }
    }

    /**
     * Starts the server alone: args [port [sqsPort]], else the system properties stub.port (default
     * 8443) and stub.sqs.port (default none). Under Maven the properties are the way, since
     * exec.args would also replace the arguments of the build's aapt steps.
     */
    public static void main(final String[] args) throws IOException, InterruptedException {
        final int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8443"));
        final int sqsPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stub.sqs.port", "-1"));
        final StandInServer server = start(port, sqsPort);
        System.out.println("Stand-in server at " + server.baseUrl()
                + (sqsPort >= 0 ? " (live-events queue also on port " + sqsPort + ")" : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
