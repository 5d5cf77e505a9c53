/*
 * Supplies the user, channel, app version and build details plus custom string fields.
 */
package com.caltanix.sdk.network.client;

import java.util.Map;

public interface DeviceInfoProvider {
    String getUserId();
    String getChannel();
    String getAppVersion();
    String getAppBuildNumber();

    Map<String, String> getCustomFields();
}
