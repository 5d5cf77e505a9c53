/*
 * Part of the server stand-in: what the Unity utility wrappers reach on the SDK's servers. The location service
 * (CountryInfo.fetchRegionInfo: POST <config host>/api/location/, signed like the config request) and the CDN file
 * of the Lottie splash that the server config names (config.lottie_splash_all_url), which the SDK caches at
 * install for the next showLottieSplash; and the device-level service (DeviceUtils.queryDeviceLevel: POST to the
 * server config's config.device_level_url), which works a game's tier out from the device fields it is sent.
 */
package stubserver;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The utility wrappers' paths: {@code /api/location/}, {@code /lottie/<name>.json?fr=<fps>&op=<frames>} and
 * {@code /api/device/level/}.
 */
public final class UtilsRoutes {

    /** "FP <game id>:<md5 hex>", the form of the SDK's request signature. */
    private static final Pattern SIGNATURE = Pattern.compile("FP [^:]+:[0-9a-f]{32}");

    /**
     * The games the device-level service knows, each with its tiers from the highest down: the tier's name, the
     * least total memory (bytes, as {@code getTotalMemory} answers) and the fewest processor cores it needs. A
     * device that meets none of them is in the last tier.
     */
    private static final Map<String, Object[][]> DEVICE_LEVELS = Map.of("example", new Object[][]{
            {"high", 6L << 30, 8}, {"medium", 3L << 30, 4}, {"low", 0L, 0}});

    private UtilsRoutes() {
    }

    static void register(StubServer server) {
        server.route("/api/location/", UtilsRoutes::location);
        server.route("/lottie/*", UtilsRoutes::lottie);
        server.route("/api/device/level/", UtilsRoutes::deviceLevel);
    }

    /**
     * Locates the device that asks. The server listens on the loopback address only, so the client connects from
     * this machine: its address is the loopback address and its country the one of this machine's locale.
     */
    private static StubServer.Response location(StubServer.Request request) throws Exception {
        String gameId = request.param("game_id");
        String auth = request.header("authorization");
        if (gameId == null || gameId.isEmpty() || request.param("device_id") == null || auth == null
                || !SIGNATURE.matcher(auth).matches() || !auth.startsWith("FP " + gameId + ":")) {
            return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "unsigned or incomplete request"));
        }
        JSONObject data = new JSONObject();
        data.put("country_code", Locale.getDefault().getCountry());
        data.put("ip", InetAddress.getLoopbackAddress().getHostAddress());
        return StubServer.Response.json(new JSONObject().put("status", 1).put("data", data));
    }

    /**
     * A Lottie document with the frame rate ({@code fr}) and length in frames ({@code op}) the URL asks for and no
     * layers; 404 when the URL names neither.
     */
    private static StubServer.Response lottie(StubServer.Request request) throws Exception {
        String fr = request.param("fr");
        String op = request.param("op");
        if (!request.path.endsWith(".json") || fr == null || op == null) {
            return StubServer.Response.text(404, "no such animation: " + request.path);
        }
        String name = request.path.substring(request.path.lastIndexOf('/') + 1, request.path.length() - 5);
        JSONObject animation = new JSONObject();
        animation.put("v", "5.7.4");
        animation.put("nm", name);
        animation.put("fr", Double.parseDouble(fr));
        animation.put("ip", 0);
        animation.put("op", Double.parseDouble(op));
        animation.put("w", 1080);
        animation.put("h", 1920);
        animation.put("layers", new org.json.JSONArray());
        return StubServer.Response.json(animation);
    }

    /**
     * The tier of the device described by the fields {@code total_memory} and {@code cpu_cores} (a missing or
     * unreadable field counts as 0) for the game {@code game_name}; "not found" for a game the service doesn't know.
     */
    private static StubServer.Response deviceLevel(StubServer.Request request) throws Exception {
        Object[][] tiers = DEVICE_LEVELS.get(String.valueOf(request.param("game_name")));
        if (tiers == null) {
            return StubServer.Response.json(new JSONObject().put("status", 0)
                    .put("data", new JSONObject().put("code", 404).put("msg", "game not found: " + request.param("game_name"))));
        }
        long memory = number(request.param("total_memory"));
        long cores = number(request.param("cpu_cores"));
        int tier = 0;
        while (tier < tiers.length - 1 && (memory < (long) tiers[tier][1] || cores < (int) tiers[tier][2])) {
            tier++;
        }
        JSONObject record = new JSONObject().put("game_name", request.param("game_name"))
                .put("level", tiers[tier][0]).put("level_index", tiers.length - tier);
        return StubServer.Response.json(new JSONObject().put("status", 1).put("data", record));
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
