/*
 * Part of the server stand-in: the customer-service (Smarthelp) servers that a game's help desk runs. The CS CDN
 * (its host in the FPCS CDN document, the game's help config on it), the CS language server (the help screen's
 * texts), the help web page, the unread-message count, and the help API that the page reaches through the SDK's web
 * bridge (messages, file upload and download). A stand-in agent answers each player message, so the player has an
 * unread reply until the page lists the messages. State is kept in memory.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The help desk's paths:
 * <ul>
 * <li>{@code /lang/cs/<env>/config.json} ({@code {"resource":md5}}) and
 * {@code /lang/cs/<env>/<md5>/android/<lang>/language_code.json}: the help screen's texts;</li>
 * <li>{@code /fpcs/cdn}: the CDN document (answered by {@link CoreRoutes}) gets {@code cs_cdn_host}, the CS CDN;</li>
 * <li>{@code /cs/smarthelp/base_config/<env>/<game id>.json}: the game's help config ({@code cs_type},
 * {@code gradual_rollout}, {@code web_url}, {@code unread_message_url}, {@code api_url}, {@code backgroundColor});</li>
 * <li>{@code /cs/smarthelp/page?type=faq|conversation&lang=..&game_id=..}: the help page;</li>
 * <li>{@code /cs/smarthelp/unread?game_id&fpid&device_id&lang}: {@code {"status":1,"data":{"unread_count":n}}};</li>
 * <li>{@code /cs/smarthelp/api/messages}: POST {@code game_id, fpid, device_id, text} sends a player message (the
 * agent answers it); GET with the same query lists the conversation and marks the agent's answers read;</li>
 * <li>{@code /cs/smarthelp/api/upload}: a multipart {@code file} part, answered {@code {"status":1,"data":url}};</li>
 * <li>{@code /cs/smarthelp/files/<n>/<name>}: an uploaded file.</li>
 * </ul>
 * A player is the {@code fpid} when given, else the {@code device_id}; an answer with {@code status} 0 says what
 * the request lacks.
 */
public final class SupportRoutes {

    private static final String BASE_CONFIG = "/cs/smarthelp/base_config/";
    private static final String FILES = "/cs/smarthelp/files/";
    /** The help screen's texts by language, as the CS language server hands them out. */
    private static final JSONObject TEXTS = texts();

    /** Conversations by game and player. */
    private static final Map<String, List<JSONObject>> conversations = new ConcurrentHashMap<>();
    /** Uploaded files by path. */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final AtomicInteger fileIds = new AtomicInteger();

    private SupportRoutes() {
    }

