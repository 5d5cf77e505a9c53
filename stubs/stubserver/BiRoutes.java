/*
 * Part of the server stand-in: the data servers the SDK uploads to. It stands in for the BI log agent (the bi
 * module's log_agent_url, or <mobile domain>/log), the RUM log agent (the log_agent_url of the game's rum setting)
 * and the BI dot-report endpoint (dot_report_url + dot_report_path). The log agents check each upload as the SDK
 * signs it (signature = md5(tag + timestamp + the tag's key), the tag's key being the BI app key for
 * "<bi_app_tag>.core"/".custom", a single event's own key, or the RUM app key for the RUM app id) and keep the
 * events, so that a test can read back what the SDK sent. The apps it knows come from the example game's records:
 * the bi module's config (example/server/modules/bi.json) and the game's rum setting (example/settings/bi.properties).
 */
package stubserver;

import com.caltanix.sdk.typecollection.BiSingleEventName;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The paths {@code /log} (BI), {@code /rum} (RUM) and {@code /dot/report} (BI dot reports).
 */
public final class BiRoutes {

    /** One event that a log agent accepted. */
    public static final class Event {
        /** The upload's tag, e.g. "example.game.global.custom" or "sdk.data.eventcollection". */
        public final String tag;
        /** The event (one line of the upload). */
        public final JSONObject json;

        Event(String tag, JSONObject json) {
            this.tag = tag;
            this.json = json;
        }

        /** @return the event's name ("event" field) */
        public String name() {
            return json.optString("event");
        }

        @Override
        public String toString() {
            return tag + " " + json;
        }
    }

    private static final List<Event> BI = new CopyOnWriteArrayList<>();
    private static final List<Event> RUM = new CopyOnWriteArrayList<>();

    private BiRoutes() {
    }

    /** @return the BI events accepted so far, in order */
    public static List<Event> biEvents() {
        return new ArrayList<>(BI);
    }

    /** @return the RUM events accepted so far, in order */
    public static List<Event> rumEvents() {
        return new ArrayList<>(RUM);
    }

    static void register(StubServer server) throws Exception {
        Map<String, String> biKeys = new HashMap<>();
        JSONObject bi = new JSONObject(new String(Files.readAllBytes(Paths.get("example/server/modules/bi.json")), StandardCharsets.UTF_8));
        biKeys.put(bi.getString("bi_app_tag") + ".core", bi.getString("bi_app_key"));
        biKeys.put(bi.getString("bi_app_tag") + ".custom", bi.getString("bi_app_key"));
        for (BiSingleEventName single : BiSingleEventName.values()) {
            biKeys.put(single.getTag(), single.getKey());
        }
        Map<String, String> rumKeys = new HashMap<>();
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("example/settings/bi.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("encrypted_per_env.rum.")) {
                JSONObject rum = new JSONObject(settings.getProperty(name));
                rumKeys.put(rum.getString("app_id"), rum.getString("app_key"));
            }
        }
        server.route("/log", request -> upload(request, biKeys, BI));
        server.route("/rum", request -> upload(request, rumKeys, RUM));
        server.route("/dot/report", BiRoutes::dotReport);
    }

    /** A signed upload of newline-joined JSON events: checked, kept, answered with the count. */
    private static StubServer.Response upload(StubServer.Request request, Map<String, String> keys, List<Event> into) throws Exception {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.text(405, "POST only");
        }
        String tag = request.param("tag");
        String timestamp = request.param("timestamp");
        String num = request.param("num");
        String signature = request.param("signature");
        if (tag == null || timestamp == null || num == null || signature == null) {
            return StubServer.Response.text(400, "tag, timestamp, num and signature are required");
        }
        String key = keys.get(tag);
        if (key == null) {
            return StubServer.Response.text(403, "unknown tag " + tag);
        }
        if (!CoreRoutes.md5(tag + timestamp + key).equals(signature)) {
            return StubServer.Response.text(403, "bad signature");
        }
        String[] lines = request.bodyString().split("\n");
        List<Event> events = new ArrayList<>();
        for (String line : lines) {
            try {
                events.add(new Event(tag, new JSONObject(line)));
            } catch (JSONException e) {
                return StubServer.Response.text(400, "not a JSON event: " + line);
            }
        }
        if (!String.valueOf(events.size()).equals(num)) {
            return StubServer.Response.text(400, "num " + num + " but " + events.size() + " events");
        }
        into.addAll(events);
        return StubServer.Response.json(new JSONObject().put("status", 1).put("received", events.size()));
    }

    /** A dot report: a form with service_name, report_type and data (a JSON object text). */
    private static StubServer.Response dotReport(StubServer.Request request) throws Exception {
        String service = request.param("service_name");
        String data = request.param("data");
        if (service == null || service.isEmpty() || data == null) {
            return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "service_name and data are required"));
        }
        try {
            new JSONObject(data);
        } catch (JSONException e) {
            return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "data is not a JSON object"));
        }
        return StubServer.Response.json(new JSONObject().put("status", 1)
                .put("data", new JSONObject().put("service_name", service).put("report_type", request.param("report_type"))));
    }
}
