package com.caltanix.sdk.bi.data;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts every BI message shares: the envelope (attributes) and the common device properties,
 * plus the checks on what a game may send as a self-attribution event. {@link #getBiProperties()}
 * is also read by reflection for the passport's {@code bi_data} parameter.
 */
public class CGBiDataMsg implements Proguard {

    /** The data version sent when the BI config names none. */
    private static final String DEFAULT_DATA_VERSION = "2.0";

    /** A BI name: a letter, then letters, digits or underscores, 64 characters at most. */
    private static final Pattern BI_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,63}");

    private CGBiDataMsg() {
    }

    /**
     * @param eventName the event name
     * @param ts        the event time in milliseconds
     * @return the envelope: data_version, app_id, ts, event, and session_id / user_id when known
     */
    public static JsonObject getBiAttributes(String eventName, long ts) {
        JsonObject attributes = new JsonObject();
        String dataVersion = CGBi.getDataVersion();
        // An empty or missing config version falls back to "2.0".
        attributes.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? DEFAULT_DATA_VERSION : dataVersion);
        attributes.addProperty("app_id", CGBi.getAppTag());
        attributes.addProperty("ts", ts);
        attributes.addProperty("event", eventName);
        // Outside a session or before login, session_id and user_id are left out rather than sent
        // empty.
        String sessionId = CGSDKBiSession.getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            attributes.addProperty("session_id", sessionId);
        }
        String userId = ContextConstantUtils.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            attributes.addProperty("user_id", userId);
        }
        return attributes;
    }

    /**
     * The envelope of {@link #getBiAttributes} as an org.json object, for the single-event reports.
     *
     * @param eventName the event name
     * @param ts        the event time in milliseconds
     * @return a new object; the caller adds "properties"
     * @throws JSONException never in practice (the text is made by Gson)
     */
    public static JSONObject getBiAttributionData(String eventName, long ts) throws JSONException {
        // Converts by serialising the Gson object and parsing the text into a new org.json object
        // on each call.
        return new JSONObject(getBiAttributes(eventName, ts).toString());
    }

    /**
     * @return the common properties of every BI event: device, OS, app and SDK versions, language,
     * advertising and distinct ids
     */
    public static JsonObject getBiProperties() {
        Context context = ContextConstantUtils.getActiveContext();
        CGSPrivacyDataManager privacy = CGSPrivacyDataManager.getInstance();
        JsonObject properties = new JsonObject();
        properties.addProperty("android_id", privacy.getAndroidID());
        properties.addProperty("device", privacy.getDeviceName());
        properties.addProperty("os", DeviceUtils.getOsName());
        properties.addProperty("os_version", privacy.getOsVersion());
        properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
        properties.addProperty("data_from", "android_phone");
        properties.addProperty("lang", DeviceUtils.getLanguage(Locale.getDefault()));
        // Without an active context, app_version and sdk_distinct_id are left out.
        if (context != null) {
            properties.addProperty("app_version", DeviceUtils.getGameVersionName(context) + "." + DeviceUtils.getGameVersionCode(context));
            properties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(context));
        }
        properties.addProperty("gaid", StringUtils.convertNullToEmpty(privacy.getGoogleAdId()));
        return properties;
    }

    /**
     * @param eventName a name the game traced on the self-attribution channel
     * @return whether it is a well-formed BI event name
     */
    public static boolean isAvailableSelfAttributionEventName(String eventName) {
        // matches() needs the whole name to fit: "level_up2" passes, while "2fast", "lvl-up" and a
        // 65-character name fail. The null check comes first because the matcher cannot take null.
        return eventName != null && BI_NAME.matcher(eventName).matches();
    }

    /**
     * Keeps the params a self-attribution event may carry: well-formed keys with a string, number
     * or boolean value. Nested objects, arrays and nulls are left out.
     *
     * @param params the game's params
     * @return a new object with the accepted params (empty for null)
     */
    public static JSONObject getAvailableParams(JSONObject params) {
        JSONObject available = new JSONObject();
        if (params == null) {
            return available;
        }
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt gives JSONObject.NULL for a JSON null, which fails all three instanceof checks,
            // as do JSONObject and JSONArray values.
            Object value = params.opt(key);
            // Example: {"score":10,"lvl name":"a","items":[1]} keeps only {"score":10}.
            if (BI_NAME.matcher(key).matches()
                    && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
                try {
                    available.put(key, value);
                } catch (JSONException ignored) {
                    // a non-finite number: left out
                }
            }
        }
        return available;
    }
}
