package com.caltanix.sdk;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Install settings built by the game (from C# through AndroidJavaObject, so every member takes
 * plain types) and passed to {@link CGSdk#install}. Unset values are null, and
 * {@code RuntimeConstantsUtils.update} keeps the values read from the manifest for them.
 */
public class CGSettings implements Proguard {

    /**
     * SDK environment. The lower-cased name is the environment string used everywhere else
     * ("sandbox", "production").
     */
    public enum EnviromentType {
        /**
         * The constant names are the environment strings: value() and setEnvironment(String) both
         * use them, so renaming a constant changes what the game sends and what is logged.
         */
        Sandbox,
        Production;

        /**
         * @return the environment string, e.g. "production".
         */
        public String value() {
            // Locale.ROOT keeps the lower-casing the same under any device locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private EnviromentType environment;
    private String languageCode;

    /**
     * Settings with nothing set.
     */
    public CGSettings() {
    }

    /**
     * @param environment  "sandbox" or "production" (any case); null or empty leaves it unset.
     * @param languageCode the game's language code, e.g. "en"; may be null.
     */
    public CGSettings(String environment, String languageCode) {
        setEnvironment(environment);
        this.languageCode = languageCode;
    }

    /**
     * @return the chosen environment, or null when the game did not set one.
     */
    public EnviromentType getEnvironment() {
        return environment;
    }

    /**
     * @param environment the environment, or null to keep the manifest's.
     */
    public void setEnvironment(EnviromentType environment) {
        this.environment = environment;
    }

    /**
     * String form for C#: "sandbox" or "production" in any case.
     *
     * @throws IllegalArgumentException for another name.
     */
    public void setEnvironment(String environment) {
        // Empty is treated like null and leaves the manifest's value in force.
        if (TextUtils.isEmpty(environment)) {
            this.environment = null;
            return;
        }
        for (EnviromentType type : EnviromentType.values()) {
            if (type.name().equalsIgnoreCase(environment)) {
                this.environment = type;
                return;
            }
        }
        // An unknown name leaves the previous environment in place.
        throw new IllegalArgumentException("unknown environment: " + environment);
    }

    /**
     * @return the game's language code, or null.
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @param languageCode the game's language code, e.g. "en".
     */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * @return the settings as JSON text, used in install logs.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.NULL keeps the key in the text as null; putting a Java null would drop
            // the key.
            json.put("environment", environment == null ? JSONObject.NULL : environment.value());
            json.put("language_code", languageCode == null ? JSONObject.NULL : languageCode);
        } catch (JSONException ignored) {
            // keys are non-null literals
        }
        return json.toString();
    }
}
