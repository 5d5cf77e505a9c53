package com.caltanix.sdk.network.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.caltanix.sdk.network.crypto.RSAKeyManager;
import com.caltanix.sdk.network.crypto.ServerPublicKeyFetcher;
import com.caltanix.sdk.network.engine.EngineResponse;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.engine.TransportHttpRequest;
import com.caltanix.sdk.network.gateway.GatewayDecoder;
import com.caltanix.sdk.network.gateway.GatewayEncoder;
import com.caltanix.sdk.network.gateway.GatewayEnvelopeDecodeContext;
import com.caltanix.sdk.network.gateway.GatewayRawResponse;
import com.caltanix.sdk.network.gateway.GatewayRequestPayload;
import com.caltanix.sdk.network.support.NetworkEventObserver;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.network.support.NetworkMonitor;
import com.caltanix.sdk.network.support.RequestDeduplicator;
import com.caltanix.sdk.network.support.RequestEvent;
import com.caltanix.sdk.network.support.RequestInterceptor;
import com.caltanix.sdk.network.support.ResponseInterceptor;
import com.caltanix.sdk.network.support.RetryExecutor;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class NetworkClient {
    private static final String TAG = "NetworkClient";

    private static final NetworkClient INSTANCE = new NetworkClient();
    public static final String ACTION_READY = "com.cgshttpclient.ready";

    private static final Gson GSON = new Gson();

    private final Object lock = new Object();
    private final Object bootstrapLock = new Object();
    private final Object observerLock = new Object();
    /** bootstrap 未开始/进行中/成功/失败。 */
    private enum BootstrapState {
        NOT_STARTED,
        RUNNING,
        SUCCESS,
        FAILED
    }

    private final AtomicReference<BootstrapState> bootstrapState = new AtomicReference<>(BootstrapState.NOT_STARTED);

    private final List<WeakReference<NetworkEventObserver>> observers = new ArrayList<>();

    private final ExecutorService executor = new ThreadPoolExecutor(
            4,
            8,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(1000),
            new ThreadPoolExecutor.CallerRunsPolicy());

    private volatile NetworkConfiguration configuration;
    private volatile NetworkEngine engine;

    private CountDownLatch publicKeyLatch = new CountDownLatch(1);
    private NetworkError publicKeyBootstrapError;

    /** 成功拉取并持久化后不再依赖 {@link RSAKeyManager#hasUsableKeyMaterial()}。 */
    private final AtomicBoolean publicKeyBootstrapCompletedSuccessfully = new AtomicBoolean(false);

    private NetworkClient() {
    }

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    public void setup(NetworkConfiguration configuration, NetworkEngine engine) {
        NetworkLogger log = NetworkLogger.getInstance();
        log.logSetupSuccess("setup", "start initialized");

        synchronized (lock) {
            this.configuration = configuration;
            this.engine = engine;
        }

        log.level = configuration.logLevel;

        try {
            NetworkMonitor.getInstance().startMonitoring(configuration.applicationContext);
        } catch (Throwable t) {
            log.logSetupFailure("network_monitor", t.toString());
            throw t;
        }

        startPublicKeyBootstrap(configuration);
        notifyNetworkReady();

        Intent intent = new Intent(ACTION_READY);
        intent.setPackage(configuration.applicationContext.getPackageName());
        configuration.applicationContext.sendBroadcast(intent);
    }

    public void setup(NetworkConfiguration configuration) {
        setup(configuration, configuration.networkEngine);
    }

    public void replaceEngine(NetworkEngine newEngine) {
        if (newEngine == null) {
            throw new IllegalArgumentException("newEngine required");
        }
        synchronized (lock) {
            this.engine = newEngine;
        }
    }

    public boolean isGatewayPublicKeyReady() {
        synchronized (bootstrapLock) {
            return publicKeyLatch.getCount() <= 0 && publicKeyBootstrapError == null;
        }
    }

    public void addObserver(NetworkEventObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (observerLock) {
            cleanObserversLocked();
            observers.add(new WeakReference<>(observer));
        }
    }

    public void removeObserver(NetworkEventObserver observer) {
        synchronized (observerLock) {
            Iterator<WeakReference<NetworkEventObserver>> it = observers.iterator();
            while (it.hasNext()) {
                NetworkEventObserver o = it.next().get();
                if (o == null || o == observer) {
                    it.remove();
                }
            }
        }
    }

    // --- Gateway sends ---

    public <T> void send(final GatewayRequest request, final HttpMethod method, final RequestOptions options,
                           final Class<T> type, final ResultCallback<T> completion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T value = executeRequest(request, method, options, type);
                    completion.onSuccess(value);
                } catch (NetworkError error) {
                    completion.onFailure(error);
                }
            }
        });
    }

    public <T> void sendWithMeta(final GatewayRequest request, final HttpMethod method, final RequestOptions options,
                                   final Class<T> type, final ResultCallback<NetworkResponse<T>> completion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkResponse<T> next = executeRequestWithMeta(request, method, options, type);
                    completion.onSuccess(next);
                } catch (NetworkError error) {
                    completion.onFailure(error);
                }
            }
        });
    }

    public <T> T sendBlocking(GatewayRequest request, HttpMethod method, RequestOptions options, Class<T> type) throws NetworkError {
        return executeRequest(request, method, options, type);
    }

    /**
     * {@code parameters} 序列化为 JSON 作为业务载荷发送；成功时以 {@code Map} 形式回调业务数据，失败时回调 error。
     */
    public void sendRaw(
            final String action,
            final Map<String, ?> parameters,
            final HttpMethod method,
            final double timeoutSeconds,
            final RequestOptions options,
            final RawResultCallback completion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long t0 = System.nanoTime();
                String wireReq = "";
                String plainBodyForLog = GSON.toJson(parameters);
                GatewayRawResponse decoded = null;
                AtomicReference<String> urlRef = new AtomicReference<>();
                EngineResponse engineResponse = null;
                byte[] responseBodyForLog = null;
                String lastRequestUrl = "";
                NetworkLogger log = NetworkLogger.getInstance();
                /* Accumulated network info for final HttpExchange log (set once known). */
                Map<String, String> outgoingHeaders = null;
                Map<String, String> incomingHeaders = null;
                try {
                    byte[] plainBytes = GSON.toJson(parameters).getBytes(StandardCharsets.UTF_8);

                    Components c = getGatewayComponents();
                    checkNetwork();
                    GatewayRequestPayload payload = GatewayEncoder.encodeRaw(plainBytes, action, c.config);
                    RequestOptions ro = options != null ? options : new RequestOptions();
                    payload = applyRequestInterceptors(payload, ro, c.config);

                    wireReq = payload.requestUUID;
                    log.logRequest(action, method, payload.requestUUID);

                    GatewayEngineResult er = executeGatewaySendRequest(c, NetworkClient.this, action, payload, method,
                            timeoutSeconds, ro, urlRef);
                    engineResponse = er.response;
                    lastRequestUrl = er.requestUrl;
                    outgoingHeaders = er.requestHeaders;
                    incomingHeaders = engineResponse.headers;
                    responseBodyForLog = engineResponse.body;

                    decoded = GatewayDecoder.decodeEnvelope(ro, engineResponse.body,
                            new GatewayEnvelopeDecodeContext(payload.plainAesKey, engineResponse.headers));
                    decoded = applyResponseInterceptors(decoded, ro, c.config);
                    GatewayDecoder.validate(decoded);

                    String dataJson = decoded.rawJSON != null ? GSON.toJson(decoded.rawJSON) : "";
                    log.logHttpExchange(action, wireReq, lastRequestUrl,
                            elapsedSeconds(t0), plainBodyForLog, dataJson, (NetworkError) null,
                            outgoingHeaders, incomingHeaders);

                    Map<String, Object> data = GatewayDecoder.decodeBusinessDataAsMap(decoded);
                    completion.onComplete(data, decoded, null);
                } catch (Exception e) {
                    NetworkError ne = e instanceof NetworkError ? (NetworkError) e : NetworkError.unknown(e);
                    String logUrl = urlRef.get();
                    if (logUrl == null || logUrl.isEmpty()) {
                        logUrl = lastRequestUrl;
                    }
                    String logUuid = e instanceof NetworkError && wireReq.isEmpty() ? ne.getRequestUUID() : wireReq;
                    log.logHttpExchange(action, logUuid, logUrl,
                            elapsedSeconds(t0), plainBodyForLog,
                            responseBodyForLog(decoded, responseBodyForLog, ne), ne,
                            outgoingHeaders, incomingHeaders);

                    completion.onComplete(null, null, ne);
                }
            }
        });
    }

    public <T> void upload(final GatewayRequest request, final List<UploadFile> files, final RequestOptions options,
                           final ProgressCallback progress, final Class<T> type, final ResultCallback<T> completion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T value = executeUpload(request, files, options, progress, type);
                    completion.onSuccess(value);
                } catch (NetworkError error) {
                    completion.onFailure(error);
                }
            }
        });
    }

    public void download(final NetworkUrl url, final java.io.File destination, final String filename,
                         final ProgressCallback progress, final ResultCallback<java.io.File> completion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Components c = getComponents();
                    checkNetwork();
                    java.io.File file = c.engine.download(url, destination, filename, progress);
                    completion.onSuccess(file);
                } catch (NetworkError error) {
                    completion.onFailure(error);
                }
            }
        });
    }

    public void cancelAllRequests() {
        synchronized (lock) {
            if (engine != null) {
                engine.cancelAllRequests();
            }
        }
        RequestDeduplicator.getInstance().cancelAll();
    }

    public void notifyRetryInternal(RequestEvent event, int attempt, double delaySeconds) {
        synchronized (observerLock) {
            cleanObserversLocked();
            for (NetworkEventObserver o : snapshotObserversLocked()) {
                o.onRequestRetry(event, attempt, delaySeconds);
            }
        }
    }

    private void notifyNetworkReady() {
        synchronized (observerLock) {
            cleanObserversLocked();
            for (NetworkEventObserver o : snapshotObserversLocked()) {
                o.onNetworkReady();
            }
        }
    }

    private static final class GatewayEngineResult {
        final EngineResponse response;
        /** Full URL actually sent for the successful attempt. */
        final String requestUrl;
        /** Request headers of the successful attempt. */
        final Map<String, String> requestHeaders;

        GatewayEngineResult(EngineResponse response, String requestUrl, Map<String, String> requestHeaders) {
            this.response = response;
            this.requestUrl = requestUrl != null ? requestUrl : "";
            this.requestHeaders = requestHeaders == null || requestHeaders.isEmpty()
                    ? Collections.<String, String>emptyMap()
                    : requestHeaders;
        }
    }

    /** Primary base plus {@link NetworkConfiguration#fallbackGatewayBaseUrls}; optional {@link RequestOptions#baseUrlOverride} skips failover. */
    private static List<NetworkUrl> gatewayEndpointChain(NetworkConfiguration config, RequestOptions ro) {
        if (ro != null && ro.baseUrlOverride != null) {
            List<NetworkUrl> single = new ArrayList<>();
            single.add(ro.baseUrlOverride);
            return single;
        }
        List<NetworkUrl> chain = new ArrayList<>();
        chain.add(config.baseURL);
        for (NetworkUrl backup : config.fallbackGatewayBaseUrls) {
            if (backup != null && !chain.contains(backup)) {
                chain.add(backup);
            }
        }
        return chain;
    }

    /**
     * Single-host attempt without failover, retry or dedup; {@code urlRef} is not updated here.
     */
    private static GatewayEngineResult executeGatewaySendRequest(
            final Components c,
            final NetworkClient client,
            final String action,
            final GatewayRequestPayload processed,
            final HttpMethod method,
            final double timeoutSeconds,
            final RequestOptions ro,
            final AtomicReference<String> urlRef) throws NetworkError {
        final NetworkUrl baseFinal = (ro != null && ro.baseUrlOverride != null)
                ? ro.baseUrlOverride
                : c.config.baseURL;
        final AtomicReference<String> requestUrlRef = new AtomicReference<>();
        try {
            TransportHttpRequest transport = GatewayEncoder.buildTransportRequest(
                    processed, baseFinal, method, timeoutSeconds, ro);
            requestUrlRef.set(transport.getUrl());
            EngineResponse er = c.engine.send(transport);
            validateHttp(er);
            String resolvedUrl = requestUrlRef.get();
            return new GatewayEngineResult(er, resolvedUrl, transport.getHeaders());
        } catch (NetworkError e) {
            throw e;
        }
    }

    /**
     * Tries each gateway base URL in turn with the same payload, each attempt under the retry policy.
     */
    private static GatewayEngineResult executeGatewaySendRetry(
            final Components c,
            final NetworkClient client,
            final String action,
            final GatewayRequestPayload processed,
            final HttpMethod method,
            final double timeoutSeconds,
            final RequestOptions ro,
            final AtomicReference<String> urlRef) throws NetworkError {
        List<NetworkUrl> chain = gatewayEndpointChain(c.config, ro);
        NetworkError last = null;
        for (int idx = 0; idx < chain.size(); idx++) {
            final NetworkUrl baseFinal = chain.get(idx);
            if (idx > 0) {
                NetworkLogger.getInstance().logGatewayFailover(action, idx, chain.get(idx - 1), baseFinal);
            }
            TransportHttpRequest transport = GatewayEncoder.buildTransportRequest(
                    processed, baseFinal, method, timeoutSeconds, ro);
            final TransportHttpRequest transportFinal = transport;
            final AtomicReference<String> requestUrlRef = new AtomicReference<>();
            try {
                EngineResponse er = RetryExecutor.execute(
                        ro.skipRetry ? null : c.config.retryPolicy,
                        client,
                        action,
                        processed.requestUUID,
                        method,
                        () -> {
                            requestUrlRef.set(transportFinal.getUrl());
                            String key = processed.getDedupKey() + "\u0000" + baseFinal.toString();
                            if (ro.skipDedup) {
                                return c.engine.send(transportFinal);
                            }
                            return RequestDeduplicator.getInstance().deduplicate(key, () -> c.engine.send(transportFinal));
                        });
                validateHttp(er);
                String resolvedUrl = requestUrlRef.get();
                if (resolvedUrl == null || resolvedUrl.isEmpty()) {
                    resolvedUrl = baseFinal.toString();
                }
                if (urlRef != null) {
                    urlRef.set(resolvedUrl);
                }
                return new GatewayEngineResult(er, resolvedUrl, transportFinal.getHeaders());
            } catch (NetworkError e) {
                last = e;
                if (urlRef != null) {
                    String resolvedUrl = requestUrlRef.get();
                    if (resolvedUrl == null || resolvedUrl.isEmpty()) {
                        resolvedUrl = baseFinal.toString();
                    }
                    urlRef.set(resolvedUrl);
                }
                /* Keep trying the next backup host only. */
            }
        }
        if (last != null) {
            throw last;
        }
        throw new NetworkError(NetworkError.Kind.unknown, 0, "No gateway endpoint configured", "", null);
    }

    private static GatewayEngineResult executeGatewayUploadWithFailover(
            final Components c,
            final NetworkClient client,
            final String action,
            final GatewayRequestPayload processed,
            final long timeoutMs,
            final RequestOptions ro,
            final List<UploadFile> files,
            final Map<String, String> formFields,
            final ProgressCallback progress,
            final AtomicReference<String> urlRef) throws NetworkError {
        List<NetworkUrl> chain = gatewayEndpointChain(c.config, ro);
        NetworkError last = null;
        for (int idx = 0; idx < chain.size(); idx++) {
            final NetworkUrl baseFinal = chain.get(idx);
            if (idx > 0) {
                NetworkLogger.getInstance().logGatewayFailover(action, idx, chain.get(idx - 1), baseFinal);
            }
            final AtomicReference<String> requestUrlRef = new AtomicReference<>();
            final AtomicReference<Map<String, String>> requestHdrsRef = new AtomicReference<>();
            try {
                EngineResponse er = RetryExecutor.execute(
                        ro.skipRetry ? null : c.config.retryPolicy,
                        client,
                        action,
                        processed.requestUUID,
                        HttpMethod.POST,
                        () -> {
                            TransportHttpRequest ph = GatewayEncoder.buildUploadPlaceholder(
                                    processed, baseFinal, timeoutMs, ro);
                            requestUrlRef.set(ph.getUrl());
                            requestHdrsRef.set(ph.getHeaders());
                            return c.engine.upload(ph, files, formFields, progress);
                        });
                validateHttp(er);
                String resolvedUrl = requestUrlRef.get();
                if (resolvedUrl == null || resolvedUrl.isEmpty()) {
                    resolvedUrl = baseFinal.toString();
                }
                if (urlRef != null) {
                    urlRef.set(resolvedUrl);
                }
                Map<String, String> hdrs = requestHdrsRef.get();
                return new GatewayEngineResult(er, resolvedUrl, hdrs);
            } catch (NetworkError e) {
                last = e;
                if (urlRef != null) {
                    String resolvedUrl = requestUrlRef.get();
                    if (resolvedUrl == null || resolvedUrl.isEmpty()) {
                        resolvedUrl = baseFinal.toString();
                    }
                    urlRef.set(resolvedUrl);
                }
                /* Try next backup only. */
            }
        }
        if (last != null) {
            throw last;
        }
        throw new NetworkError(NetworkError.Kind.unknown, 0, "No gateway endpoint configured", "", null);
    }

    /**
     * Runs the full gateway pipeline and returns the decoded data together with the envelope metadata.
     */
    private <T> NetworkResponse<T> executeRequestWithMeta(
            GatewayRequest request,
            HttpMethod method,
            RequestOptions options,
            Class<T> type) throws NetworkError {
        long t0 = System.nanoTime();
        Components c = getGatewayComponents();
        NetworkLogger log = NetworkLogger.getInstance();
        RequestOptions ro = options != null ? options : new RequestOptions();
        String action = request.getAction();
        /* Request UUID of the encoded payload. */
        String wireReq = "";
        GatewayEngineResult er = null;
        GatewayRawResponse decoded = null;
        AtomicReference<String> urlRef = new AtomicReference<>();
        String lastUrl = "";
        EngineResponse engineResponse = null;
        byte[] rawServerBytes = null;
        String httpResponseBodyForLog = "";
        try {
            checkNetwork();
            byte[] requestData = request.encodeRequestData();
            httpResponseBodyForLog = new String(requestData, StandardCharsets.UTF_8);
            GatewayRequestPayload payload = GatewayEncoder.encodeRaw(requestData, request.getAction(), c.config);
            payload = applyRequestInterceptors(payload, ro, c.config);

            wireReq = payload.requestUUID;
            RequestEvent event = new RequestEvent(action, payload.requestUUID, method);
            notifyRequestWillStart(event);

            double timeoutSec = request.getTimeoutIntervalSeconds();

            er = executeGatewaySendRetry(c, this, action, payload, method, timeoutSec, ro, urlRef);
            engineResponse = er.response;
            lastUrl = er.requestUrl;
            rawServerBytes = engineResponse.body;

            decoded = GatewayDecoder.decodeEnvelope(ro, engineResponse.body,
                    new GatewayEnvelopeDecodeContext(payload.plainAesKey, engineResponse.headers));
            decoded = applyResponseInterceptors(decoded, ro, c.config);
            GatewayDecoder.validate(decoded);

            T data = GatewayDecoder.decodeBusinessData(decoded, type);
            double duration = elapsedSeconds(t0);
            String fullResponseJson = decoded.rawJSON != null ? GSON.toJson(decoded.rawJSON) : "";

            log.logHttpExchange(action, wireReq, lastUrl, duration,
                    httpResponseBodyForLog, fullResponseJson, (NetworkError) null,
                    er.requestHeaders, engineResponse.headers);
            notifyRequestSucceed(event, duration);
            return new NetworkResponse<>(
                    data,
                    decoded.requestUUID,
                    decoded.timestamp,
                    decoded.header,
                    decoded.uniData);
        } catch (Exception e) {
            double duration = elapsedSeconds(t0);
            NetworkError error = e instanceof NetworkError ? (NetworkError) e : NetworkError.unknown(e);
            String failUrl = urlRef.get();
            if (failUrl == null || failUrl.isEmpty()) {
                failUrl = lastUrl;
            }
            if (e instanceof NetworkError && wireReq.isEmpty()) {
                wireReq = error.getRequestUUID();
            }

            log.logHttpExchange(action, wireReq, failUrl, duration,
                    httpResponseBodyForLog,
                    responseBodyForLog(decoded, rawServerBytes, error), error,
                    er != null ? er.requestHeaders : null,
                    engineResponse != null ? engineResponse.headers : null);
            if (e instanceof NetworkError) {
                String eventUuid = wireReq != null ? wireReq : "";
                notifyRequestFailed(new RequestEvent(action, eventUuid, method), duration, error);
            }
            throw error;
        }
    }

    private <T> T executeRequest(
            GatewayRequest request,
            HttpMethod method,
            RequestOptions options,
            Class<T> type) throws NetworkError {
        return executeRequestWithMeta(request, method, options, type).data;
    }

    private <T> T executeUpload(
            GatewayRequest request,
            List<UploadFile> files,
            RequestOptions options,
            ProgressCallback progress,
            Class<T> type) throws NetworkError {
        long t0 = System.nanoTime();
        Components c = getGatewayComponents();
        NetworkLogger log = NetworkLogger.getInstance();
        RequestOptions ro = options != null ? options : new RequestOptions();
        String action = request.getAction();
        AtomicReference<String> urlRef = new AtomicReference<>();
        String wireReq = "";
        String lastUrl = "";
        String httpResponseBodyForLog = "";
        GatewayRawResponse decoded = null;
        byte[] rawServerBytes = null;
        Map<String, String> outgoingHeaders = null;
        Map<String, String> incomingHeaders = null;
        try {
            checkNetwork();
            byte[] requestData = request.encodeRequestData();
            httpResponseBodyForLog = new String(requestData, StandardCharsets.UTF_8);
            GatewayRequestPayload payload = GatewayEncoder.encodeRaw(requestData, request.getAction(), c.config);
            payload = applyRequestInterceptors(payload, ro, c.config);

            wireReq = payload.requestUUID;
            log.logRequest(action, HttpMethod.POST, wireReq);

            long timeoutMs = (long) (request.getTimeoutIntervalSeconds() * 1000.0);
            Long ov = ro.timeoutOverrideMs;
            if (ov != null) {
                timeoutMs = ov;
            }

            Map<String, String> form = GatewayEncoder.buildUploadFormFields(payload);
            final long timeoutMsFinal = timeoutMs;
            GatewayEngineResult er = executeGatewayUploadWithFailover(
                    c, this, action, payload, timeoutMsFinal, ro, files, form, progress, urlRef);
            EngineResponse engineResponse = er.response;
            lastUrl = er.requestUrl;
            outgoingHeaders = er.requestHeaders;
            incomingHeaders = engineResponse.headers;
            rawServerBytes = engineResponse.body;

            decoded = GatewayDecoder.decodeEnvelope(ro, engineResponse.body,
                    new GatewayEnvelopeDecodeContext(payload.plainAesKey, engineResponse.headers));
            decoded = applyResponseInterceptors(decoded, ro, c.config);
            GatewayDecoder.validate(decoded);

            T data = GatewayDecoder.decodeBusinessData(decoded, type);
            String fullResponseJson = decoded.rawJSON != null ? GSON.toJson(decoded.rawJSON) : "";
            double duration = elapsedSeconds(t0);
            log.logHttpExchange(action, wireReq, lastUrl, duration,
                    httpResponseBodyForLog, fullResponseJson, (NetworkError) null,
                    outgoingHeaders, incomingHeaders);
            return data;
        } catch (Exception e) {
            double duration = elapsedSeconds(t0);
            NetworkError error = e instanceof NetworkError ? (NetworkError) e : NetworkError.unknown(e);
            String failUrl = urlRef.get();
            if (failUrl == null || failUrl.isEmpty()) {
                failUrl = lastUrl;
            }
            String failUuid = e instanceof NetworkError && wireReq.isEmpty() ? error.getRequestUUID() : wireReq;
            log.logHttpExchange(action, failUuid, failUrl, duration,
                    httpResponseBodyForLog,
                    responseBodyForLog(decoded, rawServerBytes, error), error,
                    outgoingHeaders, incomingHeaders);
            throw error;
        }
    }

    private void notifyRequestWillStart(RequestEvent event) {
        synchronized (observerLock) {
            cleanObserversLocked();
            for (NetworkEventObserver o : snapshotObserversLocked()) {
                o.onRequestWillStart(event);
            }
        }
    }

    private void notifyRequestSucceed(RequestEvent event, double duration) {
        synchronized (observerLock) {
            cleanObserversLocked();
            for (NetworkEventObserver o : snapshotObserversLocked()) {
                o.onRequestSucceed(event, duration);
            }
        }
    }

    private void notifyRequestFailed(RequestEvent event, double duration, NetworkError error) {
        synchronized (observerLock) {
            cleanObserversLocked();
            for (NetworkEventObserver o : snapshotObserversLocked()) {
                o.onRequestFailed(event, duration, error);
            }
        }
    }

    private List<NetworkEventObserver> snapshotObserversLocked() {
        List<NetworkEventObserver> out = new ArrayList<>();
        for (WeakReference<NetworkEventObserver> ref : observers) {
            NetworkEventObserver o = ref.get();
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    private void cleanObserversLocked() {
        Iterator<WeakReference<NetworkEventObserver>> it = observers.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }

    private void startPublicKeyBootstrap(final NetworkConfiguration configuration) {
        NetworkLogger log = NetworkLogger.getInstance();
        /* 已完成引导则跳过。 */
        if (bootstrapState.get() == BootstrapState.SUCCESS) {
            log.logSetupSuccess("public_key", "already initialized, skip");
            return;
        }
        if (!bootstrapState.compareAndSet(BootstrapState.NOT_STARTED, BootstrapState.RUNNING)
                && !bootstrapState.compareAndSet(BootstrapState.FAILED, BootstrapState.RUNNING)) {
            log.logSetupSuccess("public_key", "bootstrap already running, skip");
            return;
        }
        synchronized (bootstrapLock) {
            if (publicKeyLatch.getCount() == 0) {
                publicKeyLatch = new CountDownLatch(1);
            }
        }
        if (configuration == null || configuration.publicKeyFetchUrl == null) {
            /* 未配置拉取地址：不发请求，直接结束 latch 并记录失败。 */
            NetworkError error;
            synchronized (bootstrapLock) {
                error = publicKeyBootstrapError = NetworkError.publicKeyNotReady(
                        "No usable RSA public key: provide embedded PEM, existing cache, or publicKeyFetchUrl",
                        null);
                bootstrapState.set(BootstrapState.FAILED);
                publicKeyLatch.countDown();
            }
            log.logSetupFailure("public_key", error.toString());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkError error = null;
                try {
                    NetworkEngine eng;
                    NetworkConfiguration cfg;
                    synchronized (lock) {
                        eng = engine;
                        cfg = NetworkClient.this.configuration;
                    }
                    if (eng == null || cfg == null) {
                        error = NetworkError.publicKeyNotReady("NetworkClient configuration lost", null);
                        log.logSetupFailure("public_key_fetch", error.toString());
                        bootstrapState.set(BootstrapState.FAILED);
                        return;
                    }
                    ServerPublicKeyFetcher.fetchAndPersist(cfg, eng);
                    log.logSetupSuccess("public_key_fetch", "persisted");
                    publicKeyBootstrapCompletedSuccessfully.set(true);
                    bootstrapState.set(BootstrapState.SUCCESS);
                } catch (NetworkError e) {
                    error = e;
                    bootstrapState.set(BootstrapState.FAILED);
                    log.logSetupFailure("public_key_fetch", error.toString());
                } catch (Throwable t) {
                    error = NetworkError.unknown(t);
                    bootstrapState.set(BootstrapState.FAILED);
                    log.logSetupFailure("public_key_fetch", error.toString());
                } finally {
                    synchronized (bootstrapLock) {
                        publicKeyBootstrapError = error;
                        publicKeyLatch.countDown();
                    }
                }
            }
        }).start();
    }

    /**
     * 若从未成功拉取公钥文档且当前没有可用公钥，则再起一轮 bootstrap。
     */
    private void trySchedulePublicKeyBootstrapRetry() {
        if (publicKeyBootstrapCompletedSuccessfully.get()) {
            return;
        }
        NetworkConfiguration cfg;
        synchronized (lock) {
            cfg = configuration;
            if (RSAKeyManager.getInstance().hasUsableKeyMaterial()) {
                return;
            }
        }
        startPublicKeyBootstrap(cfg);
    }

    private void awaitPublicKeyReady() throws NetworkError {
        trySchedulePublicKeyBootstrapRetry();
        while (true) {
            CountDownLatch latch;
            synchronized (bootstrapLock) {
                latch = publicKeyLatch;
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw NetworkError.cancelled();
            }
            synchronized (bootstrapLock) {
                if (latch != publicKeyLatch) {
                    continue;
                }
            }
            break;
        }
        if (RSAKeyManager.getInstance().hasUsableKeyMaterial()) {
            synchronized (bootstrapLock) {
                if (publicKeyBootstrapError != null) {
                    publicKeyBootstrapError = null;
                }
            }
        }
    }

    private Components getGatewayComponents() throws NetworkError {
        Components c = getComponents();
        awaitPublicKeyReady();
        return c;
    }

    private Components getComponents() throws NetworkError {
        synchronized (lock) {
            if (configuration == null || engine == null) {
                throw NetworkError.notConfigured();
            }
            return new Components(configuration, engine);
        }
    }

    private void checkNetwork() throws NetworkError {
        if (NetworkMonitor.getInstance().isConnected()) {
            return;
        }
        Context app;
        synchronized (lock) {
            app = configuration != null ? configuration.applicationContext : null;
        }
        if (app != null && hasSystemNetworkConnection(app)) {
            return;
        }
        throw NetworkError.noNetwork();
    }

    /** System connectivity check used when the monitor reports no connection. */
    private static boolean hasSystemNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network active = manager.getActiveNetwork();
        if (active == null) {
            return false;
        }
        NetworkCapabilities cap = manager.getNetworkCapabilities(active);
        return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Response body for the exchange log: decoded JSON, HTTP error snippet, or raw HTTP body. */
    private static String responseBodyForLog(GatewayRawResponse decoded, byte[] raw, NetworkError error) {
        if (decoded != null && decoded.rawJSON != null) {
            return GSON.toJson(decoded.rawJSON);
        }
        if (error.getKind() == NetworkError.Kind.http) {
            String httpSnippet = error.getHttpResponseBodySnippet();
            if (httpSnippet != null && !httpSnippet.isEmpty()) {
                return httpSnippet;
            }
        }
        if (raw != null && raw.length > 0) {
            return NetworkLogger.utf8BodySnippet(raw, 16384);
        }
        return "";
    }

    private static void validateHttp(EngineResponse response) throws NetworkError {
        int code = response.code;
        if (code < 200 || code > 299) {
            throw NetworkError.http(code, "", NetworkLogger.utf8BodySnippet(response.body, 16384));
        }
    }

    private static GatewayRequestPayload applyRequestInterceptors(
            GatewayRequestPayload payload,
            RequestOptions ro,
            NetworkConfiguration config) throws NetworkError {
        if (ro != null && ro.skipRequestInterceptors) {
            return payload;
        }
        NetworkLogger log = NetworkLogger.getInstance();
        GatewayRequestPayload current = payload;
        for (RequestInterceptor interceptor : config.requestInterceptors) {
            try {
                current = interceptor.intercept(current);
            } catch (NetworkError e) {
                log.logIntercepted("request", e.getMessage());
                throw e;
            } catch (Exception e) {
                String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                log.logIntercepted("request", reason);
                throw NetworkError.intercepted(reason);
            }
        }
        return current;
    }

    private static GatewayRawResponse applyResponseInterceptors(
            GatewayRawResponse response,
            RequestOptions ro,
            NetworkConfiguration config) throws NetworkError {
        if (ro != null && ro.skipResponseInterceptors) {
            return response;
        }
        NetworkLogger log = NetworkLogger.getInstance();
        GatewayRawResponse current = response;
        for (ResponseInterceptor interceptor : config.responseInterceptors) {
            try {
                current = interceptor.intercept(current);
            } catch (NetworkError e) {
                log.logIntercepted("response", e.getMessage());
                throw e;
            } catch (Exception e) {
                String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                log.logIntercepted("response", reason);
                throw NetworkError.intercepted(reason);
            }
        }
        return current;
    }

    private static double elapsedSeconds(long nanoStart) {
        return (System.nanoTime() - nanoStart) / 1_000_000_000.0;
    }

    private static final class Components {
        final NetworkConfiguration config;
        final NetworkEngine engine;

        Components(NetworkConfiguration config, NetworkEngine engine) {
            this.config = config;
            this.engine = engine;
        }
    }
}
