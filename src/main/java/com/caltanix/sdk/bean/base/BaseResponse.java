package com.caltanix.sdk.bean.base;

import com.caltanix.sdk.webviewutil.CGSWebError;

/**
 * The reply to one call from a web page through the WebView bridge, serialised with Gson:
 * {@code {"success":"1"|"0","result":...,"error":{"code":...,"desc":...}}}.
 *
 * @param <T> type of the result
 */
public class BaseResponse<T> {
    /** The call's result; null when there is none. */
    public T result;
    /** "1" on success, "0" on failure: "0" until a success sets it. */
    public String success = "0";
    /** Why the call failed; null on success. */
    public CGSWebError error;
}
