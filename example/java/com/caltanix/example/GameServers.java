package com.caltanix.example;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubserver.CoreRoutes;
import stubserver.StubServer;

/**
 * Brings up the server stand-in for the example game: the port comes from the game's setting
 * {@code stub_server_port}, and what the config server hands out comes from {@code example/server/config.json} with
 * each module's config from {@code example/server/modules/<module>.json} (the module is named in the config's
 * {@code modules}, its config under its name). The game's products are put in the store (the billing stand-in) as its
 * Play console has them.
 */
public final class GameServers {

    private GameServers() {
    }

    /**
     * Starts the server stand-in once.
     *
     * @param context the game's context, to read its settings
     * @return the running server
     */
    public static StubServer start(Context context) {
        try {
            // The setting comes from the resources that MakeSettings writes.
            int id = context.getResources().getIdentifier("stub_server_port", "string", context.getPackageName());
            int port = Integer.parseInt(context.getString(id));
            // These are relative paths, so the process must run from the directory that holds
            // example/.
            String text = new String(Files.readAllBytes(Paths.get("example/server/config.json")), StandardCharsets.UTF_8);
            JSONObject game = new JSONObject(text);
            JSONObject config = game.getJSONObject("config");
            File[] modules = new File("example/server/modules").listFiles((dir, name) -> name.endsWith(".json"));
            // The modules directory is optional: without it, no module configs are added.
            if (modules != null) {
                // Sorted, so the names are added to "modules" in a stable order.
                Arrays.sort(modules);
                for (File module : modules) {
                    // Strips ".json" (5 chars): "ads.json" gives "ads".
                    String name = module.getName().substring(0, module.getName().length() - 5);
                    // The config must already hold a "modules" array, or this throws and the start
                    // fails.
                    config.getJSONArray("modules").put(name);
                    config.put(name, new JSONObject(new String(Files.readAllBytes(module.toPath()), StandardCharsets.UTF_8)));
                }
            }
            // The game's config is set before the server starts answering.
            CoreRoutes.setGame(game);
            GameStore.register();
            return StubServer.start(port);
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("server stand-in not started", e);
        }
    }
}
