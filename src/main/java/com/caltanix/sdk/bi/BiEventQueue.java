/*
 * Buffers BI analytics messages in memory and posts them over HTTP. addQueue routes Core and
 * Custom messages to their own deques and puts any other tagged message in a third deque that is
 * sent one message per request. When a Core or Custom deque reaches the threshold, add takes a
 * snapshot and flush packs its lines into newline-separated bodies of about 99 lines each;
 * sendBIData signs every URL with tag, timestamp and key and puts failed lines back at the front
 * of their deque. saveAll and restoreAll move those two deques to and from local storage, or to
 * the database in offline mode. Configuration is static, so all instances share it.
 */
package com.caltanix.sdk.bi;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * @name BI事件队列
 */
@SuppressWarnings("all")
public class BiEventQueue {

    private static final String LOG_TAG = "BiEventQueue";
    /**
     * Static, so the last constructor or setConfig call sets these for every instance and for the
     * static getters.
     */
    private static String appTag;
    private static String dataVersion;
    private static String appKey;
    private static String endpoint;

    private final Deque<String> kpiEventDeque;
    /**
     * Holds Custom events and, through the default branch of getDequeByTag, those of any other
     * EventTag.
     */
    private final Deque<String> customEventDeque;
    /** Whole "<BiSingleEventName>{json}" messages, each sent alone under its own tag and key. */
    private final LinkedBlockingDeque<String> singleEventDeque = new LinkedBlockingDeque<>();

    /**
     * Static as well: a Core or Custom deque is flushed by add once its size reaches this value.
     */
    private static int threshold;
    /**
     * Per-deque cap; adding a 513th event first drops the oldest one from the head.
     */
    private static final int QUEUE_LIMIT = 512;
    /**
     * A snapshot of at least this many events is split into several requests of about this many
     * lines each.
     */
    private static final int REQUEST_BATCH_SIZE = 99;

    public BiEventQueue(String appTag, String appKey, String dataVersion, String endpoint, int threshold) {

        BiEventQueue.appTag = appTag;
        BiEventQueue.appKey = appKey;
        BiEventQueue.dataVersion = dataVersion;
        BiEventQueue.endpoint = endpoint;
        BiEventQueue.threshold = threshold;

        kpiEventDeque = new LinkedBlockingDeque<>();
        customEventDeque = new LinkedBlockingDeque<>();

    }

    /**
     * The queue CGBi sends through. A full batch is flushed by itself; CGBi flushes the rest with
     * {@link #sendQueueFirst()}. The context is not kept.
     */
    public BiEventQueue(Context context, CGBiConfig config) {
        // With the threshold equal to REQUEST_BATCH_SIZE, the 99th event added to a deque triggers
        // a flush, which then takes the batching branch.
        this(config.getAppId(), config.getAppKey(), CGBi.getDataVersion(), config.getEndPoint(), REQUEST_BATCH_SIZE);
    }

    /**
     * Swaps the tag, key and endpoint (the endpoint changes when the domain checker finds another
     * domain); queued events are kept and go out with the new values.
     */
    public void setConfig(CGBiConfig config) {
        BiEventQueue.appTag = config.getAppId();
        BiEventQueue.appKey = config.getAppKey();
        BiEventQueue.endpoint = config.getEndPoint();
    }

