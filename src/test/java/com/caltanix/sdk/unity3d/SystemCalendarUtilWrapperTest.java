/*
 * Calls the wrapper's silent event add as the Unity side does, with calendar read and write
 * granted. Each test then checks the single message sent back and what the calendar provider
 * holds. The delegate parses every message as JSON and turns anything unparsable into an assertion
 * failure. A valid event adds an event and its reminder, truncated JSON fails, and a withdrawn
 * write permission adds nothing.
 */
package com.caltanix.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.caltanix.example.DeviceUser;
import com.caltanix.example.GameHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SystemCalendarUtilWrapper.addEventSilent from the game's C# side, into the device's calendar, with its messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemCalendarUtilWrapperTest {

    /**
     * Filled by the delegate with one parsed object per message.
     */
    private final List<JSONObject> unity = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        SystemCalendarUtilWrapper.setDelegate(json -> {
            try {
                unity.add(new JSONObject(json));
            } catch (JSONException e) {
                throw new AssertionError("not JSON: " + json, e);
            }
        });
        DeviceUser.calendar();
        // Both calendar permissions are granted for every test. The permission test withdraws
        // write access afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    private JSONObject onlyMessage() {
        // Waits up to 5 seconds for the first message, then requires exactly one. A second message
        // arriving later than this check would go unseen.
        GameHost.waitFor(() -> !unity.isEmpty(), 5000);
        assertEquals(unity.toString(), 1, unity.size());
        return unity.get(0);
    }

    @Test
    public void anEventAndItsReminderAreAddedToTheDeviceCalendar() throws Exception {
        // The start time is in epoch milliseconds. The end time, start + 3600000, is one hour
        // later.
        long start = 1900000000000L;
        SystemCalendarUtilWrapper.addEventSilent(new JSONObject().put("title", "Guild raid").put("description", "Bring potions")
                .put("startTime", start).put("endTime", start + 3600000).put("reminderMinutes", 15).toString());

        assertEquals("OnAddEventSilentSucceeded", onlyMessage().getString("callback_function_name"));
        // Column indexes 0 to 2 follow the projection order _ID, TITLE, DTSTART.
        try (Cursor events = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART}, null, null, null)) {
            assertNotNull(events);
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals("Guild raid", events.getString(1));
            assertEquals(start, events.getLong(2));
            try (Cursor reminders = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                    new String[]{CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES}, null, null, null)) {
                reminders.moveToFirst();
                // The reminder's EVENT_ID matches the event's _ID, and its minutes match the
                // reminderMinutes of 15.
                assertEquals(events.getLong(0), reminders.getLong(0));
                assertEquals(15, reminders.getInt(1));
            }
        }
    }

    @Test
    public void anEventInBadJsonFailsAsMissingItsParams() throws Exception {
        // The JSON is cut off after "startTime".
        SystemCalendarUtilWrapper.addEventSilent("{\"title\": \"Guild raid\", \"startTime\": ");

        JSONObject message = onlyMessage();
        assertEquals("OnAddEventSilentFailed", message.getString("callback_function_name"));
        // Errors here carry "uniCode" in the error JSON, unlike the errorCode read in the web shop
        // tests.
        assertEquals(201230010, new JSONObject(message.getString("error")).getInt("uniCode"));
    }

    @Test
    public void withoutTheCalendarPermissionNothingIsAdded() throws Exception {
        // Only WRITE_CALENDAR is withdrawn. READ_CALENDAR stays granted from setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        long start = 1900000000000L;
        SystemCalendarUtilWrapper.addEventSilent(new JSONObject().put("title", "Guild raid")
                .put("startTime", start).put("endTime", start + 60000).toString());

        assertEquals(201230013, new JSONObject(onlyMessage().getString("error")).getInt("uniCode"));
        try (Cursor events = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, null, null, null)) {
            // The failed add leaves the calendar empty.
            assertEquals(0, events.getCount());
        }
    }
}
