/*
 * Part of the server stand-in: the config server (the FPCS CDN document and the config endpoint) and the time
 * endpoint that the SDK's start calls. What it hands out is the game's record (id, key, config) that the host
 * gives it ("{server}" in it stands for this server's address); the config is encrypted with the game key as the
 * SDK reads it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeSet;

/**
 * The start's paths: {@code /fpcs/cdn}, {@code /fpcs/config}, {@code /time}, and the language server
 * ({@code /lang/sdk/<env>/config.json} and {@code /lang/sdk/<env>/<md5>/android/values[-<lang>]/fp__strings.xml}),
 * which hands out the SDK's string table (the file the SDK also bundles) under its MD5.
 */
public final class CoreRoutes {

    private static volatile JSONObject game = new JSONObject();

    private CoreRoutes() {
    }

    /**
     * Sets the game record the config server hands out: {@code game_id}, {@code game_key}, {@code config} (the
     * module config, a JSON object), optionally {@code environments} (those it has a config for) and {@code cdn}
     * (extra fields of the CDN document).
     *
     * @param record the record
     */
    public static void setGame(JSONObject record) {
        game = record;
    }

    static void register(StubServer server) {
        server.route("/fpcs/cdn", request -> {
            JSONObject cdn = new JSONObject(game.optJSONObject("cdn") == null ? "{}" : game.optJSONObject("cdn").toString().replace("{server}", server.baseUrl()));
            JSONObject fpcs = new JSONObject();
            fpcs.put("source", game.optString("game_id"));
            fpcs.put("host", new JSONArray().put(server.baseUrl() + "/fpcs/config"));
            cdn.put("fpcs", fpcs);
            return StubServer.Response.json(cdn);
        });
        server.route("/fpcs/config", request -> {
            String gameId = game.optString("game_id");
            String key = game.optString("game_key");
            if (!gameId.equals(request.param("game_id")) || !signed(request.params, gameId, key).equals(request.header("authorization"))) {
                return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "unknown game or bad signature"));
            }
            JSONArray environments = game.optJSONArray("environments");
            if (environments != null && !environments.toString().contains("\"" + request.param("environment") + "\"")) {
                return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "no config for this environment"));
            }
            JSONObject answer = new JSONObject();
            answer.put("status", 1);
            answer.put("ts", System.currentTimeMillis());
            answer.put("country_code", "US");
            answer.put("ip", "127.0.0.1");
            answer.put("idx", gameId + "-" + request.param("environment"));
            answer.put("config_set", SettingsCipher.encrypt(game.optJSONObject("config").toString().replace("{server}", server.baseUrl()), key));
            return StubServer.Response.json(answer);
        });
        server.route("/lang/sdk/*", request -> {
            byte[] table = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/res/values/fp__strings.xml"));
            String md5 = md5(new String(table, java.nio.charset.StandardCharsets.UTF_8));
            if (request.path.endsWith("/config.json")) {
                return StubServer.Response.json(new JSONObject().put("resource", new JSONObject().put("md5", md5)));
            }
            if (request.path.contains("/" + md5 + "/android/values") && request.path.endsWith("/fp__strings.xml")) {
                return new StubServer.Response(200, "text/xml; charset=utf-8", table);
            }
            return StubServer.Response.text(404, "no such table");
        });
        server.route("/time", request -> StubServer.Response.json(new JSONObject().put("ts", System.currentTimeMillis())));
    }

    /** The signature the SDK puts on config requests: "FP id:md5(values sorted by key, '#'-joined, then key)". */
    static String signed(Map<String, String> params, String gameId, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String name : new TreeSet<>(params.keySet())) {
            sb.append(params.get(name)).append('#');
        }
        sb.append(key);
        return "FP " + gameId + ":" + md5(sb.toString());
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