    static void register(StubServer server) {
        StubServer.Handler[] cdn = new StubServer.Handler[1];
        cdn[0] = server.route("/fpcs/cdn", request -> {
            StubServer.Response answer = cdn[0] != null ? cdn[0].handle(request) : StubServer.Response.json(new JSONObject());
            if (answer.status != 200) {
                return answer;
            }
            JSONObject document = new JSONObject(new String(answer.body, StandardCharsets.UTF_8));
            document.put("cs_cdn_host", new JSONArray().put(server.baseUrl() + "/cs"));
            return StubServer.Response.json(document);
        });
        server.route(BASE_CONFIG + "*", request -> {
            String[] parts = request.path.substring(BASE_CONFIG.length()).split("/");
            if (parts.length != 2 || !parts[1].endsWith(".json")
                    || !("sandbox".equals(parts[0]) || "production".equals(parts[0]))) {
                return StubServer.Response.text(404, "no such help config: " + request.path);
            }
            String base = server.baseUrl() + "/cs/smarthelp";
            JSONObject config = new JSONObject();
            config.put("game_id", parts[1].substring(0, parts[1].length() - 5));
            config.put("environment", parts[0]);
            config.put("cs_type", "smarthelp");
            config.put("gradual_rollout", 0);
            config.put("web_url", base + "/page");
            config.put("unread_message_url", base + "/unread");
            config.put("api_url", base + "/api");
            config.put("backgroundColor", "#1886FB");
            return StubServer.Response.json(config);
        });
        server.route("/lang/cs/*", request -> {
            String md5 = CoreRoutes.md5(TEXTS.toString());
            String[] parts = request.path.substring("/lang/cs/".length()).split("/");
            if (parts.length == 2 && parts[1].equals("config.json")) {
                return StubServer.Response.json(new JSONObject().put("resource", md5));
            }
            if (parts.length == 5 && parts[1].equals(md5) && parts[2].equals("android") && TEXTS.has(parts[3])
                    && parts[4].equals("language_code.json")) {
                return StubServer.Response.json(TEXTS.getJSONObject(parts[3]));
            }
            return StubServer.Response.text(404, "no such texts: " + request.path);
        });
        server.route("/cs/smarthelp/page", request -> {
            String type = request.param("type");
            if (!"faq".equals(type) && !"conversation".equals(type)) {
                return StubServer.Response.text(400, "type must be faq or conversation");
            }
            String page = PAGE.replace("$TYPE", type)
                    .replace("$LANG", String.valueOf(request.param("lang")).replaceAll("[^A-Za-z-]", ""))
                    .replace("$API", server.baseUrl() + "/cs/smarthelp/api");
            return new StubServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        server.route("/cs/smarthelp/unread", request -> {
            String player = player(request);
            if (player == null) {
                return missing();
            }
            int unread = 0;
            List<JSONObject> conversation = conversation(player);
            synchronized (conversation) {
                for (JSONObject message : conversation) {
                    if ("agent".equals(message.getString("from")) && !message.getBoolean("read")) {
                        unread++;
                    }
                }
            }
            return ok(new JSONObject().put("unread_count", unread));
        });
        server.route("/cs/smarthelp/api/messages", request -> {
            String player = player(request);
            if (player == null) {
                return missing();
            }
            List<JSONObject> conversation = conversation(player);
            synchronized (conversation) {
                if ("POST".equals(request.method)) {
                    String text = request.param("text");
                    if (text == null || text.trim().isEmpty()) {
                        return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "text is required"));
                    }
                    conversation.add(message("player", text, true));
                    conversation.add(message("agent", "We have your message: " + text, false));
                    return ok(new JSONObject().put("messages", conversation.size()));
                }
                JSONArray list = new JSONArray();
                for (JSONObject message : conversation) {
                    list.put(new JSONObject(message.toString()));
                    message.put("read", true);
                }
                return ok(new JSONObject().put("messages", list));
            }
        });
        server.route("/cs/smarthelp/api/upload", request -> {
            String type = request.header("content-type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(request.method) || b < 0) {
                return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "a multipart POST is required"));
            }
            String[] part = filePart(request.body, type.substring(b + 9).replace("\"", ""));
            if (part == null) {
                return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "no file part"));
            }
            String path = FILES + fileIds.incrementAndGet() + "/" + part[0].replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(path, part[1].getBytes(StandardCharsets.ISO_8859_1));
            return StubServer.Response.json(new JSONObject().put("status", 1).put("data", server.baseUrl() + path));
        });
        server.route(FILES + "*", request -> {
            byte[] file = files.get(request.path);
            if (file == null) {
                return StubServer.Response.text(404, "no such file: " + request.path);
            }
            String type = URLConnection.guessContentTypeFromName(request.path);
            return new StubServer.Response(200, type != null ? type : "application/octet-stream", file);
        });
    }

    private static JSONObject texts() {
        try {
            return new JSONObject().put("en", new JSONObject()
                    .put("networkError", "The help page could not be loaded. Check your connection.")
                    .put("retry", "Try again")
                    .put("newMsgAlert", "You have a new message from support")
                    .put("viewDetail", "View"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the game and player a request names, or null when it names none */
    private static String player(StubServer.Request request) {
        String game = request.param("game_id");
        String fpid = request.param("fpid");
        String device = request.param("device_id");
        String who = fpid != null && !fpid.isEmpty() ? "fpid:" + fpid : device != null && !device.isEmpty() ? "device:" + device : null;
        return game == null || game.isEmpty() || who == null ? null : game + "|" + who;
    }

    private static List<JSONObject> conversation(String player) {
        return conversations.computeIfAbsent(player, k -> new ArrayList<>());
    }

    private static JSONObject message(String from, String text, boolean read) throws Exception {
        return new JSONObject().put("from", from).put("text", text).put("ts", System.currentTimeMillis() / 1000).put("read", read);
    }

    private static StubServer.Response ok(JSONObject data) throws Exception {
        return StubServer.Response.json(new JSONObject().put("status", 1).put("data", data));
    }

    private static StubServer.Response missing() throws Exception {
        return StubServer.Response.json(new JSONObject().put("status", 0).put("error", "game_id and fpid or device_id are required"));
    }

    /**
     * @return the first part named "file" of a multipart body: its file name and its bytes (as ISO-8859-1 text), or
     * null
     */
    private static String[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = part.substring(0, end);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!head.contains("name=\"file\"") || !name.find()) {
                continue;
            }
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return new String[]{name.group(1).isEmpty() ? "file" : name.group(1), content};
        }
        return null;
    }

    /**
     * The help page: through the bridge it reads the app's info, lists or sends messages, uploads a picked file,
     * reports that it has loaded ({@code smarthelp_pageLoaded}) and closes the screen ({@code smarthelp_closeView}).
     */
    private static final String PAGE = "<!DOCTYPE html>\n<html lang=\"$LANG\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Help</title></head><body>\n"
            + "<button id=\"close\">Close</button><h1 id=\"title\">$TYPE</h1><ul id=\"list\"></ul>\n"
            + "<form id=\"send\"><input id=\"text\"><button>Send</button></form>\n"
            + "<script>\n"
            + "var api='$API', who={};\n"
            + "function call(name,data,cb){WebViewJavascriptBridge.callHandler(name,data,function(r){cb&&cb(JSON.parse(r||'{}'));});}\n"
            + "function show(items){var l=document.getElementById('list');l.innerHTML='';items.forEach(function(m){"
            + "var li=document.createElement('li');li.textContent=m.from+': '+m.text;l.appendChild(li);});}\n"
            + "function query(){return 'game_id='+encodeURIComponent(who.game_id)+'&fpid='+encodeURIComponent(who.fpid||'')"
            + "+'&device_id='+encodeURIComponent(who.device_id);}\n"
            + "function load(){call('network_request',{URLString:api+'/messages?'+query(),method:'GET'},function(r){"
            + "if(r.success==='1'){show(r.result.data.messages);}});}\n"
            + "document.addEventListener('WebViewJavascriptBridgeReady',function(){\n"
            + " call('app_getAppInfo',null,function(r){who=(r.result&&r.result.sdk)||{};"
            + "if('$TYPE'==='conversation'){load();}call('smarthelp_pageLoaded',null);});\n"
            + " document.getElementById('close').onclick=function(){call('smarthelp_closeView',null);};\n"
            + " document.getElementById('send').onsubmit=function(e){e.preventDefault();"
            + "call('network_request',{URLString:api+'/messages',method:'POST',param:{game_id:who.game_id,fpid:who.fpid||'',"
            + "device_id:who.device_id,text:document.getElementById('text').value}},load);};\n"
            + "});\n"
            + "</script></body></html>\n";
}
