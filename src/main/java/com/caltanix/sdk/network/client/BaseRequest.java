/*
 * Base for a typed gateway request. A subclass supplies the action, the body object and the
 * response class. The fluent setters collect headers, cookies, base URL, cache control and skip
 * flags in one RequestOptions object per request. Each send method hands the request, that options
 * object and responseType() to NetworkClient.getInstance(). Because the same options instance is
 * passed every time, settings carry over to every later send on this object.
 */
package com.caltanix.sdk.network.client;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class BaseRequest<T> implements GatewayRequest {

    /**
     * @return gateway action
     */
    protected abstract String action();

    /**
     * @return request entity, serialized to JSON as the request data
     */
    protected abstract Object requestData();

    /**
     * @return response data type
     */
    protected abstract Class<T> responseType();

    /**
     * Skips the options and timeoutIntervalSeconds fields declared on BaseRequest, so if
     * requestData() returns the request itself those settings stay out of the JSON body; subclass
     * fields are still written.
     */
    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getDeclaringClass() == BaseRequest.class &&
                           ("options".equals(f.getName()) || "timeoutIntervalSeconds".equals(f.getName()));
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    /**
     * Default of 20 seconds, changed only through setTimeout.
     */
    private double timeoutIntervalSeconds = 20.0;

    protected final RequestOptions options = new RequestOptions();

    @Override
    public final String getAction() {
        return action();
    }

    @Override
    public final double getTimeoutIntervalSeconds() {
        return timeoutIntervalSeconds;
    }

    @Override
    public final byte[] encodeRequestData() {
        // Encodes the body as UTF-8 JSON; a null requestData() serializes as the text null.
        String json = GSON.toJson(requestData());
        return json.getBytes(StandardCharsets.UTF_8);
    }

    public BaseRequest<T> addHeader(String name, String value) {
        options.addHeader(name, value);
        return this;
    }

    public BaseRequest<T> addCookie(String name, String value) {
        options.addCookie(name, value);
        return this;
    }

    /**
     * Only positive values take effect: setTimeout(0), a negative value or NaN keeps the previous
     * timeout, for example 20.0.
     */
    public BaseRequest<T> setTimeout(double seconds) {
        if (seconds > 0) {
            timeoutIntervalSeconds = seconds;
        }
        return this;
    }

    public BaseRequest<T> setBaseURL(NetworkUrl url) {
        options.setBaseUrl(url);
        return this;
    }

    public BaseRequest<T> setCacheControl(String value) {
        options.setCacheControl(value);
        return this;
    }

    public BaseRequest<T> skipAllInterceptors() {
        options.skipAllInterceptors();
        return this;
    }

    public BaseRequest<T> skipRetry() {
        options.skipRetry();
        return this;
    }

    public BaseRequest<T> skipDedup() {
        options.skipDedup();
        return this;
    }

    public void get(ResultCallback<T> callback) {
        NetworkClient.getInstance().send(this, HttpMethod.GET, options, responseType(), callback);
    }

    public void post(ResultCallback<T> callback) {
        NetworkClient.getInstance().send(this, HttpMethod.POST, options, responseType(), callback);
    }

    public void put(ResultCallback<T> callback) {
        NetworkClient.getInstance().send(this, HttpMethod.PUT, options, responseType(), callback);
    }

    public void delete(ResultCallback<T> callback) {
        NetworkClient.getInstance().send(this, HttpMethod.DELETE, options, responseType(), callback);
    }

    /**
     * The callback receives a NetworkResponse<T> wrapping the data instead of the bare data.
     */
    public void postWithMeta(ResultCallback<NetworkResponse<T>> callback) {
        NetworkClient.getInstance().sendWithMeta(this, HttpMethod.POST, options, responseType(), callback);
    }

    /**
     * Upload files.
     * @param files files to upload
     * @param progress upload progress callback
     * @param callback result callback
     */
    public void upload(List<UploadFile> files,
                       ProgressCallback progress,
                       ResultCallback<T> callback) {
        NetworkClient.getInstance().upload(this, files, options, progress, responseType(), callback);
    }

    /**
     * Send POST synchronously (blocks calling thread).
     */
    public T postBlocking() throws NetworkError {
        // Failures arrive as a thrown NetworkError instead of through a callback.
        return NetworkClient.getInstance().sendBlocking(this, HttpMethod.POST, options, responseType());
    }
}
