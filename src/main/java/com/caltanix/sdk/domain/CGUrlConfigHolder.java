/*
 * Holds the SDK's service URLs in static fields, which initFromJson fills from a JSON
 * configuration and static getters read anywhere. initFromJson also passes fpcsConfigUrl to
 * RuntimeConstantsUtils.setConfigEndpoint, so it must run before code that needs that endpoint.
 * Until it runs, every getter returns null.
 */
package com.caltanix.sdk.domain;

import android.text.TextUtils;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.Gson;

public class CGUrlConfigHolder {
    private static String privacyPolicyUrl;
    private static String termsOfServiceUrl;
    private static String languageResourceUrl;
    private static String csLanguageResourceUrl;
    private static String countryCodeMappingUrl;
    private static String fpcsDomainUrl;
    private static String fpcsBackupDomainUrl;
    private static String fpcsConfigUrl;
    private static String pushEventReportUrl;
    private static String currentTimestampRequestUrl;
    private static String androidScheme;

    public CGUrlConfigHolder() {
    }

    /**
     * Null or empty input leaves all values unchanged. Otherwise every field is replaced, so a key
     * missing from the JSON resets its value to null, and malformed JSON makes Gson throw.
     */
    public static void initFromJson(String json) {
        if (json != null && !json.isEmpty()) {
            CGUrlConfig cgUrlConfig = new Gson().fromJson(json, CGUrlConfig.class);
            // Gson returns null for input such as the literal null or only whitespace, and nothing
            // is changed then.
            if (cgUrlConfig == null) {
                return;
            }
            privacyPolicyUrl = cgUrlConfig.privacyPolicyUrl;
            termsOfServiceUrl = cgUrlConfig.termsOfServiceUrl;
            languageResourceUrl = cgUrlConfig.languageResourceUrl;
            csLanguageResourceUrl = cgUrlConfig.csLanguageResourceUrl;
            countryCodeMappingUrl = cgUrlConfig.countryCodeMappingUrl;
            fpcsDomainUrl = cgUrlConfig.fpcsDomainUrl;
            fpcsBackupDomainUrl = cgUrlConfig.fpcsBackupDomainUrl;
            pushEventReportUrl = cgUrlConfig.pushEventReportUrl;
            currentTimestampRequestUrl = cgUrlConfig.currentTimestampRequestUrl;
            androidScheme = cgUrlConfig.androidScheme;
            fpcsConfigUrl = cgUrlConfig.fpcsConfigUrl;
            // Only this URL is forwarded here; the others are read through the getters.
            RuntimeConstantsUtils.setConfigEndpoint(fpcsConfigUrl);
        }
    }

    public static String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public static String getTermsOfServiceUrl() {
        return termsOfServiceUrl;
    }

    public static String getLanguageResourceUrl() {
        return languageResourceUrl;
    }

    public static String getCsLanguageResourceUrl() {
        return csLanguageResourceUrl;
    }

    public static String getCountryCodeMappingUrl() {
        return countryCodeMappingUrl;
    }

    public static String getFpcsDomainUrl(){
        return fpcsDomainUrl;
    }

    public static String getFpcsBackupDomainUrl() {
        return fpcsBackupDomainUrl;
    }

    public static String getFpcsConfigUrl() {
        return fpcsConfigUrl;
    }

    public static String getPushEventReportUrl() {
        return pushEventReportUrl;
    }

    public static String getCurrentTimestampRequestUrl() {
        return currentTimestampRequestUrl;
    }

    public static boolean isCurrentTimestampRequestUrl(String urlString) {
        return (TextUtils.isEmpty(urlString) ? false : urlString.equals(currentTimestampRequestUrl));
    }

    public static String getAndroidScheme(){
        return androidScheme;
    }

    /**
     * Gson fills these fields from JSON keys with exactly the same names, since no naming
     * annotations are used.
     */
    public static class CGUrlConfig {
        public String privacyPolicyUrl;
        public String termsOfServiceUrl;
        public String languageResourceUrl;
        public String csLanguageResourceUrl;
        public String countryCodeMappingUrl;
        public String fpcsConfigUrl;
        public String fpcsDomainUrl;
        public String fpcsBackupDomainUrl;
        public String pushEventReportUrl;
        public String currentTimestampRequestUrl;
        public String androidScheme;
    }
}
