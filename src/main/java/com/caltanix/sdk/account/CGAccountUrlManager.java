/*
 * Chooses passport endpoint URLs. By default they come from RuntimeConstantsUtils. A method named
 * in the balancer method list is sent to the balancer domain instead, but only when that domain is
 * non-empty. Both settings are static fields shared across the process, so the setters must run
 * before a lookup for redirection to take effect.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.List;

public class CGAccountUrlManager {

    /**
     * Starts empty, so no method is redirected until a list is set; setting a null list also turns
     * redirection off.
     */
    private static List<String> mobilePassportServiceBalancerMethodList = new ArrayList<>();

    private static String mobilePassportServiceBalancerDomain = "";

    public static void setMobilePassportServiceBalancerDomain(String domain) {
        mobilePassportServiceBalancerDomain = domain;
    }

    public static void setMobilePassportServiceBalancerMethodList(List<String> methods) {
        mobilePassportServiceBalancerMethodList = methods;
    }

    public static String getAccountPassportClientUrl(String method) {
        String acPassUrl = RuntimeConstantsUtils.getChinaPassportClientEndpoint();
        // With domain D and a listed method, the client URL becomes "D/client_api.php?ver="
        // followed by the version. The server form below appends "/server_api.php" with no
        // version.
        if (isUseBalancerDomain(method) && !TextUtils.isEmpty(mobilePassportServiceBalancerDomain)) {
            acPassUrl = mobilePassportServiceBalancerDomain + "/client_api.php?ver=" + RuntimeConstantsUtils.chinaPassportVersion;
        }
        return acPassUrl;
    }

    public static String getAccountPassportServerUrl(String method) {
        String acPassUrl = RuntimeConstantsUtils.getChinaPassportServerEndpoint();
        if (isUseBalancerDomain(method) && !TextUtils.isEmpty(mobilePassportServiceBalancerDomain)) {
            acPassUrl = mobilePassportServiceBalancerDomain + "/server_api.php";
        }
        return acPassUrl;
    }

    public static String getAccountPassportUrl(boolean isServer, String method) {
        return isServer ? getAccountPassportServerUrl(method) : getAccountPassportClientUrl(method);
    }

    /**
     * A null or empty method always gives false. Lookup uses List.contains, so the method must
     * match an entry exactly, including case.
     */
    public static boolean isUseBalancerDomain(String method) {
        if (TextUtils.isEmpty(method)) {
            return false;
        }
        if (mobilePassportServiceBalancerMethodList != null && mobilePassportServiceBalancerMethodList.size() > 0) {
            return mobilePassportServiceBalancerMethodList.contains(method);
        }
        return false;
    }

    public static String getCurrentTimestampRequestUrl() {
        return CGUrlConfigHolder.getCurrentTimestampRequestUrl();
    }

}
