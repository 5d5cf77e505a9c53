package com.caltanix.sdk.network.client;

import java.util.Map;

/**
 * 简化版 {@link DeviceInfoProvider} 基类。
 * <p>
 * 适用于不需要 userId / customFields 的场景，两者默认返回 null。
 */
public abstract class SimpleDeviceInfoProvider implements DeviceInfoProvider {

    /**
     * Both defaults return null, so subclasses implement only the remaining DeviceInfoProvider
     * methods.
     */
    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public Map<String, String> getCustomFields() {
        return null;
    }
}
