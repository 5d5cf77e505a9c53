package com.caltanix.sdk.api;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 未成年人信息服务
 */

public interface CGMinorPrivacyService extends Proguard {
    /**
     * 设置未成年人信息
     */
    void setMinorPrivacyInfo(int userAge, int minor, int category);

    /**
     * 清除未成年人信息
     */
    void clearMinorPrivacyInfo();
}
