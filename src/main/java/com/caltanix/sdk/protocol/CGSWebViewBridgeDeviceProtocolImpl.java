/*
 * Answers the web page's device calls, using the given activity or, when it is null, the SDK's
 * active context. The two info calls build flat JSON objects from Build, DeviceUtils, SystemUtil,
 * display metrics and the cut-out margins. The two open calls share one path: read URLString,
 * check its scheme, then fire a VIEW intent. That path returns null on success, otherwise the
 * CGSWebError of the first step that failed. No state is kept between calls.
 */
package com.caltanix.sdk.protocol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDeviceProtocol;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.notch.DisplayMarginSize;
import com.caltanix.sdk.utils.notch.NotchUtils;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.caltanix.sdk.webviewutil.CGSWebViewLogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The WebView bridge's built-in device calls. {@code device_openApp} and
 * {@code device_openWebBrowser} take {@code {"URLString":"<link>"}}.
 */
public class CGSWebViewBridgeDeviceProtocolImpl implements CGSWebViewBridgeDeviceProtocol {

    private static final String TAG = "CGSWebViewBridgeDeviceProtocol";
    private static final String KEY_URL = "URLString";

    @Override
    public JsonObject getDeviceInfoWithResponseCallback(Activity activity) {
        Context context = contextOf(activity);
        JsonObject info = new JsonObject();
        info.addProperty("brand", Build.BRAND);
        info.addProperty("model", DeviceUtils.getDeviceName());
        info.addProperty("platform", DeviceUtils.getOsName());
        info.addProperty("os_version", DeviceUtils.getOsVersion());
        info.addProperty("language", SystemUtil.getLanguageCode());
        info.addProperty("carrier", SystemUtil.getCarryName());
        // Without any context the network_type key is left out entirely rather than given a
        // default value.
        if (context != null) {
            info.addProperty("network_type", SystemUtil.getNetworkType(context));
        }
        return info;
    }

    /**
     * {@code orientation} uses the codes of the {@code webview_screenRotate} event: 1 portrait,
     * 2 upside-down portrait, 3 landscape (rotation 90), 4 landscape (rotation 270). The margins
     * are the display cut-out's, in pixels.
     */
    @Override
    public JsonObject getScreenStateWithResponseCallback(Activity activity) {
        Context context = contextOf(activity);
        JsonObject info = new JsonObject();
        // With no context at all the page gets an empty object, not an error.
        if (context == null) {
            return info;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        info.addProperty("width", dm.widthPixels);
        info.addProperty("height", dm.heightPixels);
        info.addProperty("density", dm.density);
        // Only an activity gives the display rotation; without one the page is told portrait (code
        // 1).
        int rotation = activity != null ? activity.getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        info.addProperty("orientation", orientationCode(rotation));
        // Cut-out margins are read only from an activity; otherwise all four safe-area values are
        // 0.
        DisplayMarginSize margin = activity != null ? NotchUtils.getDisplayMargin(activity) : null;
        info.addProperty("safeAreaLeft", margin != null ? margin.getLeft() : 0);
        info.addProperty("safeAreaTop", margin != null ? margin.getTop() : 0);
        info.addProperty("safeAreaRight", margin != null ? margin.getRight() : 0);
        info.addProperty("safeAreaBottom", margin != null ? margin.getBootom() : 0);
        return info;
    }

    @Override
    public CGSWebError openAppWithJSONParam(Activity activity, String param) {
        return openLink(activity, param, false);
    }

    @Override
    public CGSWebError openWebBrowserWithJSONParam(Activity activity, String param) {
        return openLink(activity, param, true);
    }

    /**
     * @param webOnly true to accept only http(s) links
     */
    private CGSWebError openLink(Activity activity, String param, boolean webOnly) {
        String url;
        try {
            // Any failure here lands in the catch and is reported as a format error. That covers
            // text that is not a JSON object and a URLString value that getAsString cannot read.
            JsonObject json = CGSWebJsonUtils.parserJsonObject(param);
            JsonElement value = json.get(KEY_URL);
            // A missing, JSON-null or empty URLString counts as missing. A whitespace-only one
            // passes here, trims to an empty string and then fails the scheme check below.
            if (value == null || value.isJsonNull() || TextUtils.isEmpty(value.getAsString())) {
                return CGSWebError.CGSWBErrorParamMissing;
            }
            url = value.getAsString().trim();
        } catch (Exception e) {
            return CGSWebError.CGSWBErrorParamFormatInvalid;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)
                || (webOnly && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            return CGSWebError.CGSWBErrorURLStringInvalid;
        }
        Context context = contextOf(activity);
        if (context == null) {
            return CGSWebError.CGSWBErrorOpenAppOrURLFailed;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The fallback context may not be an activity, and starting an activity from such a
        // context needs a new task or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return null;
        } catch (ActivityNotFoundException | SecurityException e) {
            CGSWebViewLogUtil.logD(TAG, "open " + url + " failed: " + e);
            return CGSWebError.CGSWBErrorOpenAppOrURLFailed;
        }
    }

    /**
     * Maps the Surface rotation to the page's orientation code, for example ROTATION_90 to 3 and
     * ROTATION_270 to 4. ROTATION_0 and any unknown value give 1.
     */
    private static int orientationCode(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 3;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * The activity is preferred, so window-based values stay available; the active context is only
     * a fallback and may itself be null.
     */
    private static Context contextOf(Activity activity) {
        return activity != null ? activity : ContextConstantUtils.getActiveContext();
    }
}
