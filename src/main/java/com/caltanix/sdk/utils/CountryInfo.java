/*
 * Holds this device's region data for the SDK as one shared instance: a country code, a CMP region
 * and a client IP. fetchRegionInfo reaches the location service in one of two ways. If an FPCS
 * domain is configured it calls that domain directly; otherwise it first asks a domain endpoint
 * for the location URL. The location response fills countryCode and cmpRegion and is then handed
 * to the caller's CGFetchRegionInfoCallback. fetchCountryCode is a separate, synchronous path that
 * gives ContextConstantUtils.country_code to the registered CountryCodeListener. Requests go
 * through Volley, so region results arrive later through callbacks, not as return values.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class CountryInfo {

    /**
     * Starts as "" and is only replaced by optString(..., "") results, so getCmpRegion never
     * returns null; it returns "" until a location response arrives.
     */
    private String cmpRegion = "";
    /**
     * Same rule as cmpRegion: "" until getRegionInfo succeeds. fetchCountryCode does not read this
     * field.
     */
    private String countryCode = "";
    /**
     * Only one listener is kept; a later setCountryCodeListener call replaces the earlier one.
     */
    public CountryCodeListener countryCodeListener; // 3rd register listener 4 fetch countrycode
    /**
     * Filled only through setIp, so fetchClientIP returns "" until then.
     */
    private String ip = "";
    private static final String LOG_TAG = "CountryInfo";

    private CountryInfo(){

    }

    /**
     * The instance is created when Single is first loaded, which is the first getInstance call.
     * JVM class initialisation runs that creation once, even when several threads make the first
     * call at the same time.
     */
    public static CountryInfo getInstance(){
        return Single.instance;
    }

    private static class Single {
        private static CountryInfo instance = new CountryInfo();
    }

    //add listener for fetching country code
    public void setCountryCodeListener(CountryCodeListener countryCodeListener) {
        this.countryCodeListener = countryCodeListener;
    }

    /**
     * No request is made here. The value already held in ContextConstantUtils.country_code is
     * forwarded at once, and it may be null or empty.
     */
    public void fetchCountryCode() {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("[fetchCountryCode] fetchCountryCode, countryCode = " + ContextConstantUtils.country_code)
                .build());
        onFetchCountryCodeResult(ContextConstantUtils.country_code);
    }

    /**
     * Without a listener the value is dropped and only an error log is written, so the listener
     * has to be registered before fetchCountryCode is called.
     */
    public void onFetchCountryCodeResult(String countryCode) {
        if(null != countryCodeListener) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format(Locale.getDefault(),"[fetchCountryCode] fpcs response give callback, countryCode = %s", countryCode))
                    .build());
            countryCodeListener.onFetchCountryCodeResult(countryCode);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[fetchCountryCode] addFetchCountryCodeListener method is not implemented")
                    .build());
        }
    }


    //get cmpRegion
    public String getCmpRegion() {
        return cmpRegion;
    }

    //get countryCode
    public String getCountryCode() {
        return countryCode;
    }

    //get clientIP
    public String fetchClientIP(){
        return ip;
    }

    public void setIp(String ip){
        this.ip = ip;
    }

    public interface CountryCodeListener {
        void onFetchCountryCodeResult(String countryCode);
    }

    private interface Callback {
        void onSuccess(String cmpRegion);

        void onFailed(CGError error);
    }

    /**
     * In the shown calls exactly one argument is non-null: the response object on success, or the
     * error on failure.
     */
    public interface CGFetchRegionInfoCallback {
        void onFetchRegionInfo(JSONObject jsonObject, CGError error);
    }

    /**
     * Two-step path used when no FPCS domain is configured. This GET returns a JSON object, and
     * its request_country_info_url is then queried by getRegionInfo with the same callback.
     */
    private void getRegionInfoDomain(final CountryInfo.CGFetchRegionInfoCallback callback){
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("[getRegionInfoDomain] start function")
                .build());

        CGJsonRequest cgJsonRequest = getCgJsonRequest(CGUrlConfigHolder.getFpcsDomainUrl(), callback);

        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.CORE_MODULE;
        cgJsonRequest.setNetworkExtendedParameters(networkExtendedParameters);
        // Volley's DefaultRetryPolicy adds timeout × multiplier on each retry. With 2500 ms, 2
        // retries and multiplier 1, the three attempts time out after 2500, 5000 and 10000 ms.
        cgJsonRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
        NetworkUtils.add(cgJsonRequest);
    }

    private CGJsonRequest getCgJsonRequest(String fpcsDomainUrl, CountryInfo.CGFetchRegionInfoCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cdn_request");
        return new CGJsonRequest(Request.Method.GET, fpcsDomainUrl, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // If the body is null or lacks request_country_info_url, the chain stops here and
                // the callback receives no result.
                if (null == response) {
                    return;
                }
                if (response.has("request_country_info_url")) {
                    String requestCountryInfoUrl = response.optString("request_country_info_url");
                    getRegionInfo(requestCountryInfoUrl, callback);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != callback) {
                    // The shared CGError.FailedToConnectToAccountServer constant is reused with
                    // its extra set to the Volley message, so the extra holds the most recent
                    // failure text.
                    CGError cgError = CGError.FailedToConnectToAccountServer;
                    cgError.setExtra(error.getMessage());
                    callback.onFetchRegionInfo(null, cgError);
                }
            }
        });
    }

    public void fetchRegionInfo(final CGFetchRegionInfoCallback callback){
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("[fetchRegionInfo] start function")
                .build());
        // The configured domain is joined to "api/location/" with no separator, so it must already
        // end in a slash for the path to be well formed.
        if(TextUtils.isEmpty(RuntimeConstantsUtils.getConfigFPCSDomain())){
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[fetchRegionInfo] ConfigFPCSDomain is null")
                    .build());
            getRegionInfoDomain(callback);
        }else{
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[fetchRegionInfo] ConfigFPCSDomain is not null")
                    .build());
            getRegionInfo(RuntimeConstantsUtils.getConfigFPCSDomain() + "api/location/", callback);
        }
    }

    private void getRegionInfo(String constantFPCSDomainUrl, final CountryInfo.CGFetchRegionInfoCallback callback){
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("[getRegionInfo] start function")
                .build());

        // The context is used only for the game version lookup below.
        final Context context = ContextConstantUtils.getActiveContext();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("version", configVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        String gameVersion = DeviceUtils.getGameVersionName(context);
        // A missing version, or one rejected by LibStringUtil.isMoreDigitVersion, is replaced by
        // "0.0.1" so that game_version is always sent.
        if(TextUtils.isEmpty(gameVersion) || !LibStringUtil.isMoreDigitVersion(gameVersion)){
            gameVersion = "0.0.1";
        }
        params.put("game_version", gameVersion);
        // The same Android ID is sent twice, as android_id and as device_id.
        params.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        params.put("device", RuntimeConstantsUtils.getPlatform());
        params.put("service_name", "request_config");
        params.put("device_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        // countryCode and cmpRegion change only in onSuccess, so a failed request leaves their
        // previous values in place.
        CGURLRequestUtils.CGJsonRequest(5, constantFPCSDomainUrl, params, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject res) {
                // The "" defaults mean a response missing either key resets that field to ""
                // rather than keeping the old value.
                countryCode = res.optString("country_code", "");
                cmpRegion = res.optString("cmp_region", "");
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format(Locale.getDefault(),"[fetchRegionInfo] fpcs response give callback, countryCode = %s", countryCode))
                        .build());
                // network_time_ms is stripped before the object reaches the caller. The caller
                // receives this same instance, so its changes also affect res.
                res.remove("network_time_ms");
                if (null != callback) {
                    callback.onFetchRegionInfo(res, null);
                }
            }

            @Override
            public void onFail(CGError error) {
                if (null != callback) {
                    callback.onFetchRegionInfo(null, error);
                }
            }
        });
    }
}
