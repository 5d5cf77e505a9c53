/*
 * Part of the server stand-in: the SDK's short-link service (the "domain" of the firebase dynamiclink and adjust
 * deep-link configs). Building: a signed form post to /shortlink/create (Authorization "FP <game id>:md5(values in
 * key order, '#'-joined, then the game key)", the game being the example's record in example/server/config.json)
 * with the long link that carries the payload; it answers {"status":1,"data":{"short_link":...}}. Opening: the short
 * link /l/<code> redirects, as the service's link page does, to the long link with the link's token added, which the
 * game's app link then hands to the game. Links live in memory.
 */
package stubserver;

import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The paths {@code /shortlink/create} (build) and {@code /l/<code>} (open a short link: its payload link).
 */
public final class ShortLinkRoutes {

    /** One short link the service made. */
    public static final class Link {
        /** The code, the short link's last path segment; the receiver reports it as the token. */
        public final String code;
        /** The long link it opens, with the payload and the sender. */
        public final String longLink;
        /** The sharing user. */
        public final String senderId;
        /** The payload, as the build request sent it. */
        public final String payload;

        Link(String code, String longLink, String senderId, String payload) {
            this.code = code;
            this.longLink = longLink;
            this.senderId = senderId;
            this.payload = payload;
        }
    }

    private static final String SHORT_PATH = "/l/";
    private static final Map<String, Link> LINKS = new ConcurrentHashMap<>();
    private static final List<Link> MADE = new CopyOnWriteArrayList<>();
    private static final AtomicLong NEXT = new AtomicLong(36L * 36 * 36);

    private ShortLinkRoutes() {
    }

    /** @return the short links made so far, in order */
    public static List<Link> links() {
        return new ArrayList<>(MADE);
    }

    static void register(StubServer server) throws Exception {
        JSONObject game = new JSONObject(new String(Files.readAllBytes(Paths.get("example/server/config.json")), StandardCharsets.UTF_8));
        String gameId = game.getString("game_id");
        String gameKey = game.getString("game_key");
        server.route("/shortlink/create", request -> create(server, request, gameId, gameKey));
        server.route(SHORT_PATH + "*", ShortLinkRoutes::open);
    }

    private static StubServer.Response create(StubServer server, StubServer.Request request, String gameId, String gameKey) throws Exception {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.text(405, "POST only");
        }
        if (!gameId.equals(request.param("game_id")) || !CoreRoutes.signed(request.params, gameId, gameKey).equals(request.header("authorization"))) {
            return StubServer.Response.json(failure(4001, "unknown game or bad signature"));
        }
        String link = request.param("link");
        String senderId = request.param("sender_id");
        URI uri;
        try {
            uri = link == null ? null : new URI(link);
        } catch (java.net.URISyntaxException e) {
            uri = null;
        }
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            return StubServer.Response.json(failure(4002, "link is not an absolute URL: " + link));
        }
        if (senderId == null || senderId.isEmpty()) {
            return StubServer.Response.json(failure(4003, "sender_id is required"));
        }
        String code = Long.toString(NEXT.getAndIncrement(), 36);
        Link made = new Link(code, link, senderId, request.param("payload"));
        LINKS.put(code, made);
        MADE.add(made);
        JSONObject data = new JSONObject().put("short_link", server.baseUrl() + SHORT_PATH + code);
        return StubServer.Response.json(new JSONObject().put("status", 1).put("data", data));
    }

    /** Opening a short link: a redirect to its long link, with the token (the code) the receiver reports. */
    private static StubServer.Response open(StubServer.Request request) {
        String code = request.path.substring(SHORT_PATH.length());
        Link link = LINKS.get(code);
        if (link == null) {
            return StubServer.Response.text(404, "no such short link: " + code);
        }
        StubServer.Response redirect = StubServer.Response.text(302, "");
        redirect.headers.put("Location", link.longLink + (link.longLink.contains("?") ? "&" : "?") + "token=" + code);
        return redirect;
    }

    private static JSONObject failure(int error, String msg) throws Exception {
        return new JSONObject().put("status", 0).put("error", error).put("msg", msg);
    }
}
