package com.caltanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.caltanix.sdk.caffeine.fcm.CGTramolineActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What the device and its user do to the running game from outside the game's code, for the console and the
 * tests: open a link (a short link is followed through its redirects as a browser does, and the app link it ends
 * at is handed to the game's launch Activity as the system does: pause, new intent, resume), tap a notification
 * (its content intent starts the SDK's trampoline Activity with the push's {@code notification} extra), install
 * an app that the game checks for (Messenger, say), and leave the game and come back to it.
 */
public final class GameDevice {

    private GameDevice() {
    }

    /**
     * Opens a link on the device: http(s) redirects are followed, then the final link reaches the game's launch
     * Activity as a VIEW intent.
     *
     * @param link the link, e.g. a short link the game shared
     * @return the link the game received
     * @throws IOException when a redirect can't be followed
     */
    public static String openLink(String link) throws IOException {
        String target = link;
        // At most 5 hops. "http" covers https too, and a link with any other scheme is handed over
        // as it is.
        for (int hops = 0; hops < 5 && target.startsWith("http"); hops++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            // Redirects are followed by hand, so each Location is seen, including one to an app
            // link scheme.
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // For example, 302/100 is 3 and the loop goes on, while 200 stops it. The Location
                // must be absolute, as it is opened as a new URL.
                if (code / 100 != 3 || location == null) {
                    break;
                }
                target = location;
            } finally {
                connection.disconnect();
            }
        }
        Activity activity = GameHost.start();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        // Targets the game's own package only.
        intent.setPackage(activity.getPackageName());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, new intent, resume: the order the system uses for a running activity.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnNewIntent(activity, intent);
        instrumentation.callActivityOnResume(activity);
        GameHost.settle();
        return target;
    }

    /** The user leaves the game (the home button): its launch Activity is paused, then stopped. */
    public static void leaveGame() {
        Activity activity = GameHost.start();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        GameHost.settle();
    }

    /** The user comes back to the game: its launch Activity is started, then resumed. */
    public static void returnToGame() {
        Activity activity = GameHost.start();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        GameHost.settle();
    }

    /**
     * Taps a notification: the SDK's trampoline starts with the push's {@code notification} extra.
     *
     * @param notification the extra (JSON {package_name, payload, campaign_id, push_id}); null for none
     */
    @SuppressWarnings("deprecation")
    public static void tapNotification(String notification) {
        Activity game = GameHost.start();
        Intent intent = new Intent();
        if (notification != null) {
            intent.putExtra("notification", notification);
        }
        // The trampoline runs in the game's process, with the game's storage. Robolectric gives each test a new
        // Application (and new storage) while the started game lives on, so the trampoline is made in the game's.
        Application current = RuntimeEnvironment.getApplication();
        // This is restored in finally, so a failing trampoline doesn't leave the test on the
        // game's Application.
        RuntimeEnvironment.application = game.getApplication();
        try {
            Robolectric.buildActivity(CGTramolineActivity.class, intent).setup();
        } finally {
            RuntimeEnvironment.application = current;
        }
        GameHost.settle();
    }

    /**
     * Installs an app on the device, as the store would: from then on the system knows the package. Robolectric
     * resets the installed packages for each test, so this lasts until the sandbox's next test.
     *
     * @param packageName the app's package, e.g. com.facebook.orca for Messenger
     */
    public static void installApp(String packageName) {
        PackageInfo app = new PackageInfo();
        // Only the package names are set; that is enough for the system to know the package.
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        // Goes into the current test's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }
}
