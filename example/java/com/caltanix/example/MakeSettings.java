package com.caltanix.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import stubserver.SettingsCipher;

/**
 * The example game's build tool for its settings: reads {@code example/settings/settings.json} and writes
 * {@code example/res/values/game_settings.xml}, encrypting the settings under the game's package key
 * ("&lt;package&gt;..") in the format the SDK reads. "{server}" in a value stands for the server stand-in's address
 * on this machine, on the port of the plain setting {@code stub_server_port}.
 * Run: {@code java -cp target/test-classes:target/classes:<gson jar> com.caltanix.example.MakeSettings}.
 */
public final class MakeSettings {

    private MakeSettings() {
    }

    /**
     * @param args unused
     * @throws Exception when a file can't be read or written
     */
    public static void main(String[] args) throws Exception {
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("example/settings/settings.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String key = all.get("package").getAsString() + "..";
        JsonObject plain = all.getAsJsonObject("plain");
        String server = "http://127.0.0.1:" + plain.get("stub_server_port").getAsString();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- Made by com.caltanix.example.MakeSettings from example/settings/settings.json. -->\n<resources>\n");
        for (Map.Entry<String, JsonElement> e : plain.entrySet()) {
            line(xml, e.getKey(), e.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> e : all.getAsJsonObject("encrypted").entrySet()) {
            line(xml, e.getKey(), SettingsCipher.encrypt(text(e.getValue(), server), key));
        }
        for (Map.Entry<String, JsonElement> e : all.getAsJsonObject("encrypted_per_env").entrySet()) {
            JsonObject perEnv = new JsonObject();
            for (Map.Entry<String, JsonElement> env : e.getValue().getAsJsonObject().entrySet()) {
                perEnv.addProperty(env.getKey(), SettingsCipher.encrypt(text(env.getValue(), server), key));
            }
            line(xml, e.getKey(), perEnv.toString());
        }
        xml.append("</resources>\n");
        Files.write(Paths.get("example/res/values/game_settings.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonElement value, String server) {
        String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
        return text.replace("{server}", server);
    }

    private static void line(StringBuilder xml, String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "\\\"").replace("'", "\\'");
        xml.append("    <string name=\"").append(name).append("\" translatable=\"false\">").append(escaped).append("</string>\n");
    }
}
