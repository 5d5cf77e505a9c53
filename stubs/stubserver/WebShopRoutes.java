/*
 * Part of the server stand-in: the game's web shop (the account config's mobile_webshop_domain, "{server}/webshop",
 * and its session paths). A shop page that wants the player's game account opens a login session: on a phone it
 * sends the player to the game through a short link (made by the short-link service, ShortLinkRoutes) whose app
 * link carries {"session":...} as its payload; on a computer it shows a QR code, Base64 of
 * {"action":"webshop_cn_login","session":...}. The game then reports the scan, authorizes the session for its
 * logged-in account or cancels it. The game can also open the shop already logged in (create session: a jump link).
 * The SDK's posts are signed as its other requests ("FP <game id>:md5(values by key, '#'-joined, game key)"); answers
 * are {"code":1,"data":{...}}, or {"code":n,"msg":...}. Sessions live in memory.
 */
package stubserver;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Paths {@code /webshop/login}, {@code /webshop/qr}, {@code /webshop/session}, {@code /webshop/shop} (the shop's pages) and
 * {@code /webshop/session/set_status}, {@code /webshop/session/set_fpid}, {@code /webshop/session/create} (the SDK's).
 */
public final class WebShopRoutes {

    /** The app link that opens the game for the web shop (the account config's "deeplink"). */
    static final String APP_LINK = "caltanixexample://webshop";

    /** Session statuses, as the SDK numbers them (CGWebShopManager.AuthorizationStatus). */
    static final int GENERATED = 0;
    static final int SCANNED = 1;
    static final int EXPIRED = 2;
    static final int CANCELED = 3;
    static final int AUTHORIZED = 4;

    /** Error codes of the answers. */
    static final int WRONG_SIGNATURE = 1101;
    static final int WRONG_GAME_ID = 1103;
    static final int PARAMS_ERROR = 122;
    static final int SESSION_NOT_FOUND = 4101;
    static final int SESSION_EXPIRED = 4102;
    static final int SESSION_CLOSED = 4103;

    private static final long SESSION_MS = 10 * 60 * 1000L;

    /** One shop login session. */
    private static final class Session {
        final String id;
        final long expires = System.currentTimeMillis() + SESSION_MS;
        int status = GENERATED;
        String fpid;
        String sdkData;
        String country;

        Session(String id) {
            this.id = id;
        }

        int status() {
            if ((status == GENERATED || status == SCANNED) && System.currentTimeMillis() > expires) {
                status = EXPIRED;
            }
            return status;
        }
    }

    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    private static long sequence;
    private static String gameId;
    private static String gameKey;

    private WebShopRoutes() {
    }

    static void register(StubServer server) throws Exception {
        JSONObject game = new JSONObject(new String(Files.readAllBytes(Paths.get("example/server/config.json")), StandardCharsets.UTF_8));
        gameId = game.getString("game_id");
        gameKey = game.getString("game_key");
        server.route("/webshop/login", r -> login(server));
        server.route("/webshop/qr", r -> StubServer.Response.text(200, qrCode(open().id)));
        server.route("/webshop/session", WebShopRoutes::describe);
        server.route("/webshop/shop", WebShopRoutes::shop);
        server.route("/webshop/session/set_status", r -> signed(r, WebShopRoutes::setStatus));
        server.route("/webshop/session/set_fpid", r -> signed(r, WebShopRoutes::setFpid));
        server.route("/webshop/session/create", r -> signed(r, WebShopRoutes::create));
    }

    /** @return each session as "id status fpid", oldest first */
    public static List<String> sessions() {
        List<String> out = new ArrayList<>();
        synchronized (SESSIONS) {
            for (Session s : SESSIONS.values()) {
                out.add(s.id + " " + s.status() + " " + s.fpid);
            }
        }
        return out;
    }

    private static Session open() throws Exception {
        synchronized (SESSIONS) {
            Session s = new Session(CoreRoutes.md5("webshop#" + System.nanoTime() + "#" + (++sequence)).substring(0, 20));
            SESSIONS.put(s.id, s);
            return s;
        }
    }

    /** The phone's "log in with the game" button: a new session, sent to the game through a short link. */
    private static StubServer.Response login(StubServer server) throws Exception {
        Session s = open();
        String payload = new JSONObject().put("session", s.id).toString();
        Map<String, String> params = new TreeMap<>();
        params.put("game_id", gameId);
        params.put("link", APP_LINK + "?payload=" + URLEncoder.encode(payload, StandardCharsets.UTF_8));
        params.put("payload", payload);
        params.put("sender_id", "webshop");
        JSONObject made = post(server.baseUrl() + "/shortlink/create", params);
        JSONObject data = made.optJSONObject("data");
        if (made.optInt("status") != 1 || data == null) {
            return StubServer.Response.json(502, made);
        }
        StubServer.Response redirect = StubServer.Response.text(302, "");
        redirect.headers.put("Location", data.getString("short_link"));
        return redirect;
    }

    /** The text of the QR code a computer's shop page shows for a session. */
    private static String qrCode(String session) throws Exception {
        String json = new JSONObject().put("action", "webshop_cn_login").put("session", session).toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The shop page polling its session. */
    private static StubServer.Response describe(StubServer.Request r) throws Exception {
        synchronized (SESSIONS) {
            Session s = SESSIONS.get(String.valueOf(r.param("session_id")));
            if (s == null) {
                return failure(SESSION_NOT_FOUND, "session not found");
            }
            JSONObject data = new JSONObject().put("session_id", s.id).put("status", s.status()).put("fpid", s.fpid)
                    .put("sdk_data", s.sdkData).put("country_code", s.country);
            return StubServer.Response.json(new JSONObject().put("code", 1).put("data", data));
        }
    }

    /** The shop page a jump link opens. */
    private static StubServer.Response shop(StubServer.Request r) {
        synchronized (SESSIONS) {
            Session s = SESSIONS.get(String.valueOf(r.param("session_id")));
            return s == null || s.status() != AUTHORIZED ? StubServer.Response.text(404, "no such shop session")
                    : StubServer.Response.text(200, "web shop of account " + s.fpid);
        }
    }

    /** Answers one of the SDK's signed posts. */
    private interface Answer {
        StubServer.Response answer(StubServer.Request r) throws Exception;
    }

    private static StubServer.Response signed(StubServer.Request r, Answer answer) throws Exception {
        if (!gameId.equals(r.param("game_id"))) {
            return failure(WRONG_GAME_ID, "unknown game " + r.param("game_id"));
        }
        if (!CoreRoutes.signed(r.params, gameId, gameKey).equals(r.header("authorization"))) {
            return failure(WRONG_SIGNATURE, "signature incorrect");
        }
        return answer.answer(r);
    }

    /** A session the game may still act on: found, not expired, not closed. */
    private static Session live(StubServer.Request r) throws Exception {
        Session s = SESSIONS.get(String.valueOf(r.param("session_id")));
        if (s == null) {
            throw new Failure(SESSION_NOT_FOUND, "session not found");
        }
        int status = s.status();
        if (status == EXPIRED) {
            throw new Failure(SESSION_EXPIRED, "session expired");
        }
        if (status != GENERATED && status != SCANNED) {
            throw new Failure(SESSION_CLOSED, "session is closed (status " + status + ")");
        }
        return s;
    }

    /** The game scanned the session's code (1) or the player declined (3). */
    private static StubServer.Response setStatus(StubServer.Request r) throws Exception {
        synchronized (SESSIONS) {
            try {
                Session s = live(r);
                String status = String.valueOf(r.param("status"));
                if (!status.equals(String.valueOf(SCANNED)) && !status.equals(String.valueOf(CANCELED))) {
                    throw new Failure(PARAMS_ERROR, "status " + status + " can't be set by the game");
                }
                s.status = Integer.parseInt(status);
                return success(new JSONObject().put("session_id", s.id).put("status", s.status));
            } catch (Failure f) {
                return failure(f.code, f.getMessage());
            }
        }
    }

    /** The game authorizes the session for its logged-in account. */
    private static StubServer.Response setFpid(StubServer.Request r) throws Exception {
        synchronized (SESSIONS) {
            try {
                String fpid = r.param("fpid");
                if (fpid == null || fpid.isEmpty()) {
                    throw new Failure(PARAMS_ERROR, "no fpid");
                }
                Session s = live(r);
                s.status = AUTHORIZED;
                s.fpid = fpid;
                s.sdkData = r.param("sdk_data");
                s.country = r.param("country_code");
                return success(new JSONObject().put("session_id", s.id).put("status", s.status).put("fpid", fpid));
            } catch (Failure f) {
                return failure(f.code, f.getMessage());
            }
        }
    }

    /** The game opens the shop for its account: a session already authorized, and the link that opens it. */
    private static StubServer.Response create(StubServer.Request r) throws Exception {
        String fpid = r.param("fpid");
        if (fpid == null || fpid.isEmpty()) {
            return failure(PARAMS_ERROR, "no fpid");
        }
        Session s = open();
        synchronized (SESSIONS) {
            s.status = AUTHORIZED;
            s.fpid = fpid;
            s.sdkData = r.param("sdk_data");
            s.country = r.param("country_code");
        }
        String base = StubServer.get().baseUrl();
        return success(new JSONObject().put("session_id", s.id).put("jump_link", base + "/webshop/shop?session_id=" + s.id));
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static StubServer.Response success(JSONObject data) throws Exception {
        return StubServer.Response.json(new JSONObject().put("code", 1).put("data", data));
    }

    private static StubServer.Response failure(int code, String message) throws Exception {
        return StubServer.Response.json(new JSONObject().put("code", code).put("msg", message));
    }

    /** A signed form post to another service of this stand-in, as the web shop's server makes it. */
    private static JSONObject post(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", CoreRoutes.signed(params, gameId, gameKey));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
