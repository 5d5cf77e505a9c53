package com.caltanix.sdk.network.gateway;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.caltanix.sdk.network.client.DeviceInfoProvider;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the {@code metadata} map sent with every gateway request: device and app facts read from
 * the system, then what the game's {@link DeviceInfoProvider} supplies (its values win).
 */
final class InternalDeviceInfo {

    private InternalDeviceInfo() {
    }

    /**
     * Keys: {@code platform}, {@code os_version}, {@code device_model}, {@code device_brand},
     * {@code language}, {@code package_name}, {@code app_version}, {@code app_build_number}, and
     * from the provider {@code user_id}, {@code channel} and its custom fields. Empty values are
     * left out. Never throws.
     *
     * @param context  any context, may be null
     * @param provider the game's values, may be null
     * @return the map
     */
    static Map<String, String> collect(Context context, DeviceInfoProvider provider) {
        // LinkedHashMap keeps the order in which keys were first put. A later put of the same key
        // replaces the value but keeps its place.
        Map<String, String> info = new LinkedHashMap<>();
        put(info, "platform", "android");
        put(info, "os_version", Build.VERSION.RELEASE);
        put(info, "device_model", Build.MODEL);
        put(info, "device_brand", Build.MANUFACTURER);
        put(info, "language", Locale.getDefault().toLanguageTag());
        if (context != null) {
            put(info, "package_name", context.getPackageName());
            try {
                PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                put(info, "app_version", pkg.versionName);
                put(info, "app_build_number", String.valueOf(pkg.versionCode));
            } catch (Exception ignored) {
                // No package info: the provider may still give the version.
            }
        }
        if (provider != null) {
            // One try covers every provider call, so an exception drops that call and all later
            // ones but keeps the values already put.
            try {
                put(info, "user_id", provider.getUserId());
                put(info, "channel", provider.getChannel());
                // The provider's version replaces the package's one only when it is non-empty,
                // since put skips empty values.
                put(info, "app_version", provider.getAppVersion());
                put(info, "app_build_number", provider.getAppBuildNumber());
                Map<String, String> custom = provider.getCustomFields();
                if (custom != null) {
                    // Custom fields are put last, so they can replace any key above, "platform"
                    // included.
                    for (Map.Entry<String, String> field : custom.entrySet()) {
                        put(info, field.getKey(), field.getValue());
                    }
                }
            } catch (Exception ignored) {
                // A faulty provider leaves the system values.
            }
        }
        return info;
    }

    private static void put(Map<String, String> info, String key, String value) {
        // A null or empty value never replaces an earlier one, and a null key is dropped.
        if (key != null && value != null && !value.isEmpty()) {
            info.put(key, value);
        }
    }
}
