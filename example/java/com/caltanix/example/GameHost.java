package com.caltanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.CGSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's start, shared by the console and the tests: the device the game runs on (an Android id), the game's
 * launch Activity (the Application, which Robolectric creates first, has already called {@code CGSdk.preInit}),
 * and the C# side's {@code CGSdk.install}. The SDK keeps its state in statics, so one start serves every test of a
 * sandbox.
 */
public final class GameHost {

    /**
     * Static, so the activity is shared by every test of the sandbox.
     */
    private static GameActivity activity;
    /**
     * Only a success is kept; after an error or a timeout the next install tries again.
     */
    private static String installResult;

    private GameHost() {
    }

    /** @return the game's launch Activity, started once */
    public static synchronized GameActivity start() {
        // This per-test setup runs on every call, before the once-only start below.
        installStoreApp();
        // The device's Android id; Robolectric resets the settings for each test, so each start puts it back.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The device's network reaches the internet (Robolectric's default cellular network lacks that capability);
        // also reset for each test.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // As on a device, a missing or broken picture file decodes to null (Robolectric's default makes a picture of
        // anything; also reset for each test).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // setup takes the activity through create, start and resume.
        if (activity == null) {
            activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            settle();
        }
        return activity;
    }

    /**
     * The device's app store, which opens the store's web links (https://play.google.com/...); Robolectric resets the
     * package manager for each test, so each start checks it is there.
     */
    private static void installStoreApp() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details"));
        // Skipped when something already opens the store's links.
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0) != null) {
            return;
        }
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        // A null port matches any port.
        links.addDataAuthority("play.google.com", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, links);
    }

    /**
     * Installs the SDK as the game's C# side does, once, and waits for its listener.
     *
     * @return "onSuccess", or "onError:" with the error's JSON
     */
    public static synchronized String install() {
        start();
        if (installResult == null || !installResult.equals("onSuccess")) {
            AtomicReference<String> result = new AtomicReference<>();
            CGSdk.install(new CGSettings(), new CGSdk.OnInstallSdkListener() {
                @Override
                public void onSuccess() {
                    result.set("onSuccess");
                }

                @Override
                public void onError(CGError error) {
                    result.set("onError:" + error.toJsonString());
                }
            });
            // On timeout the result is null, so installResult stays null and the next call
            // installs again.
            waitFor(() -> result.get() != null, 20000);
            installResult = result.get();
        }
        return installResult;
    }

    /**
     * Runs the main looper until the condition holds or the time runs out.
     *
     * @param condition what to wait for
     * @param millis    the bound
     * @return whether the condition holds
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is run before each check, so work queued on the main thread can meet the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The sleep gives background threads time to post to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the main looper and lets background work settle, within a bound. */
    public static void settle() {
        // Quiet means 6 checks in a row that find the main looper idle, about 600 ms. 4 s bounds
        // it all.
        long end = System.currentTimeMillis() + 4000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 6) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last run, so work posted during the final sleep runs even when the bound is hit.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
