package com.caltanix.sdk.internal;

import com.caltanix.sdk.CGError;

import org.json.JSONObject;

/**
 * Result of a JSON request sent through {@link CGURLRequestUtils}, {@link RetryRequest} or
 * {@link UrlArrayRequest}.
 */
public interface URLRequestCallBack {

    /**
     * The request succeeded.
     *
     * @param response the unwrapped "data" object or the whole response, as the sender decides
     */
    void onSuccess(JSONObject response);

    /**
     * The request failed.
     *
     * @param error why it failed
     */
    void onFail(CGError error);
}
