/*
 * Shows the Lottie splash through CGLottieSplashWrapper and checks its status messages to the game
 * and the view it adds over the game's window. start() waits for the animation file to be cached
 * before each test and sets a delegate that collects the messages as JSON. One test times the
 * splash on Robolectric's main looper; the other moves the cached file aside so the splash fails.
 */
package com.caltanix.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.caltanix.example.GameHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
/**
 * CGLottieSplashWrapper.showLottieSplash: the animation the server config names is cached at the start and shown
 * over the game for its length (example/server/config.json: 45 frames at 30 fps), with its status messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CGLottieSplashWrapperTest {

    /**
     * Messages in arrival order; copy-on-write so the delegate's adds and the test's reads need no
     * locking.
     */
    private final List<JSONObject> unity = new CopyOnWriteArrayList<>();
    private Activity activity;
    private File cached;

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        activity = GameHost.start();
        // The start caches the animation under cg_lottie in the cache directory; both tests depend
        // on it, so start() waits up to ten seconds for it.
        cached = new File(activity.getCacheDir(), "cg_lottie/lottie_splash.json");
        assertTrue(GameHost.waitFor(cached::isFile, 10000));
        // A message that is not JSON fails the test from inside the delegate.
        CGLottieSplashWrapper.setDelegate(json -> {
            try {
                unity.add(new JSONObject(json));
            } catch (JSONException e) {
                throw new AssertionError("not JSON: " + json, e);
            }
        });
    }

    @Test
    public void theSplashCoversTheGameForTheAnimationsLength() throws Exception {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Child count before showing, so one more child means the splash's view is over the game.
        int views = decor.getChildCount();

        CGLottieSplashWrapper.showLottieSplash();
        GameHost.waitFor(() -> unity.size() == 1, 5000);
        // Status 1 is the first message, sent once the splash shows.
        assertEquals(1, unity.get(0).getInt("status"));
        assertEquals(views + 1, decor.getChildCount());

        // 45 frames at 30 fps last 1500 ms: after 1400 ms of main-looper time the splash is still
        // up with one message, and 200 ms more (1600 in all) passes its end, bringing status 2 and
        // removing the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(1, unity.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, unity.size());
        assertEquals("OnSplashResult", unity.get(1).getString("callback_function_name"));
        assertEquals(2, unity.get(1).getInt("status"));
        assertEquals(views, decor.getChildCount());
    }

    @Test
    public void withNoCachedAnimationTheSplashFails() throws Exception {
        // Renamed back in finally so the cached file is there for the other test.
        File aside = new File(cached.getPath() + ".aside");
        assertTrue(cached.renameTo(aside));
        try {
            CGLottieSplashWrapper.showLottieSplash();
            GameHost.waitFor(() -> !unity.isEmpty(), 5000);
            // With no cached file the only message is status 3 carrying error code 3701.
            assertEquals(3, unity.get(0).getInt("status"));
            assertEquals(3701, new JSONObject(unity.get(0).getString("error")).getInt("errorCode"));
        } finally {
            assertTrue(aside.renameTo(cached));
        }
    }
}
