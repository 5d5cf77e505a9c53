/*
 * Adds a calendar event in three stages on the caller's thread: addEventSilent validates the input
 * with check, then insert picks a target calendar through findCalendar and writes the event row
 * and, if requested, its reminder row. Each stage returns a ToolsErrorCode, where null means go
 * on, so the first failure skips the later stages. The outcome is always logged, then passed to
 * the callback if there is one. The singleton holds no mutable state.
 */
package com.caltanix.sdk.utils.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.ToolsErrorCode;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.TimeZone;

/**
 * Adds events to the device calendar through the calendar provider, without opening the calendar
 * app. Needs the calendar permissions granted beforehand.
 */
public class CGSystemCalendarUtils {
    private static final String TAG = "CGSystemCalendarUtils";
    private static final CGSystemCalendarUtils INSTANCE = new CGSystemCalendarUtils();

    private CGSystemCalendarUtils() {
    }

    /**
     * @return the single instance.
     */
    public static CGSystemCalendarUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the event, then inserts it (and its reminder) into the user's primary writable
     * calendar. Runs on the caller's thread and answers before returning.
     */
    public void addEventSilent(Context context, CGSSilentCalendarEventBean event, CGCalendarCallback callback) {
        ToolsErrorCode error = check(context, event);
        if (error == null) {
            error = insert(context.getContentResolver(), event);
        }
        // Logged at level d on success and e on failure, even when no callback is given.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(error == null ? CGLog.LogLevel.d : CGLog.LogLevel.e).methodName("addEventSilent")
                .logs("addEventSilent result:" + (error == null ? "success" : error.getMessage())).build());
        // A null callback is allowed; the result then only reaches the log.
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onError(CGSDKError.createError(error));
        }
    }

    private static ToolsErrorCode check(Context context, CGSSilentCalendarEventBean event) {
        // Order matters: a zero or negative time counts as missing, so startTime 0 with endTime
        // 5000 reports missing params rather than a bad time range.
        if (context == null || event == null || TextUtils.isEmpty(event.title) || event.startTime <= 0 || event.endTime <= 0) {
            return ToolsErrorCode.CALENDAR_MISSING_REQUIRED_PARAMS;
        }
        // Equal times are rejected too, e.g. start 1000 and end 1000.
        if (event.endTime <= event.startTime) {
            return ToolsErrorCode.CALENDAR_INVALID_TIME_RANGE;
        }
        // A reminder of 0 is allowed and means an alert at the start. Null skips this check and
        // adds no reminder.
        if (event.reminderMinutes != null && event.reminderMinutes < 0) {
            return ToolsErrorCode.CALENDAR_INVALID_REMINDER_TIME;
        }
        // Both permissions are needed because findCalendar reads the calendars table before
        // anything is written.
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return ToolsErrorCode.CALENDAR_NO_PERMISSION;
        }
        return null;
    }

    /**
     * @return null on success, otherwise the error to report.
     */
    private static ToolsErrorCode insert(ContentResolver resolver, CGSSilentCalendarEventBean event) {
        try {
            long calendarId = findCalendar(resolver);
            // findCalendar returns -1 when there is no writable visible calendar or the query
            // gives no cursor.
            if (calendarId < 0) {
                return ToolsErrorCode.CALENDAR_ADD_EVENT_FAILED;
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.DTSTART, event.startTime);
            values.put(CalendarContract.Events.DTEND, event.endTime);
            // The provider needs a time zone for timed events; the device's default zone is used.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // Set to 1 only when a reminder row follows. If that row fails, the event is deleted
            // below.
            values.put(CalendarContract.Events.HAS_ALARM, event.reminderMinutes != null ? 1 : 0);
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            if (eventUri == null) {
                return ToolsErrorCode.CALENDAR_ADD_EVENT_FAILED;
            }
            if (event.reminderMinutes != null) {
                ContentValues reminder = new ContentValues();
                // parseId reads the new event's id from the end of the returned Uri.
                reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
                reminder.put(CalendarContract.Reminders.MINUTES, event.reminderMinutes);
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                if (resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
                    // Removes the just-added event so a failed reminder does not leave an event
                    // behind with HAS_ALARM set.
                    resolver.delete(eventUri, null, null);
                    return ToolsErrorCode.CALENDAR_ADD_EVENT_FAILED;
                }
            }
            return null;
        } catch (RuntimeException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e).methodName("addEventSilent").logs("insert failed: " + e).build());
            return ToolsErrorCode.CALENDAR_ADD_EVENT_FAILED;
        }
    }

    /**
     * @return the id of a visible calendar the user may add events to, the primary one first;
     * -1 when there is none.
     */
    private static long findCalendar(ContentResolver resolver) {
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars.IS_PRIMARY + " DESC");
        if (cursor == null) {
            return -1;
        }
        try {
            // Only the first row is read, and an empty result gives -1. The finally block closes
            // the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
