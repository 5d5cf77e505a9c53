package com.caltanix.sdk.utils.calendar;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A calendar event the game adds without showing the calendar app. Built from the game's JSON,
 * e.g. {@code {"title":"Raid","description":"...","startTime":1735689600000,
 * "endTime":1735693200000,"reminderMinutes":10}}; times are epoch milliseconds.
 */
public class CGSSilentCalendarEventBean {
    /** Event title (required). */
    public String title;
    /** Event description. */
    public String description;
    /** Start, epoch ms (required). */
    public long startTime;
    /** End, epoch ms (required, after the start). */
    public long endTime;
    /** Minutes before the start to remind; null adds no reminder. */
    public Integer reminderMinutes;

    /**
     * @param json the game's JSON.
     * @return the event, or null when the text is empty or not a JSON object of this shape.
     */
    public static CGSSilentCalendarEventBean fromJson(String json) {
        try {
            // Gson gives null for null or empty text and throws JsonParseException subclasses for
            // malformed text. Missing fields keep their defaults: times of 0, which check rejects,
            // and a null reminderMinutes, which means no reminder.
            return new Gson().fromJson(json, CGSSilentCalendarEventBean.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
