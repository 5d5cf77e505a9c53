/*
 * Manages the SDK's localized strings: the chosen game language code and one in-memory
 * StringValuesBean built from an fp__strings.xml file. Strings come from three sources. The first
 * is a local database cache keyed by a resource md5 and a resource-folder language code. The
 * second is a CDN file fetched when the cache misses, and the third is bundled assets read through
 * setDefaultResource. The md5 is kept in local storage under "resource_md5". requestResourceMd5
 * refreshes it from the CDN config.json and then loads strings, while setGameLanguage switches the
 * Android resource locale before loading. XML is converted to JSON with XmlToJson, and the bean is
 * built from its resources.string array.
 */
package com.caltanix.sdk.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageResourceUtils implements Proguard {
    private static final String LOG_TAG = "LanguageResourceUtils";

    /**
     * Filled lazily from RuntimeConstantsUtils by getGameLanguageCode whenever it is null or
     * empty.
     */
    private static String gameLanguageCode;
    /**
     * The single bean returned by getStringBean; it is replaced only by non-null values through
     * setStringBean.
     */
    private static StringValuesBean stringBean;
    /**
     * Used as the md5 tag of the bean built from bundled assets in setDefaultResource.
     */
    public static final String RESOURCE_MD5 = "cb98cefe9edc12b878739a2b26546e1a";

    /**
     * The locale change goes through Resources.updateConfiguration on the active context's
     * resources. Strings are then loaded for the stored md5 and the new code.
     */
    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        LogUtil.terminal(new CGNormalReportLog.Builder("LanguageResourceUtils", CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("setGameLanguage")
                .eTag("sdk-set-language")
                .eventParams("language :" + language)
                .logs("setGameLanguage language code = " + language)
                .build());
        // May be null for a language SystemUtil has no code for. In that case the locale is left
        // unchanged and null is stored, so the next getGameLanguageCode falls back to the runtime
        // default.
        String languageCode = SystemUtil.getLanguageCode(language);
        setGameLanguageCode(languageCode);

        if (languageCode != null) {
            final Resources resources = ContextConstantUtils.getActiveContext().getResources();
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final Configuration config = resources.getConfiguration();

            // Chinese codes map to the predefined script locales. Any other code is used as a bare
            // language; for example, "fr" gives new Locale("fr") with no country.
            if (languageCode.equals("zh_CN")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (languageCode.equals("zh_TW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = new Locale(languageCode);
            }
            resources.updateConfiguration(config, metrics);
        }
        // Null until requestResourceMd5 has stored a value; a null md5 is passed on unchanged.
        String currentLanguageMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
        requestResource(currentLanguageMd5, languageCode);
    }


    /**
     * URL shape: <language resource
     * base>/<environment>/<md5>/android/values<suffix>/fp__strings.xml. The suffix is empty for
     * "en" and "-<code>" otherwise, so "fr" yields .../values-fr/fp__strings.xml.
     */
    private static String getLanguageResourceUrl(String md5, String languageCode) {
        if(TextUtils.isEmpty(languageCode)){
            languageCode = Locale.getDefault().getLanguage();
        }
        // The same language-to-folder mapping also appears in requestResource and
        // setDefaultResource. Changing one copy needs the same change in the others, or cache
        // keys, URLs and asset paths will not agree.
        String gameConcreteChineseLangCode = null;
        if (languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))) {
            gameConcreteChineseLangCode = "pt-rBR";
        }else if (languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))) {
            gameConcreteChineseLangCode = "zh-rCN";
        }else if(languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))) {
            gameConcreteChineseLangCode = "zh-rTW";
        }else if (languageCode.equals("zh")){
            String countryCode = Locale.getDefault().getCountry();
            if (countryCode.equals("CN")){   //zh-rCN
                gameConcreteChineseLangCode = "zh-rCN";
            }else{   //zh-rTW,zh-rMO,zh-rHK		 //zh-rSG
                gameConcreteChineseLangCode = "zh-rTW";
            }
        }else{
            gameConcreteChineseLangCode = languageCode;
        }

        //拼接路径
        String path = languageCode.equals("en") ? "" : String.format(Locale.getDefault(), "-%s", gameConcreteChineseLangCode);
        return String.format("%s/%s/android/values%s/fp__strings.xml", getResourceUrl(), md5, path);
    }

    private static String getResourceMd5Url() {
        return getResourceUrl() + "/config.json";
    }

    private static String getResourceUrl() {
        // Trailing slashes are stripped from the configured base before it is joined with "/" and
        // the environment.
        return StringUtils.removeTrailingSlashes(CGUrlConfigHolder.getLanguageResourceUrl())+"/"+RuntimeConstantsUtils.getEnvironment() ;
    }

    /**
     * A cache hit sets the bean synchronously and makes no request. A miss downloads the file and
     * fills both the cache and the bean when the response arrives. languageCode is first mapped to
     * the resource-folder form, and that form, not the raw code, keys the cache.
     */
    public static void requestResource(final String md5, String languageCode) {
        if(TextUtils.isEmpty(languageCode)){
            languageCode = Locale.getDefault().getLanguage();
        }
        String gameConcreteChineseLangCode = null;
        if (languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))) {
            gameConcreteChineseLangCode = "pt-rBR";
        }else if (languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))) {
            gameConcreteChineseLangCode = "zh-rCN";
        }else if(languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))) {
            gameConcreteChineseLangCode = "zh-rTW";
        }else if (languageCode.equals("zh")){
            String countryCode = Locale.getDefault().getCountry();
            if (countryCode.equals("CN")){   //zh-rCN
                gameConcreteChineseLangCode = "zh-rCN";
            }else{   //zh-rTW,zh-rMO,zh-rHK，zh-rSG
                gameConcreteChineseLangCode = "zh-rTW";
            }
        }else{
            gameConcreteChineseLangCode = languageCode;
        }

        if (CGDBInstance.getInstance().languageStrHasExist(md5,gameConcreteChineseLangCode)){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "requestResource hasExist md5:%s,langcode:%s", md5, languageCode));
            StringValuesBean valuesBean = CGDBInstance.getInstance().getStringBean(md5,gameConcreteChineseLangCode);
            setStringBean(valuesBean);
            return;
        }else{
            // This receives the already mapped code. getLanguageResourceUrl maps it again, which
            // leaves ordinary codes such as "fr" or "en" unchanged.
            String requestUrl = getLanguageResourceUrl(md5,gameConcreteChineseLangCode);
            // A final copy is needed because the anonymous listener can only capture effectively
            // final locals.
            final String finalLangCode = gameConcreteChineseLangCode;
            CGStringRequest resourceStringRequest = new CGStringRequest(Request.Method.GET, requestUrl, "", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (null == response) {
                        return;
                    }
                    XmlToJson builder = new XmlToJson.Builder(response).build();
                    JSONObject json = builder.toJson();
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json:" + LogUtil.getJsonFormate(json.toString(), ""));
                    try {
                        // Expects resources.string to be an array; a JSONException is printed and
                        // leaves both the cache and the current bean unchanged. Storing the bean
                        // under md5 and finalLangCode makes the next call with the same pair a
                        // cache hit.
                        StringValuesBean stringValuesBean = new StringValuesBean(md5, finalLangCode, json.getJSONObject("resources").getJSONArray("string"));
                        CGDBInstance.getInstance().addStringBean(stringValuesBean);
                        setStringBean(stringValuesBean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("requestProConfig error:" + error.getMessage())
                            .build());
                }
            });
            // Same Volley policy as the other requests: up to three attempts, timing out after
            // 2500, 5000 and 10000 ms.
            resourceStringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
            NetworkUtils.add(resourceStringRequest);
        }

    }

    /**
     * Only a response with a "resource" object leads to a string load. A changed resource.md5 is
     * saved first and the stored value is then read back, so a resource without md5 still loads
     * with the previously stored md5. Example: stored "A" and server sends "B"; "B" is saved, and
     * requestResource then misses the cache for "B" and downloads the file.
     */
    public static void requestResourceMd5() {
        String md5Url = getResourceMd5Url();
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cdn_request");
        CGJsonRequest cgJsonRequest = new CGJsonRequest(Request.Method.GET, md5Url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "response is " + response);
                if (response == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "response is null");
                    return;
                }

                try {
                    if (response.has("resource")) {
                        JSONObject resource = response.getJSONObject("resource");

                        if (resource.has("md5")) {
                            String md5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
                            String hisMd5 = resource.getString("md5");

                            if (TextUtils.isEmpty(md5) || !md5.equals(hisMd5)) {
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "resource_md5", hisMd5);
                            }
                        }

                        // Skipped when no md5 has ever been stored, since an empty md5 would give
                        // a cache key and URL with no version segment.
                        String currentMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
                        if (!TextUtils.isEmpty(currentMd5)) {
                            requestResource(currentMd5, getGameLanguageCode());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("requestProConfig error:" + error.getMessage())
                        .build());
            }
        });
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.TOOLS_MODULE;
        cgJsonRequest.setNetworkExtendedParameters(networkExtendedParameters);

        cgJsonRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1));
        NetworkUtils.add(cgJsonRequest);
    }

    /**
     * 设置默认的语言文件
     */
    public static void setDefaultResource() {
        // Loads synchronously from the app's assets: res/values/fp__strings.xml for "en",
        // otherwise res/values-<folder code>/fp__strings.xml. A missing file or bad XML is caught
        // and printed, and the current bean stays in place. The result is kept only in memory, not
        // in the database cache.
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("setDefaultResource call")
                .build());
        try {
            String languageCode = LanguageResourceUtils.getGameLanguageCode();
            if(TextUtils.isEmpty(languageCode)){
                languageCode = Locale.getDefault().getLanguage();
            }
            String gameConcreteChineseLangCode = null;
            if (languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))) {
                gameConcreteChineseLangCode = "pt-rBR";
            }else if (languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))) {
                gameConcreteChineseLangCode = "zh-rCN";
            }else if(languageCode.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))) {
                gameConcreteChineseLangCode = "zh-rTW";
            }else if (languageCode.equals("zh")){
                String countryCode = Locale.getDefault().getCountry();
                if (countryCode.equals("CN")){   //zh-rCN
                    gameConcreteChineseLangCode = "zh-rCN";
                }else{   //zh-rTW,zh-rMO,zh-rHK		 //zh-rSG
                    gameConcreteChineseLangCode = "zh-rTW";
                }
            }else{
                gameConcreteChineseLangCode = languageCode;
            }

            //拼接路径
            String path = String.format("res/values-%s/fp__strings.xml",gameConcreteChineseLangCode);
            if(languageCode.equals("en")){
                path = "res/values/fp__strings.xml";
            }
            InputStream inputStream = ContextConstantUtils.getActiveContext().getAssets().open(path);

            String xml = LibIOUtils.toString(inputStream, "UTF-8");

            XmlToJson builder = new XmlToJson.Builder(xml).build();
            JSONObject json = builder.toJson();
            StringValuesBean stringValuesBean = new StringValuesBean(RESOURCE_MD5, "en", json.getJSONObject("resources").getJSONArray("string"));
            LanguageResourceUtils.setStringBean(stringValuesBean);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Never returns null. Without a loaded bean it builds a new empty one on each call from the
     * stored md5 and the current language code.
     */
    public static StringValuesBean getStringBean() {
        String md5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
        if (stringBean == null) {
            return  new StringValuesBean(md5, LanguageResourceUtils.getGameLanguageCode(), new JSONArray());
        }
        return stringBean;
    }

    public static void setStringBean(StringValuesBean stringValuesBean) {
        if (stringValuesBean != null) {
            stringBean = stringValuesBean;
        }
    }

    /**
     * An empty value is treated like null, so setGameLanguageCode("") also makes the next call use
     * the runtime default.
     */
    public static String getGameLanguageCode() {
        if (TextUtils.isEmpty(gameLanguageCode)) {
            gameLanguageCode = RuntimeConstantsUtils.getLanguageCode();
        }
        return gameLanguageCode;
    }

    public static void setGameLanguageCode(String gameLanguageCode) {
        LanguageResourceUtils.gameLanguageCode = gameLanguageCode;
    }

    /**
     * Maps region forms to script tags. "zh_CN", "zh-CN" or any code containing "zh-Hans" (such as
     * "zh-Hans-CN") become "zh-Hans", and the matching Traditional forms become "zh-Hant". "in"
     * becomes "id", and anything else, such as "zh-HK", is returned unchanged. languageCode must
     * be non-null, since equals is called on it.
     */
    public static String getGameLang(String languageCode) {
        String gameLang = languageCode;
        if (languageCode.equals("zh_CN") || languageCode.equals("zh-CN") || languageCode.contains("zh-Hans")) {
            gameLang = "zh-Hans";
        } else if (languageCode.equals("zh_TW") || languageCode.equals("zh-TW") || languageCode.contains("zh-Hant")) {
            gameLang = "zh-Hant";
        } else if (languageCode.equals("in")) { // legacy code for Indonesian
            gameLang = "id";
        }

        return gameLang;
    }
}
