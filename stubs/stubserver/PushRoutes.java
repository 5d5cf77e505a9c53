/*
 * Part of the server stand-in: the push server (caffeine). It stands in for the register endpoint (the caffeine
 * module's caffeine_server_url, or <mobile domain>/register), which keeps each user's push token after checking the
 * request's "s" (md5 of the other values in key order, '#'-joined, then the sign salt the SDK carries), and for the
 * push-event report endpoint (the game's pushEventReportUrl setting, used when the BI module has no endpoint), which
 * checks the upload's signature (md5(tag + timestamp + the tag's key)) and keeps the events. State lives in memory.
 */
package stubserver;

import com.caltanix.sdk.typecollection.BiSingleEventName;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The paths {@code /push/register} and {@code /push/report}.
 */
public final class PushRoutes {

    /** The sign salt of the register request, as the SDK's build carries it. */
    private static final String SIGN_SALT = "YOUR_CAFFEINE_SIGN_SALT";

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final List<JSONObject> REPORTS = new CopyOnWriteArrayList<>();

    private PushRoutes() {
    }

    /**
     * @param userId the user (funplus_id)
     * @return the push token registered for the user, or null
     */
    public static String tokenOf(String userId) {
        return TOKENS.get(userId);
    }

    /** @return the push events reported here so far, in order */
    public static List<JSONObject> reports() {
        return new ArrayList<>(REPORTS);
    }

    static void register(StubServer server) throws Exception {
        JSONObject game = new JSONObject(new String(Files.readAllBytes(Paths.get("example/server/config.json")), StandardCharsets.UTF_8));
        String gameId = game.getString("game_id");
        server.route("/push/register", request -> register(request, gameId));
        server.route("/push/report", PushRoutes::report);
    }

    /** A JSON registration: game, user and token, signed with "s". */
    private static StubServer.Response register(StubServer.Request request, String gameId) throws Exception {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.text(405, "POST only");
        }
        JSONObject body;
        try {
            body = new JSONObject(request.bodyString());
        } catch (JSONException e) {
            return StubServer.Response.json(400, new JSONObject().put("status", "error").put("msg", "body is not JSON"));
        }
        StringBuilder signed = new StringBuilder();
        TreeSet<String> keys = new TreeSet<>();
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        keys.remove("s");
        for (String key : keys) {
            signed.append(body.optString(key)).append('#');
        }
        signed.append(SIGN_SALT);
        if (!CoreRoutes.md5(signed.toString()).equals(body.optString("s"))) {
            return StubServer.Response.json(403, new JSONObject().put("status", "error").put("msg", "bad signature"));
        }
        if (!gameId.equals(body.optString("game_id"))) {
            return StubServer.Response.json(404, new JSONObject().put("status", "error").put("msg", "unknown game"));
        }
        String userId = body.optString("funplus_id");
        String token = body.optString("push_token");
        if (userId.isEmpty() || token.isEmpty()) {
            return StubServer.Response.json(400, new JSONObject().put("status", "error").put("msg", "funplus_id and push_token are required"));
        }
        String previous = TOKENS.put(userId, token);
        return StubServer.Response.json(new JSONObject().put("status", "ok").put("funplus_id", userId)
                .put("push_type", body.optString("push_type")).put("new_token", !token.equals(previous)));
    }

    /** A signed push-event upload, one JSON event in the body. */
    private static StubServer.Response report(StubServer.Request request) throws Exception {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.text(405, "POST only");
        }
        String tag = request.param("tag");
        String timestamp = request.param("timestamp");
        String signature = request.param("signature");
        String key = null;
        for (BiSingleEventName event : BiSingleEventName.values()) {
            if (event.getTag().equals(tag)) {
                key = event.getKey();
            }
        }
        if (key == null || timestamp == null || !CoreRoutes.md5(tag + timestamp + key).equals(signature)) {
            return StubServer.Response.text(403, "unknown tag or bad signature");
        }
        JSONObject event;
        try {
            event = new JSONObject(request.bodyString());
        } catch (JSONException e) {
            return StubServer.Response.text(400, "body is not a JSON event");
        }
        REPORTS.add(event);
        return StubServer.Response.text(200, "ok");
    }
}
