/*
 * Stand-in for the SDK's servers (config/FPCS, time, passport, BI, RUM, payment, push, gateway, help, web shop).
 * A game's servers are not rebuilt: this is one plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver),
 * started by the example game and by the tests. Each part of the SDK adds its paths in a *Routes class of this
 * package (named in ROUTES; each has a static register(StubServer)); every answer is computed from what the request
 * sends, and every request is kept so that a test can read back what the SDK sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The server stand-in: a path table of handlers and the log of the requests they received.
 */
public final class StubServer {

    /** Answers one request. */
    public interface Handler {
        /**
         * @param request what the SDK sent
         * @return the answer
         * @throws Exception on a fault, answered as HTTP 500
         */
        Response handle(Request request) throws Exception;
    }

    /** A received request. */
    public static final class Request {
        /** HTTP method. */
        public final String method;
        /** Path without the query. */
        public final String path;
        /** Query and form parameters. */
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Request headers (first value, lower-case names). */
        public final Map<String, String> headers = new HashMap<>();
        /** Raw body. */
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers.putAll(headers);
            this.body = body;
            parseForm(query, params);
            String type = header("content-type");
            if (type != null && type.contains("application/x-www-form-urlencoded")) {
                parseForm(bodyString(), params);
            }
        }

        /** @return the body as UTF-8 text */
        public String bodyString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** @return the body parsed as a JSON object, or an empty object */
        public JSONObject json() {
            try {
                return new JSONObject(bodyString());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        /** @return a query or form parameter, or null */
        public String param(String name) {
            return params.get(name);
        }

        /** @return a header (any case), or null */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        private static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** An answer. */
    public static final class Response {
        /** HTTP status. */
        public final int status;
        /** Content type. */
        public final String contentType;
        /** Body. */
        public final byte[] body;
        /** Extra headers. */
        public final Map<String, String> headers = new HashMap<>();

        /**
         * @param status HTTP status
         * @param contentType content type
         * @param body body
         */
        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** @return a 200 JSON answer */
        public static Response json(Object json) {
            return json(200, json);
        }

        /** @return a JSON answer with the given status */
        public static Response json(int status, Object json) {
            return new Response(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        /** @return a plain-text answer */
        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The parts' route classes in this package, each with a static {@code register(StubServer)}. */
    private static final String[] ROUTES = {
            "CoreRoutes", "GatewayRoutes", "BiRoutes", "AccountRoutes", "RemovalRoutes", "PaymentRoutes",
            "MarketingRoutes", "ShortLinkRoutes", "PushRoutes", "SupportRoutes", "UtilsRoutes", "ConsentRoutes", "CgidRoutes",
    };

    private static StubServer running;

    private final HttpServer server;
    private final Map<String, Handler> routes = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::dispatch);
    }

    /**
     * Starts the server on the loopback address once; later calls return the running one.
     *
     * @param port the port that the game's settings name
     * @return the running server
     * @throws IOException when the port can't be bound
     */
    public static synchronized StubServer start(int port) throws IOException {
        if (running == null) {
            StubServer s = new StubServer(port);
            for (String name : ROUTES) {
                Class<?> routes;
                try {
                    routes = Class.forName(StubServer.class.getPackage().getName() + "." + name);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                try {
                    routes.getDeclaredMethod("register", StubServer.class).invoke(null, s);
                } catch (ReflectiveOperationException e) {
                    throw new IOException("routes not registered: " + name, e);
                }
            }
            s.server.start();
            running = s;
        }
        return running;
    }

    /** @return the running server, or null */
    public static synchronized StubServer get() {
        return running;
    }

    /** @return the base URL, e.g. http://127.0.0.1:port */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /**
     * Adds a handler for a path; a path ending in '*' matches every path with that prefix.
     *
     * @param path    the path
     * @param handler the handler
     * @return the handler the path had before, or null
     */
    public Handler route(String path, Handler handler) {
        return routes.put(path, handler);
    }

    /** @return the requests received on paths that contain the given text, in order */
    public List<Request> received(String pathPart) {
        List<Request> out = new ArrayList<>();
        for (Request r : received) {
            if (r.path.contains(pathPart)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Forgets the received requests. */
    public void clearReceived() {
        received.clear();
    }

    private Handler find(String path) {
        Handler exact = routes.get(path);
        if (exact != null) {
            return exact;
        }
        Handler best = null;
        int bestLength = -1;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1)) && key.length() > bestLength) {
                best = e.getValue();
                bestLength = key.length();
            }
        }
        return best;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, readAll(exchange.getRequestBody()));
            received.add(request);
            Handler handler = find(request.path);
            response = handler == null ? Response.text(404, "no such path: " + request.path) : handler.handle(request);
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
