/*
 * Drives the push module through CGCaffeineWrapper, whose delegate adds each message meant for the
 * game's C# side to the unity list as a JSON string. Setup installs the host, gives the running
 * activity the current instrumentation, registers the delegate and drops messages produced during
 * start, so each test sees only its own callbacks. One test checks that the FCM token reaches both
 * the game and the push routes on login. The other reads the notification permission and follows
 * the settings screen round trip through Robolectric's shadow activity.
 */
package com.caltanix.sdk.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.unity3d.CGCaffeineWrapper;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.PushRoutes;

/**
 * The caffeine module (push) from the game's C# side (CGCaffeineWrapper with a CGSDKUnityCallBack), as the start
 * loads it with its fcm adapter: the FCM token goes to the push server stand-in when a user logs in, and the
 * notification permission is read and its settings screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CGCaffeineTest {

    /**
     * A concurrent list, since the delegate can add messages while the test polls and reads them.
     */
    private final List<String> unity = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        // The game, started in an earlier test, still starts activities through that test's instrumentation.
        ReflectionHelpers.setField(Activity.class, GameHost.start(), "mInstrumentation", InstrumentationRegistry.getInstrumentation());
        // Every callback the game would receive is collected here.
        CGCaffeineWrapper.setDelegate(unity::add);
        // Settling first lets start-up callbacks arrive, so clearing them leaves index 0 for the
        // test's own first message.
        GameHost.settle();
        unity.clear();
    }

    @Test
    public void aPushTokenIsRegisteredOnLogin() throws Exception {
        AtomicReference<String> token = new AtomicReference<>();
        // The token is taken straight from FirebaseMessaging to compare with what the SDK reports.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> token.set(task.getResult()));
        assertTrue(GameHost.waitFor(() -> token.get() != null, 5000));
        // Saved so the finally block can put back the user the test started with.
        String user = ContextConstantUtils.getCurrentUser().getUid();
        try {
            CGSdk.logUserLogin("n11-push-user");
            // Registration is asynchronous after login, so the test polls for the ready message.
            assertTrue(GameHost.waitFor(() -> unity.stream().anyMatch(m -> m.contains("OnSdkPushRegisterReadyMessage")), 5000));
            JSONObject ready = new JSONObject(unity.stream().filter(m -> m.contains("OnSdkPushRegisterReadyMessage")).findFirst().get());
            assertTrue(ready.getBoolean("isRegister"));
            assertEquals(token.get(), ready.getString("pushToken"));
            // The push routes are expected to hold the same token under the login user's id.
            assertEquals(token.get(), PushRoutes.tokenOf("n11-push-user"));
        } finally {
            ContextConstantUtils.getCurrentUser().setUid(user);
        }
    }

    @Test
    public void theNotificationPermissionIsReadAndItsSettingsOpened() throws Exception {
        Activity activity = GameHost.start();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            shadowOf(notifications).setNotificationsEnabled(true);
            CGCaffeineWrapper.getAppNotificationAuthorizationStatus();
            // Enabled notifications are reported as status 3, and this is the first message
            // because setup cleared the list.
            assertEquals("{\"callback_function_name\":\"OnGetNotificationAuthorizationStatus\",\"status\":3}", unity.get(0));

            shadowOf(notifications).setNotificationsEnabled(false);
            assertFalse(CGCaffeineWrapper.isNotificationStatus());
            CGCaffeineWrapper.showNotificationSettings();
            // The settings screen is expected to be started for a result, so its return can
            // trigger a new status read.
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
            assertEquals(activity.getPackageName(), settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

            // The user turns notifications on and comes back: the game hears the new status.
            shadowOf(notifications).setNotificationsEnabled(true);
            // Sending a cancelled result back, as the settings screen does, makes the SDK read the
            // permission again.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertTrue(GameHost.waitFor(() -> unity.size() > 1, 5000));
            assertEquals("{\"callback_function_name\":\"OnNotificationAuthorizationStatus\",\"status\":3}", unity.get(1));
        } finally {
            // Notifications end enabled so later tests see the default state.
            shadowOf(notifications).setNotificationsEnabled(true);
        }
    }
}
