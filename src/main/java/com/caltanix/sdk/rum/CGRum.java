package com.caltanix.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * RUM (real-user monitoring): posts monitoring events (SDK logs marked for RUM, service
 * monitoring, actions such as payment steps) to the RUM log agent, one event a request, signed
 * like BI ({@code ?tag=<app_id>&timestamp&num=1&signature}). Set up early by CGSdk.preInitRum with
 * {@code app_id}, {@code app_key}, {@code log_agent_url} and optional {@code app_version}; events
 * traced before that are held (at most {@value #PENDING_LIMIT}) and sent once it is set up.
 * Failed posts are not retried. Its own logs go to the terminal only, never back to RUM.
 */
public class CGRum extends BaseModule {

    private static final String LOG_TAG = "CGRum";
    private static final int PENDING_LIMIT = 100;
    private static final String DEFAULT_APP_VERSION = "1.0";

    private static final CGRum instance = new CGRum();

    private String appId;
    private String appKey;
    private String appVersion = DEFAULT_APP_VERSION;
    private String endpoint;
    private final List<RumBaseEvent> pending = new ArrayList<>();

    private CGRum() {
    }

    /**
     * @return the RUM module
     */
    public static CGRum getInstance() {
        return instance;
    }

    /**
     * @param config {@code app_id}, {@code app_key}, {@code log_agent_url} (required) and
     *               {@code app_version} (the RUM data version, default "1.0")
     * @throws Exception when a required key is missing; RUM then stays off
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        // getString throws on a missing key before any field is set, so a failed set-up leaves RUM
        // off and keeps the held events.
        String id = config.getString("app_id");
        String key = config.getString("app_key");
        String url = config.getString("log_agent_url");
        List<RumBaseEvent> held;
        // This shares the lock with traceEvent. An event traced during set-up is either held and
        // flushed here, or sent after moduleInitialized is set, so none is lost in between.
        synchronized (this) {
            appId = id;
            appKey = key;
            endpoint = url;
            appVersion = config.optString("app_version", DEFAULT_APP_VERSION);
            moduleInitialized = true;
            // Held events are copied and cleared under the lock but sent outside it, so traceEvent
            // is not blocked while they go out.
            held = new ArrayList<>(pending);
            pending.clear();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM set up, app_id:" + id + ", held events:" + held.size());
        for (RumBaseEvent event : held) {
            // made before set-up, so without the app id and data version
            event.getAttributes().addProperty("app_id", id);
            event.getAttributes().addProperty("data_version", appVersion);
            send(event.toString());
        }
    }

    /**
     * @return the RUM app id, null before set-up
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return the RUM data version
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Sends an event.
     *
     * @param event the event, its attributes and properties filled
     * @param type  the kind of RUM event (logged with it)
     */
    public void traceEvent(RumBaseEvent event, CGRumImpl.RumType type) {
        if (event == null) {
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM trace " + type + ": " + event.eventName);
        synchronized (this) {
            if (!moduleInitialized) {
                // At the limit the oldest event is dropped: the 101st event traced before set-up
                // pushes out the first.
                if (pending.size() >= PENDING_LIMIT) {
                    pending.remove(0);
                }
                pending.add(event);
                return;
            }
        }
        // The event is sent outside the lock, so events traced after set-up may go out before all
        // held events are queued.
        send(event.toString());
    }

    /**
     * Sends an action of one part of the SDK, e.g. a payment step.
     *
     * @param paramsJson the action's fields as a JSON object text; they become the event's properties
     * @param channel    where the action comes from; it names the event
     */
    public void sendEventAction(String paramsJson, RumChannel channel) {
        RumBaseEvent event = new RumBaseEvent(channel.getEventName());
        addAll(event.getProperties(), paramsJson);
        event.trace();
    }

    /**
     * Sends an SDK log marked for RUM (a log bean, or a service-monitoring bean from the network
     * layer): its fields become the properties of an event named after its event name, else its
     * type.
     *
     * @param log the log; skipped when it says it is not to be sent
     */
    public void traceLog(CGBaseLogBean log) {
        if (log == null || !log.isSend()) {
            return;
        }
        String name = log.getEventName();
        if (TextUtils.isEmpty(name)) {
            // The name falls back in order: event name, then type, then "sdk_log".
            name = TextUtils.isEmpty(log.getType()) ? "sdk_log" : log.getType();
        }
        RumBaseEvent event = new RumBaseEvent(name);
        addAll(event.getProperties(), log.getParamsJson());
        event.trace();
    }

    private static void addAll(JsonObject into, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // Only an object's fields are spread into the properties. For example, "[1,2]" becomes
            // params:[1,2], and text Gson cannot parse is kept as a string under params.
            if (element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    into.add(entry.getKey(), entry.getValue());
                }
            } else {
                into.add("params", element);
            }
        } catch (RuntimeException e) {
            into.addProperty("params", json);
        }
    }

    private void send(final String json) {
        // While offline or without an endpoint, events are dropped, not held.
        if (!SystemUtil.isNetworkConnected() || TextUtils.isEmpty(endpoint)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM event not sent (offline or no endpoint)");
            return;
        }
        long timestamp = System.currentTimeMillis();
        // The same millisecond timestamp goes into both the URL and the signature, so both must
        // come from this one value.
        String url = endpoint + "?tag=" + appId + "&timestamp=" + timestamp + "&num=1&signature="
                + EncryptionUtils.makeSignature(appId, String.valueOf(timestamp), appKey);
        DateReqestNetworkUtils.add(new CGStringRequest(url, json, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM event sent: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM event send fail: " + error);
            }
        }));
    }
}
