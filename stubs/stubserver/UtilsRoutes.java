/*
 * Part of the server stand-in: what the Unity utility wrappers reach on the SDK's servers. The location service
 * (CountryInfo.fetchRegionInfo: POST <config host>/api/location/, signed like the config request) and the CDN file
 * of the Lottie splash that the server config names (config.lottie_splash_all_url), which the SDK caches at
 * install for the next showLottieSplash.
 */
package stubserver;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The utility wrappers' paths: {@code /api/location/} and {@code /lottie/<name>.json?fr=<fps>&op=<frames>}.
 */
public final class UtilsRoutes {

    /** "FP <game id>:<md5 hex>", the form of the SDK's request signature. */
    private static final Pattern SIGNATURE = Pattern.compile("FP [^:]+:[0-9a-f]{32}");

    private UtilsRoutes() {
    }

    static void register(StubServer server) {
        server.route("/api/location/", UtilsRoutes::location);
        server.route("/lottie/*", UtilsRoutes::lottie);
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
}
