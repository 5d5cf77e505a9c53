// Stand-in for the consentmanager SDK's CmpConfig object (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.consentlayer.model;

/**
 * The one consent configuration: code id, app name, domain, language and debug mode.
 */
public final class CmpConfig {
    /** The single instance. */
    public static final CmpConfig INSTANCE = new CmpConfig();

    private String id;
    private String appName;
    private String domain;
    private String language;
    private boolean debugMode;

    private CmpConfig() {
    }

    /** Sets the consent code id. */
    public void setId(String id) {
        this.id = id;
    }

    /** Sets the app name shown in the layer. */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Sets the server domain. */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** Sets the layer language, such as "EN". */
    public void setLanguage(String language) {
        this.language = language;
    }

    /** Turns debug mode on or off. */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** @return the consent code id */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "CmpConfig{id=" + id + ", appName=" + appName + ", domain=" + domain
                + ", language=" + language + ", debugMode=" + debugMode + "}";
    }
}
