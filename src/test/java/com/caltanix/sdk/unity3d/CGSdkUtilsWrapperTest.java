/*
 * Calls CGSdkUtilsWrapper's device, permission, screen, picture and server queries as the game's
 * C# side does, checking values returned at once and the messages the delegate set in start()
 * collects. Results that come later are found by callback_function_name through message(), which
 * waits up to ten seconds. System answers, such as permission dialogs, pictures from gallery or
 * camera and opened screens, are given through DeviceUser, and device state is set through
 * Robolectric shadows before each call. Several tests put shared state back in finally: the
 * current activity, brightness, thermal status and the stored ad id.
 */
package com.caltanix.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;

import com.caltanix.example.DeviceUser;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * CGSdkUtilsWrapper as the game's C# side calls it after the start, with its results coming back through the
 * CGSDKUnityCallBack it set; the system's answers (permission dialog, gallery, camera) come from the device's user.
 */
@RunWith(RobolectricTestRunner.class)
public class CGSdkUtilsWrapperTest {

    /**
     * Messages for the game in arrival order; copy-on-write so the delegate can add while
     * message() reads.
     */
    private final List<JSONObject> unity = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        activity = GameHost.start();
        // A message that is not JSON fails the test from inside the delegate.
        CGSdkUtilsWrapper.setDelegate(json -> {
            try {
                unity.add(new JSONObject(json));
            } catch (JSONException e) {
                throw new AssertionError("not JSON: " + json, e);
            }
        });
    }

    /** @return the first message to Unity with that callback name, waiting for it */
    private JSONObject message(String name) {
        // One-element array so the wait's lambda can hand back the match.
        JSONObject[] found = new JSONObject[1];
        GameHost.waitFor(() -> {
            for (JSONObject m : unity) {
                if (name.equals(m.optString("callback_function_name"))) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, 10000);
        // Fails with all messages received when none matched in time; the first match in arrival
        // order wins, so tests expecting a second message of the same name clear unity first.
        assertNotNull("no " + name + " in " + unity, found[0]);
        return found[0];
    }

    @Test
    public void deviceAndDisplayInfoDescribeTheDevice() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 6L << 30 is 6 × 2^30 = 6442450944 bytes and 2L << 30 is 2147483648; the wrapper returns
        // them as decimal strings.
        memory.totalMem = 6L << 30;
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        assertEquals(String.valueOf(6L << 30), CGSdkUtilsWrapper.getTotalMemory());
        assertEquals(String.valueOf(2L << 30), CGSdkUtilsWrapper.getAvailableMemory());
        // Device name and OS version come straight from Build, and density and size from the
        // activity's display metrics.
        assertEquals(Build.MODEL, CGSdkUtilsWrapper.getDeviceName());
        assertEquals("android", CGSdkUtilsWrapper.getOsName());
        assertEquals(Build.VERSION.RELEASE, CGSdkUtilsWrapper.getOsVersion());
        assertEquals("phone", CGSdkUtilsWrapper.getDeviceType());
        assertEquals("normal", CGSdkUtilsWrapper.getScreenSize());
        assertEquals("portrait", CGSdkUtilsWrapper.getScreenOrientation());
        assertEquals(String.valueOf(metrics.densityDpi), CGSdkUtilsWrapper.getScreenDensity());
        assertEquals(String.valueOf(metrics.widthPixels), CGSdkUtilsWrapper.getDisplayWidth());
        assertEquals(String.valueOf(metrics.heightPixels), CGSdkUtilsWrapper.getDisplayHeight());
        assertEquals("a1b2c3d4e5f60718", CGSdkUtilsWrapper.getAndroidID());
    }

    @Test
    public void theAdIdIsTheOneBiStored() {
        Context context = ContextConstantUtils.getCurrentActivity();
        // getGAID returns the ad id saved under CG_BI_GOOGLE_PLAY_AD_ID.
        LocalStorageUtils.save(context, "CG_BI_GOOGLE_PLAY_AD_ID", "ad-id-38400000");
        try {
            assertEquals("ad-id-38400000", CGSdkUtilsWrapper.getGAID());
        } finally {
            // Wiped in finally so later reads see no saved id.
            LocalStorageUtils.wipe(context, "CG_BI_GOOGLE_PLAY_AD_ID");
        }
        // Without Play services' ads identifier there is none.
        assertNull(CGSdkUtilsWrapper.getGAID());
    }

    @Test
    public void aGrantedPermissionRequestReportsEachPermission() throws Exception {
        // Not granted before the request, so the grant below comes from the user's answer.
        assertFalse(CGSdkUtilsWrapper.checkSelfPermission(Manifest.permission.CAMERA));

        // Permissions go in one comma-separated string, and the result has one entry per
        // permission.
        CGSdkUtilsWrapper.requestPermissions(Manifest.permission.CAMERA + "," + Manifest.permission.READ_CALENDAR);
        DeviceUser.answerPermissions(true);

        JSONObject permissions = new JSONObject(message("OnRequestPermissionResult").getString("permissions"));
        assertEquals(2, permissions.length());
        // 0 is the platform's PERMISSION_GRANTED, and -1 below is PERMISSION_DENIED.
        assertEquals(0, permissions.getInt(Manifest.permission.CAMERA));
        assertEquals(0, permissions.getInt(Manifest.permission.READ_CALENDAR));
        assertTrue(CGSdkUtilsWrapper.checkSelfPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void aDeniedPermissionIsReportedAndCallsForARationale() throws Exception {
        CGSdkUtilsWrapper.requestPermissions(Manifest.permission.CAMERA);
        DeviceUser.answerPermissions(false);

        JSONObject permissions = new JSONObject(message("OnRequestPermissionResult").getString("permissions"));
        assertEquals(-1, permissions.getInt(Manifest.permission.CAMERA));
        assertFalse(CGSdkUtilsWrapper.checkSelfPermission(Manifest.permission.CAMERA));
        // After a denial the system calls for a rationale before the next request.
        assertTrue(CGSdkUtilsWrapper.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
    }

    @Test
    public void systemScreensStoreAndWebViewOpenOverTheGame() {
        CGSdkUtilsWrapper.hideBottomUIMenu();
        GameHost.settle();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the hide-navigation bit is checked; any other flags are masked out.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        CGSdkUtilsWrapper.OpenSystemSettingsHome();
        // Each screen is checked through the intent DeviceUser saw last, by its settings action.
        assertEquals(Settings.ACTION_SETTINGS, DeviceUser.lastOpenedScreen().getAction());
        CGSdkUtilsWrapper.OpenSystemSettingsStorage();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, DeviceUser.lastOpenedScreen().getAction());
        CGSdkUtilsWrapper.OpenSystemSettingsApp();
        Intent app = DeviceUser.lastOpenedScreen();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        // The app details screen is addressed by a package: URI; the store link uses the market:
        // scheme with the same package.
        assertEquals("package:com.caltanix.example", app.getDataString());
        CGSdkUtilsWrapper.gotoGooglePlayStore();
        assertEquals("market://details?id=com.caltanix.example", DeviceUser.lastOpenedScreen().getDataString());

        // The web dialog loads a page from StubServer and is dismissed at the end so it doesn't
        // cover later tests.
        CGSdkUtilsWrapper.ShowWebViewDialog(StubServer.get().baseUrl() + "/terms");
        GameHost.settle();
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web != null && web.isShowing());
        web.dismiss();
    }

    @Test
    public void exitFinishesTheGameAndEndsTheProcess() {
        // exitGame finishes whichever activity is current, here a new one, and kills this process;
        // Robolectric only records the kill, so the test goes on.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ContextConstantUtils.setCurrentActivity(other);
        try {
            CGSdkUtilsWrapper.exitGame();
            assertTrue(other.isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // Restores the game's activity and clears the kill record so later tests see neither.
            ContextConstantUtils.setCurrentActivity(activity);
            ShadowProcess.clearKilledProcesses();
        }
    }

    @Test
    public void batteryBrightnessNetworkAudioAndAppsReadTheDevice() {
        // Level 40 on scale 50 gives 40 / 50 = 0.8, and the charging status makes
        // GetBatteryStateCharging true.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // Sticky, so the broadcast stays available to the wrapper after this call returns.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        assertEquals(0.8, CGSdkUtilsWrapper.GetBatteryLevel(), 1e-6);
        assertTrue(CGSdkUtilsWrapper.GetBatteryStateCharging());

        // Brightness as a fraction of full; -1 is set in finally so later tests don't keep 0.25.
        CGSdkUtilsWrapper.SetBrightness(0.25);
        GameHost.settle();
        try {
            assertEquals(0.25, CGSdkUtilsWrapper.GetBrightness(), 1e-6);
        } finally {
            CGSdkUtilsWrapper.SetBrightness(-1);
            GameHost.settle();
        }

        assertTrue(CGSdkUtilsWrapper.GetNetworkType() > 0);
        assertEquals(2, CGSdkUtilsWrapper.GetPLayAudioType());
        assertTrue(CGSdkUtilsWrapper.isAppInstalled("com.caltanix.example"));
        assertFalse(CGSdkUtilsWrapper.isAppInstalled("com.facebook.orca"));
    }

    @Test
    public void metaDataStringsAndChannelComeFromTheGame() {
        // Read from the game's meta-data by key.
        assertEquals("2022.3.0", CGSdkUtilsWrapper.getMetaData("dd_sdk_unity_version"));
        // The string bean is loaded after the start, so the test waits up to five seconds before
        // comparing.
        GameHost.waitFor(() -> LanguageResourceUtils.getStringBean() != null, 5000);
        assertEquals(LanguageResourceUtils.getStringBean().fp__account_login_welcome,
                CGSdkUtilsWrapper.getStringResource("fp__account_login_welcome"));
        assertEquals("", CGSdkUtilsWrapper.getSubChannelId());
    }

    @Test
    public void aPickedPictureIsCroppedToTheParams() throws Exception {
        // With params 1, 1, 64, 64 the 200 x 100 picture comes back 64 x 64.
        CGSdkUtilsWrapper.setCropParam(1, 1, 64, 64);
        CGSdkUtilsWrapper.launchPick();
        DeviceUser.returnPicture(DeviceUser.savePicture(200, 100));

        Bitmap cropped = BitmapFactory.decodeFile(message("clipPhotoPathSuccess").getString("path"));
        assertEquals(64, cropped.getWidth());
        assertEquals(64, cropped.getHeight());
    }

    @Test
    public void aCameraPhotoIsCroppedAndACancelledPickFails() throws Exception {
        // With all four params 0 the photo keeps its size: the 120 x 90 photo comes back 120 wide.
        CGSdkUtilsWrapper.setCropParam(0, 0, 0, 0);
        CGSdkUtilsWrapper.launchCamera();
        // returnPicture answers the camera's intent and returns its action, showing launchCamera
        // asked for an image capture.
        assertEquals("android.media.action.IMAGE_CAPTURE", DeviceUser.returnPicture(DeviceUser.savePicture(120, 90)));
        Bitmap photo = BitmapFactory.decodeFile(message("clipPhotoPathSuccess").getString("path"));
        assertEquals(120, photo.getWidth());

        CGSdkUtilsWrapper.launchPick();
        // Returning no picture cancels the pick, reported as clipPhotoPathFailed with error 2209.
        DeviceUser.returnPicture(null);
        assertEquals(2209, new JSONObject(message("clipPhotoPathFailed").getString("error")).getInt("errorCode"));
    }

    @Test
    public void theGalleryReturnsACopyOfTheChosenPicture() throws Exception {
        String chosen = DeviceUser.savePicture(50, 50);
        CGSdkUtilsWrapper.openGallery();
        DeviceUser.returnPicture(chosen);

        JSONObject result = message("openGalleryCallback");
        assertFalse(result.has("error"));
        String copy = result.getString("path");
        // The result is a copy at a new path with the same bytes, not the chosen file itself.
        assertFalse(copy.equals(chosen));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(chosen).toPath()), Files.readAllBytes(new File(copy).toPath())));
    }

    @Test
    public void aPictureIsCompressedBelowTheMaxSize() throws Exception {
        String big = DeviceUser.savePicture(300, 300);
        // maxSize is a third of the file's length, so the picture must shrink; the reported size
        // must be at most that and equal the file at the result path.
        long maxSize = new File(big).length() / 3;
        CGSdkUtilsWrapper.compressedPicture(new JSONObject().put("path", big).put("maxSize", maxSize).toString());

        JSONObject result = message("compressedPictureResult");
        assertFalse(result.toString(), result.has("error"));
        assertTrue(result.getLong("size") <= maxSize);
        assertEquals(result.getLong("size"), new File(result.getString("path")).length());
    }

    @Test
    public void compressingAMissingFileReportsAnErrorAndNoPath() throws Exception {
        String missing = new File(activity.getCacheDir(), "no-such-picture.jpg").getAbsolutePath();
        CGSdkUtilsWrapper.compressedPicture(new JSONObject().put("path", missing).put("maxSize", 1024).toString());

        JSONObject result = message("compressedPictureResult");
        // A missing source gives error 2211 and neither path nor size.
        assertEquals(2211, new JSONObject(result.getString("error")).getInt("errorCode"));
        assertFalse(result.has("path"));
        assertFalse(result.has("size"));
    }

    @Test
    public void aPreviewShowsThePictureAndAMissingOneFails() throws Exception {
        CGSdkUtilsWrapper.showPicture(new JSONObject().put("path", DeviceUser.savePicture(40, 40)).toString());
        assertFalse(message("showPictureCallback").has("error"));
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        preview.dismiss();

        // Cleared so message() finds the second showPictureCallback rather than the first.
        unity.clear();
        CGSdkUtilsWrapper.showPicture(new JSONObject().put("path", "/nowhere/x.jpg").toString());
        assertEquals(2213, new JSONObject(message("showPictureCallback").getString("error")).getInt("errorCode"));
    }

    @Test
    public void theDeviceTierComesFromTheServerAndAnUnknownGameFails() throws Exception {
        // 8L << 30 = 8589934592 bytes with 8 cores rates high for the game example; 4L << 30 =
        // 4294967296 with the same cores rates medium.
        CGSdkUtilsWrapper.quaryDeviceLevel("{\"gameName\":\"example\",\"total_memory\":" + (8L << 30) + ",\"cpu_cores\":8}");
        assertEquals("high", new JSONObject(message("OnQueryDeviceLevelSuccess").getString("query_result")).getString("level"));

        unity.clear();
        CGSdkUtilsWrapper.quaryDeviceLevel("{\"gameName\":\"example\",\"total_memory\":" + (4L << 30) + ",\"cpu_cores\":8}");
        assertEquals("medium", new JSONObject(message("OnQueryDeviceLevelSuccess").getString("query_result")).getString("level"));

        // An unknown gameName fails, and the fail message has only one field, the callback name
        // message() matched it by.
        CGSdkUtilsWrapper.quaryDeviceLevel("{\"gameName\":\"unknown\",\"total_memory\":" + (8L << 30) + ",\"cpu_cores\":8}");
        assertEquals(1, message("OnQueryDeviceLevelFail").length());
    }

    @Test
    public void countryCodeClientIpRegionAndSessionIdComeFromTheServers() throws Exception {
        // The country code comes back later as a message; the client IP returns at once as the
        // loopback address.
        CGSdkUtilsWrapper.fetchCountryCode();
        assertEquals("US", message("onFetchCountryCodeResult").getString("countryCode"));
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), CGSdkUtilsWrapper.fetchClientIP());

        CGSdkUtilsWrapper.fetchRegionInfo();
        JSONObject region = message("OnFetchRegionInfo");
        assertFalse(region.toString(), region.has("error"));
        JSONObject info = new JSONObject(region.getString("infoDict"));
        // The region's country code is the default locale's country, and its IP the loopback
        // address.
        assertEquals(Locale.getDefault().getCountry(), info.getString("country_code"));
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), info.getString("ip"));
        // The last /api/location/ request received carries the game id 1001.
        List<StubServer.Request> asked = StubServer.get().received("/api/location/");
        StubServer.Request location = asked.get(asked.size() - 1);
        assertEquals("1001", location.param("game_id"));
        // The session id (from the CDN document) goes with each request.
        String seid = CGSdkUtilsWrapper.getCGSeid();
        // 32 lowercase hex characters.
        assertTrue(seid, seid.matches("[0-9a-f]{32}"));
        assertEquals(seid, location.header("cg-seid"));
    }

    @Test
    public void thermalStateIsReadAndItsChangesObserved() throws Exception {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // MODERATE is the platform's thermal status 2 and SEVERE 3; the observer reports the new
        // status in OnThermalStatusChanged.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        try {
            assertEquals(2, CGSdkUtilsWrapper.getCurrentThermalStatus());
            CGSdkUtilsWrapper.addThermalStateChangeObserver();
            shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
            assertEquals(3, message("OnThermalStatusChanged").getInt("thermalState"));
            assertEquals(2, CGSdkUtilsWrapper.requestThermalHeadroomStatus(0.7f));
        } finally {
            // Reset to NONE in finally so later tests see no thermal status.
            shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        }
    }
}
