package com.caltanix.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.biproxy.BIDataInfo;

import java.util.Locale;

/**
 * Process-wide runtime values: the environment, the game's language, the config (FPCS) and
 * passport endpoints and the BI identity. The environment comes from the manifest at pre-init and
 * may be replaced by the game's {@link CGSettings} at install; the endpoints come from the
 * built-in URL config and the server config.
 */
public class RuntimeConstantsUtils {

    /**
     * Version of the config protocol sent as {@code version}. From "3.0" on, the server returns
     * {@code config_set} AES-encrypted with the game key.
     */
    public static final String CONFIG_VERSION = "4.0";

    /**
     * Platform name sent as {@code device}.
     */
    public static final String PLATFORM = "android";

    /**
     * Value of the {@code ver} query parameter of the China passport client URL.
     */
    public static String chinaPassportVersion = "1";

    /**
     * Each field is volatile so that values written on one thread are seen on others. Related
     * pairs, such as environment and production, are not updated together atomically.
     */
    private static volatile String environment = "sandbox";
    private static volatile boolean production = false;
    private static volatile String languageCode;
    private static volatile String configEndpoint;
    private static volatile String configEndpointBackup;
    private static volatile boolean useBackup = false;
    private static volatile String passportClientEndpoint;
    private static volatile BIDataInfo biDataInfo;

    private RuntimeConstantsUtils() {
    }

    /**
     * Applies the game's install settings: a set environment replaces the manifest's (and the
     * production flag with it), a set language code becomes the game language. Null settings or
     * unset values change nothing.
     *
     * @param settings the settings passed to {@code CGSdk.install}
     */
    public static void update(CGSettings settings) {
        if (settings == null) {
            return;
        }
        CGSettings.EnviromentType type = settings.getEnvironment();
        if (type != null) {
            // Locale.ROOT keeps the lowercasing independent of the device locale, so "Production"
            // always becomes "production", even under a Turkish locale.
            setEnvironment(type.name().toLowerCase(Locale.ROOT));
            // The production flag is set from the enum, not from the lowercased name.
            setProduction(type == CGSettings.EnviromentType.Production);
        }
        // An empty language code keeps the value set earlier, if there is one.
        if (!TextUtils.isEmpty(settings.getLanguageCode())) {
            languageCode = settings.getLanguageCode();
        }
    }

    /**
     * @return "sandbox" or "production"; "sandbox" until set
     */
    public static String getEnvironment() {
        return environment;
    }

    /**
     * @param env the environment name, "sandbox" or "production"
     */
    public static void setEnvironment(String env) {
        // Null or empty text is ignored, so the environment is never left empty.
        if (!TextUtils.isEmpty(env)) {
            environment = env;
        }
    }

    /**
     * @return whether this is the production environment
     */
    public static boolean isProduction() {
        return production;
    }

    /**
     * @param isProduction whether this is the production environment
     */
    public static void setProduction(boolean isProduction) {
        production = isProduction;
    }

    /**
     * @return the game's language code from the install settings, or the device language in the
     *         SDK's code form (see {@code DeviceUtils.getLanguage}) when the game set none
     */
    public static String getLanguageCode() {
        if (!TextUtils.isEmpty(languageCode)) {
            return languageCode;
        }
        // This is not cached, so it follows the device locale as it is at each call.
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    /**
     * @return {@value #PLATFORM}
     */
    public static String getPlatform() {
        return PLATFORM;
    }

    /**
     * @return {@value #CONFIG_VERSION} (the constant itself, so callers may compare it by reference)
     */
    public static String getConfigVersion() {
        return CONFIG_VERSION;
    }

    /**
     * The config endpoint. The built-in URL config already holds one URL per environment, so the
     * argument does not select anything; it is accepted for the callers' form.
     *
     * @param env the environment name (not used)
     * @return the config request URL, or null before one is set
     */
    public static String getConfigEndpoint(String env) {
        return configEndpoint;
    }

    /**
     * @param endpoint the config request URL (from the built-in URL config or the reachable FPCS
     *                 host)
     */
    public static void setConfigEndpoint(String endpoint) {
        configEndpoint = endpoint;
    }

    /**
     * @return the origin of the config endpoint with a trailing "/", e.g.
     *         "https://config.example.com/" for "https://config.example.com/api/config"; null while
     *         no endpoint is set
     */
    public static String getConfigFPCSDomain() {
        if (TextUtils.isEmpty(configEndpoint)) {
            return null;
        }
        Uri uri = Uri.parse(configEndpoint);
        // A relative or malformed endpoint, with no scheme or no host, gives null rather than a
        // broken origin.
        if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getEncodedAuthority())) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
    }

    /**
     * @return the backup config URL set by the game, or null
     */
    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    /**
     * @param endpoint the backup config URL, used when the main config host is unreachable
     */
    public static void setConfigEndpointBackup(String endpoint) {
        configEndpointBackup = endpoint;
    }

    /**
     * @return whether config requests go to the backup endpoint
     */
    public static boolean isUseBackup() {
        return useBackup;
    }

    /**
     * @param backup whether config requests go to the backup endpoint
     */
    public static void setUseBackup(boolean backup) {
        useBackup = backup;
    }

    /**
     * @return the passport URL for client calls, from the account config; null before it is set
     */
    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    /**
     * @param endpoint the passport URL for client calls
     */
    public static void setPassportClientEndpoint(String endpoint) {
        passportClientEndpoint = endpoint;
    }

    /**
     * The passport URL for server-side calls. It follows the client URL: a
     * {@code .../client_api.php?...} URL becomes {@code .../server_api.php} (the same pair the
     * China balancer uses); any other client URL serves both kinds of call.
     *
     * @return the server passport URL, or null before the client URL is set
     */
    public static String getPassportServerEndpoint() {
        // The volatile field is read once into a local, so the null check and the substring work
        // on the same value even if another thread sets a new URL in between.
        String client = passportClientEndpoint;
        if (client == null) {
            return null;
        }
        int index = client.indexOf("client_api.php");
        if (index < 0) {
            return client;
        }
        return client.substring(0, index) + "server_api.php";
    }

    /**
     * @return the China passport client URL; China builds take it from the same account config
     *         as the global one, so this is {@link #getPassportClientEndpoint()}
     */
    public static String getChinaPassportClientEndpoint() {
        return getPassportClientEndpoint();
    }

    /**
     * @return the China passport server URL, derived like {@link #getPassportServerEndpoint()}
     */
    public static String getChinaPassportServerEndpoint() {
        return getPassportServerEndpoint();
    }

    /**
     * @return the BI identity published by the BI module, or null before it starts
     */
    public static BIDataInfo getBiDataInfo() {
        return biDataInfo;
    }

    /**
     * @param info the BI identity (app tag, key, data version, endpoint)
     */
    public static void setBiDataInfo(BIDataInfo info) {
        biDataInfo = info;
    }
}