    /**
     * Queues a CGBi message: an EventTag or BiSingleEventName name directly followed by the event
     * JSON, e.g. "Custom{...}" or "sdk_collection{...}". Other messages are dropped.
     */
    public void addQueue(String message) {
        // A null message maps to -1. Requiring start > 0 rejects both a message with no brace and
        // one that begins with "{" and so has no tag.
        int start = message == null ? -1 : message.indexOf('{');
        if (start <= 0) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "BI message without a tag dropped: " + message);
            return;
        }
        // The prefix must equal an EventTag name exactly; any other prefix goes to the
        // single-event deque, and unknown names are dropped later in sendSingleEvent.
        String prefix = message.substring(0, start);
        for (EventTag tag : EventTag.values()) {
            if (tag.name().equals(prefix)) {
                add(tag, message.substring(start), 1);
                return;
            }
        }
        // The lock makes the size check and the add atomic with respect to the error listener's
        // addFirst on the same deque.
        synchronized (singleEventDeque) {
            while (singleEventDeque.size() >= QUEUE_LIMIT) {
                singleEventDeque.remove();
            }
            singleEventDeque.add(message);
        }
    }

    /**
     * Sends everything queued: the Core and Custom batches and the single events. Offline, the
     * events stay queued.
     */
    public void sendQueueFirst() {
        // Offline, nothing is taken out of any deque.
        if (!SystemUtil.isNetworkConnected()) {
            return;
        }
        forceFlush();
        List<String> singles = new ArrayList<>();
        // drainTo empties the deque in one step; a message that fails re-enters through the error
        // listener and is not retried in this loop.
        singleEventDeque.drainTo(singles);
        for (String message : singles) {
            sendSingleEvent(message);
        }
    }

    /**
     * Posts one single event under its BiSingleEventName tag and key; on failure it goes back to
     * the front of the single-event queue.
     */
    private void sendSingleEvent(final String message) {
        // Messages reach this deque only through addQueue, so start is always greater than zero
        // here.
        int start = message.indexOf('{');
        final BiSingleEventName name;
        try {
            // valueOf throws IllegalArgumentException for a name that is not a BiSingleEventName;
            // such a message is logged and lost.
            name = BiSingleEventName.valueOf(message.substring(0, start));
        } catch (IllegalArgumentException e) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "unknown BI event tag, dropped: " + message);
            return;
        }
        final String body = message.substring(start);
        final long timestamp = System.currentTimeMillis();
        // num is 1 because the body is one event, and the signature uses the event name's own tag
        // and key rather than appTag and appKey.
        final String url = endpoint + "?tag=" + name.getTag() + "&timestamp=" + timestamp + "&num=1&signature="
                + DeviceUtils.makeSignature(name.getTag(), "" + timestamp, name.getKey());
        DateReqestNetworkUtils.add(new CGStringRequest(url, body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendSingleEvent")
                        .logs(String.format(Locale.getDefault(), "BI %s sent %s, request:%s", name.name(), response, url))
                        .build());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendSingleEvent")
                        .logs("BI " + name.name() + " send fail: " + error.getLocalizedMessage())
                        .build());
                synchronized (singleEventDeque) {
                    // A failed message is put back only while there is room; with 512 messages
                    // already queued it is lost.
                    if (singleEventDeque.size() < QUEUE_LIMIT) {
                        singleEventDeque.addFirst(message);
                    }
                }
            }
        }));
    }

    /**
     * Copies a queue and clears it under its lock, so an event is either in the copy or stays
     * queued.
     */
    private Deque<String> takeAll(Deque<String> queue) {
        synchronized (queue) {
            // The copy lets flush iterate without holding the lock while new events keep arriving
            // in the live deque.
            Deque<String> copy = new LinkedBlockingDeque<>(queue);
            queue.clear();
            return copy;
        }
    }

    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Custom);
    }

    private void restore(EventTag tag) {
        // The stored value is the newline-joined text written by save; each line is re-added as
        // one event, and add may flush while lines are being restored.
        String persistedEvents = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), tag.name(), null);
        if (persistedEvents != null) {
            String[] events = persistedEvents.split("\\n");
            for (String event : events) {
                add(tag, event, 1);
            }
        }
        // The stored copy is wiped after its lines are back in memory, so the same events are not
        // restored twice.
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), tag.name());

    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Custom);
    }

    private void save(EventTag tag) {
        Deque<String> queue = getDequeByTag(tag);
        synchronized (queue) {
            // An empty deque leaves storage untouched.
            if (queue.size() != 0) {

                String content = TextUtils.join("\n", queue);

                // In offline mode the whole joined deque becomes one BiBean tagged with the tag
                // suffix, plus the user id when one is known.
                if (ContextConstantUtils.isOffLineMode()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("[CaltaNix warn] end save to DB Trace event tag:" + tag.getTagSuffix() + "  size:" + queue.size())
                            .build());

                    BiBean bean = new BiBean();
                    bean.setBiJson(content);
                    bean.setTimeStamp(SystemUtil.getAppLiveTime());
                    bean.setTag(tag.getTagSuffix());
                    if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
                        bean.setFpid(ContextConstantUtils.getUserId());
                    }
                    CGDBInstance.getInstance().addBiBean(bean);

                } else {
                    if (!TextUtils.isEmpty(content))
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), tag.name(), content.substring(1));
                }
                // The deque is cleared on both paths, so these events now live only in storage.
                queue.clear();
            }
        }
    }

    public void add(BiBaseEvent event) {
        add(event.getEventTag(), event.toString(), 1);
    }

    public void add(EventTag tag, String event, int length) {
        Deque<String> queue = getDequeByTag(tag);
        synchronized (queue) {
            // Old events are dropped from the head until there is room, so the newest event is
            // always kept.
            while (queue.size() >= QUEUE_LIMIT) {
                queue.remove();
            }

            queue.add(event);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(tag.name() + " queue size: " + queue.size())
                    .build());
        }

        // The copy and clear() happen together under the queue lock. The flush works on a
        // snapshot, so the live queue can take new events while the request is built.
        if (queue.size() >= threshold) {
            // takeAll locks again; an event added between the size check and takeAll simply ends
            // up in the snapshot.
            flush(tag, takeAll(queue));
        }
    }

    /**
     * Called from sendBIData when a request failed or the device is offline,
     * to put events back at the front of the queue.
     * If the queue is full the event is dropped and false is returned.
     */
    private boolean putBack(EventTag tag, String event) {
        // Returns false once the deque holds 512 events; callers then stop putting back the rest
        // of that request.
        Deque<String> queue = getDequeByTag(tag);
        synchronized (queue) {
            if (queue.size() < QUEUE_LIMIT) {
                // Callers put lines back in their original order, so lines a, b, c end up at the
                // front as c, b, a.
                queue.addFirst(event);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends what the Core and Custom deques hold; failed lines come back through putBack.
     */
    public void forceFlush() {
        // Empty deques are skipped, so no request is built for them.
        if (kpiEventDeque != null && kpiEventDeque.size() > 0) {
            flush(EventTag.Core, takeAll(kpiEventDeque));
        }

        if (customEventDeque != null && customEventDeque.size() > 0) {
            flush(EventTag.Custom, takeAll(customEventDeque));
        }

    }

    private void flush(final EventTag tag, Deque<String> queue) {

        StringBuilder traceContent = new StringBuilder();

        // A null or empty snapshot sends nothing.
        if (queue != null && queue.size() > 0) {

            // For example, 250 one-line events go out as requests of 99, 99 and 52 lines.
            if (queue.size() >= REQUEST_BATCH_SIZE) {
                Iterator iterator = queue.iterator();

                String event;
                int forEachCount = 0;

                while (iterator.hasNext()) {

                    event = (String) iterator.next();
                    // At most one leading newline is stripped from each event.
                    if (event.startsWith("\n")) {
                        event = event.replaceFirst("\n", "");
                    }
                    // An event that does not start with "{" gets one prepended.
                    if (!event.startsWith("{")) {
                        traceContent.append("{");
                    }
                    // Lines are counted rather than events, so an event spanning several lines
                    // counts once per line and can push a batch past 99.
                    forEachCount += TextUtils.split(event, "\n").length;
                    traceContent = traceContent.append(event).append("\n");
                    if (forEachCount >= REQUEST_BATCH_SIZE) {
                        // Collapsing doubled newlines keeps empty lines out of the body; the
                        // trailing newline of a full batch is kept.
                        sendBIData(forEachCount, traceContent.toString().replaceAll("\n\n", "\n"), tag);
                        forEachCount = 0;
                        traceContent = new StringBuilder();
                    }
                }

                // Lines left over after the last full batch go out in one request, with the
                // trailing newline trimmed.
                if (forEachCount != 0 && !TextUtils.isEmpty(traceContent.toString())) {
                    String content = traceContent.toString().replaceAll("\n\n", "\n");
                    sendBIData(forEachCount, content.endsWith("\n") ? content.substring(0, content.length() - 1) : content, tag);
                }

            } else {
                // Below 99 events, the whole snapshot goes out in a single request.
                Iterator iterator = queue.iterator();
                String event = null;
                while (iterator.hasNext()) {
                    event = (String) iterator.next();
                    if (event.startsWith("\n")) {
                        event = event.replaceFirst("\n", "");
                    }
                    if (!event.startsWith("{")) {
                        traceContent.append("{");
                    }

                    // An event that already ends in a newline gets no second one, so each event
                    // ends on exactly one newline.
                    if (event.endsWith("\n")) {
                        traceContent.append(event);
                    } else {
                        traceContent.append(event);
                        traceContent.append("\n");
                    }
                }

                String content = traceContent.toString().replaceAll("\n\n", "\n");
                if (content.endsWith("\n")) {
                    content = content.substring(0, content.length() - 1);
                }
                // num is the line count of the final body, e.g. "{a}\n{b}" gives 2.
                sendBIData(content.split("\n").length, content, tag);
            }
        }
    }

    private void sendBIData(int num, final String message, final EventTag tag) {

        // An empty body is neither sent nor put back.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // The server tag is appTag plus the tag's suffix, and the signature is built from that
        // tag, the timestamp as a string, and appKey.
        final String tagConcat = appTag + tag.getTagSuffix();
        final long timestamp = System.currentTimeMillis();

        final String signature = DeviceUtils.makeSignature(tagConcat, "" + timestamp, appKey);
        final String url = endpoint + "?tag=" + tagConcat + "&timestamp=" + timestamp + "&num=" + num + "&signature=" + signature;

        CGStringRequest postRequest = new CGStringRequest(url, message,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {

                        String logs = String.format(Locale.getDefault(), "BI events flushed %s, request:%s, message:%s", TextUtils.isEmpty(response) ? "fail" : response, url, message);

                        if (tag.equals(EventTag.Core)) {
                            // Only Core results go to VerificationUtils, with 1 for a response and
                            // 0 for an error.
                            VerificationUtils.BiSendToPc("result", logs, 1);
                        }

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .logType(CGBi.isTraceBiToRum ? CGLog.LogType.rum : null)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("sendBIData")
                                .eTag("bi-data-send-success")
                                .currentState("success")
                                .logs(logs)
                                .build());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                final String errorMsg = error.getLocalizedMessage();

                if (tag.equals(EventTag.Core)) {
                    VerificationUtils.BiSendToPc("result", "BI events flushed fail, onErrorResponse: " + errorMsg, 0);
                }

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logType(CGBi.isTraceBiToRum ? CGLog.LogType.rum : null)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendBIData")
                        .eTag("bi-data-send-fail")
                        .logs("BI events flushed fail, onErrorResponse: " + errorMsg)
                        .build());

                try {
                    // The body is split back into its lines, and each line is put back separately.
                    List backData = Arrays.asList(message.split("\n"));

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format(Locale.getDefault(), "onErrorResponse backData size:%d \n url:%s \nmessage:%s \n", backData.size(), url, message))
                            .build());

                    for (final String event : (Iterable<String>) backData) {

                        // 将最后一部份数据打入本地
                        Deque<String> queue = getDequeByTag(tag);
                        // Checked once per line: in offline mode, when the live deque already
                        // holds 99 or more events and the error has a message, the whole deque is
                        // written to the database as one BiBean and cleared before this line is
                        // put back.
                        if (ContextConstantUtils.isOffLineMode() && queue.size() >= REQUEST_BATCH_SIZE) {
                            if (!TextUtils.isEmpty(errorMsg)) {

                                String content = TextUtils.join("\n", queue).replaceAll("\n\n", "\n");
                                BiBean bean = new BiBean();
                                bean.setBiJson(content);
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("deque size:" + queue.size())
                                        .build());

                                bean.setTimeStamp(SystemUtil.getAppLiveTime());
                                bean.setTag(tag.getTagSuffix());
                                if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
                                    bean.setFpid(ContextConstantUtils.getUserId());
                                }
                                CGDBInstance.getInstance().addBiBean(bean);
                                queue.clear();
                            }
                        }

                        // Putting back stops at the first line that finds the deque full, so the
                        // remaining lines are lost.
                        if (!putBack(tag, event)) {
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Any exception while putting lines back is only logged; lines not yet put
                    // back are lost.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(e.getLocalizedMessage())
                            .build());
                }
            }
        });

        // Offline, no request is made and the lines go straight back to the front of their deque.
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(postRequest);
        } else {

            List backData = Arrays.asList(message.split("\n"));
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("bi not send ，save back: " + message)
                    .build());

            for (final String event : (Iterable<String>) backData) {
                if (!putBack(tag, event)) {
                    break;
                }
            }
        }
    }

    /**
     * These getters return the static values from the most recent constructor or setConfig call.
     */
    public static String getEndpoint() {
        return endpoint;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * Returns the same value as getEndpoint.
     */
    public static String getBiServerUrl() {
        return getEndpoint();
    }

    private Deque<String> getDequeByTag(EventTag tag) {

        switch (tag) {
            case Core:
                return this.kpiEventDeque;
            case Custom:
                return this.customEventDeque;
            // Any tag other than Core or Custom shares the Custom deque.
            default:
                return this.customEventDeque;
        }
    }

}
