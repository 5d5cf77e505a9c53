package com.caltanix.sdk.api;

import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.api.model.CGSIDCode;

import org.json.JSONObject;

/**
 * CGSID账户服务
 */

public interface CGSIDAccountService {
    /**
     * 检查CGSID绑定状态（是否绑定）
     */
    void checkCGSIDBindStatus(CGResultCallback<Boolean> callback);

    /**
     * 获取CGSID绑定码
     */
    void getCGSIDCode(CGResultCallback<CGSIDCode> callback);

    /**
     * CGSID绑定
     * @param socialId socialId
     * @param code 绑定码
     */
    void tryBindCGSID(String socialId, String code, CGResultCallback<JSONObject> callback);

    /**
     * CGSID账户切换
     * @param socialId socialId
     * @param code 绑定码
     */
    void trySwitchCGSID(String socialId, String code, CGResultCallback<JSONObject> callback);
}
