package com.caltanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.caltanix.sdk.ContextConstantUtils;
import com.facebook.login.LoginManager;
import com.google.android.gms.games.PlayGames;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * What the device's user and its system apps answer when the game asks them, for the console and the tests: the
 * permission dialog, the gallery and the camera (their results reach the game's launch Activity through
 * {@code onActivityResult}, as the system delivers them), the user's own pictures, the account picked in a sign-in,
 * and the calendar that the device's calendar provider keeps.
 */
public final class DeviceUser {

    private DeviceUser() {
    }

    /**
     * The user answers the permission dialog the game has open: the system records the answer (after a denial it
     * suggests showing a rationale) and hands the result to the game's Activity.
     *
     * @param grant whether the user allows
     * @return the permissions answered
     * @throws IllegalStateException when no permission dialog is open (none asked, or already answered)
     */
    public static String answerPermissions(boolean grant) {
        Activity activity = GameHost.start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The last request stays recorded after it is answered, so the Activity's own flag tells
        // whether it is still open.
        if (request == null || !(boolean) ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest")) {
            throw new IllegalStateException("no permission dialog is open");
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every permission of the request gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // This is recorded on the Application, so later permission checks by the game see the
            // answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        for (String permission : request.requestedPermissions) {
            // Rationale is true after a denial and false after a grant.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        }
        // As the system answers: the permission dialog's result, which also closes the Activity's open request.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // This hidden method routes the answer through the Activity to onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        // Lets the game's reaction to the answer run before returning.
        GameHost.settle();
        return Arrays.toString(request.requestedPermissions);
    }

    /**
     * The account the user picks in a sign-in service's login (Facebook), or is signed in to on the device (Play
     * Games); the sign-in services' stand-ins sign that account in.
     *
     * @param service     "facebook" or "playgames"
     * @param accountName the account, or null for none (a login is then cancelled, Play Games is signed out)
     * @return the service
     */
    public static String pickAccount(String service, String accountName) {
        // Service names are matched exactly and are case-sensitive.
        if ("facebook".equals(service)) {
            LoginManager.setUserChoice(accountName);
        } else if ("playgames".equals(service)) {
            PlayGames.setUserChoice(accountName);
        } else {
            throw new IllegalArgumentException("no sign-in service " + service);
        }
        return service;
    }

    /**
     * Writes a picture the user has on the device: a JPEG of noise (so that it compresses poorly).
     *
     * @param width  width in px
     * @param height height in px
     * @return its path
     * @throws IOException when it can't be written
     */
    public static String savePicture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeded from the size, so one size always gives the same pixels: 640x480 seeds 640*31+480
        // = 20320. The long keeps large sizes from overflowing.
        Random random = new Random(width * 31L + height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Alpha is forced opaque and the 24 colour bits are random.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The nanoTime part keeps two pictures of one size from overwriting each other.
        File file = new File(dir, "IMG_" + width + "x" + height + "_" + System.nanoTime() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the noise file large.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * The gallery or camera app the game started for a result answers: the gallery returns the chosen picture's
     * URI; the camera writes the photo into the URI the game gave it and returns no data. A null path cancels.
     *
     * @param path the picture the user chooses or takes, or null
     * @return the action of the app that answered
     */
    public static String returnPicture(String path) {
        GameActivity activity = GameHost.start();
        // Takes the next app the game started for a result, so each start gets one answer.
        ShadowActivity.IntentForResult started = ReflectionHelpers.callInstanceMethod(system(activity), "getNextStartedActivityForResult");
        if (started == null) {
            throw new IllegalStateException("no app was started for a result");
        }
        Intent request = started.intent;
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        if (path != null) {
            result = Activity.RESULT_OK;
            // The camera's answer: the photo's bytes are served at the game's output URI, and data
            // stays null.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
                Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
                // The file is opened only when the game reads the URI. A missing file then
                // surfaces as IllegalStateException.
                shadowOf(ContextConstantUtils.getActiveContext().getContentResolver()).registerInputStreamSupplier(output, () -> {
                    try {
                        return new FileInputStream(path);
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
            } else {
                data = new Intent().setData(Uri.fromFile(new File(path)));
            }
        }
        // Called directly, as the system would, so super and the SDK's forward both run.
        activity.onActivityResult(started.requestCode, result, data);
        GameHost.settle();
        return request.getAction();
    }

    /**
     * @return the screen the game opened last (settings, store, ...) and no one has looked at yet, or null
     */
    public static Intent lastOpenedScreen() {
        // Takes that screen, so a second call returns the one after it, or null.
        return ReflectionHelpers.callInstanceMethod(system(GameHost.start()), "getNextStartedActivity");
    }

    /**
     * The system that starts the game's activities: the instrumentation the game's Activity was started with (it
     * lives on across the tests of a sandbox, while each test gets a fresh one of its own).
     */
    private static ShadowInstrumentation system(Activity activity) {
        // Activity's private field, read by reflection.
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        return Shadow.extract(instrumentation);
    }

    /**
     * Installs the device's calendar provider with one empty calendar (the system keeps it until the sandbox's
     * next test).
     *
     * @return the provider
     */
    public static Calendar calendar() {
        // Registered under the calendar authority, so the game's calendar URIs reach it.
        return Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
    }

    /**
     * The device's calendar provider: one local calendar the user owns; events and reminders are kept in memory
     * and can be read back by query.
     */
    public static final class Calendar extends ContentProvider {

        /**
         * Rows are keyed by the URI's first path segment ("calendars", "events", ...). An id at
         * the end of the URI doesn't change the table.
         */
        private final Map<String, List<ContentValues>> tables = new LinkedHashMap<>();
        /**
         * One counter serves all tables, so ids are unique across the provider. The calendar gets
         * 1.
         */
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            ContentValues local = new ContentValues();
            local.put(CalendarContract.Calendars._ID, nextId++);
            local.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
            local.put(CalendarContract.Calendars.VISIBLE, 1);
            local.put(CalendarContract.Calendars.IS_PRIMARY, 1);
            local.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            rows(CalendarContract.Calendars.CONTENT_URI).add(local);
            return true;
        }

        private synchronized List<ContentValues> rows(Uri uri) {
            return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection, its args and sort order are ignored: every row comes back in insert
            // order.
            List<ContentValues> rows = rows(uri);
            String[] columns = projection;
            if (columns == null) {
                // With no projection, the columns are the first row's keys, or just _id for an
                // empty table. A row lacking a column gives null there.
                columns = rows.isEmpty() ? new String[]{"_id"} : rows.get(0).keySet().toArray(new String[0]);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = rows(uri);
            long id = nextId++;
            // The row is a copy, so later changes to the caller's values don't reach it. _id
            // replaces any id the caller gave.
            ContentValues row = new ContentValues(values);
            row.put("_id", id);
            rows.add(row);
            // For example, an insert into events that gets id 5 returns events/5.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
            long id = ContentUris.parseId(uri);
            // Deletes only by the id in the URI. Every row has _id, so the unboxing never meets
            // null.
            return rows(uri).removeIf(row -> row.getAsLong("_id") == id) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
