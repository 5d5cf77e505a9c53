package com.caltanix.sdk.shortlink.config;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * What a share link is built from: the short-link domain, the base link that carries the payload
 * into the app, the app's deep link and store ids, the sender and the game. Made with
 * {@link Builder}.
 */
public class CGSLFirebaseConfig {

    private final String deeplink;
    private final String androidPackageName;
    private final String appStoreId;
    private final String baseLink;
    private final String iosBundleId;
    private final String senderId;
    private final String domain;
    private final String appId;
    private final String dataVersion;
    private final String gameId;
    private final String payload;

    /**
     * Strings are immutable, so changing the builder after build() leaves this config unchanged.
     */
    private CGSLFirebaseConfig(Builder b) {
        deeplink = b.deeplink;
        androidPackageName = b.androidPackageName;
        appStoreId = b.appStoreId;
        baseLink = b.baseLink;
        iosBundleId = b.iosBundleId;
        senderId = b.senderId;
        domain = b.domain;
        appId = b.appId;
        dataVersion = b.dataVersion;
        gameId = b.gameId;
        payload = b.payload;
    }

    /**
     * Checks the fields a link cannot be built without: domain, base link, package name, sender
     * and game id.
     *
     * @param reasonOut receives the names of the missing fields
     * @return whether the config is complete
     */
    public boolean isAvailable(StringBuilder reasonOut) {
        // The order of this array is the order the missing names appear in reasonOut.
        String[][] required = {{"domain", domain}, {"baseLink", baseLink}, {"androidPackageName", androidPackageName},
                {"senderId", senderId}, {"gameId", gameId}};
        boolean available = true;
        for (String[] field : required) {
            // Null and "" both count as missing; a value of only spaces counts as present. The
            // loop never stops early, so every missing field is reported.
            if (TextUtils.isEmpty(field[1])) {
                // reasonOut may be null; the check still runs and only the reason is dropped.
                if (reasonOut != null) {
                    // The flag also marks the first missing field, so only that one gets "missing:
                    // " and later ones get ", ". For example, a config lacking domain and gameId
                    // yields "missing: domain, gameId".
                    reasonOut.append(available ? "missing: " : ", ").append(field[0]);
                }
                available = false;
            }
        }
        return available;
    }

    /**
     * @return the short-link service domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return the base link with the payload and sender as query parameters, e.g.
     * {@code https://game.example/?payload=...&sender_id=...}
     */
    public String getLink() {
        // Only payload and senderId are URL-encoded; baseLink goes in as given, so a base link
        // ending in "/" gives "//?payload=". For example, payload "a b&c" becomes "a+b%26c".
        return baseLink + "/?payload=" + encode(payload) + "&sender_id=" + encode(senderId);
    }

    /**
     * @return the form parameters of the short-link build request
     */
    public Map<String, String> toRequestParams() {
        // Every key is always present, with "" for an unset field. The payload travels twice: raw
        // here and encoded inside "link".
        Map<String, String> params = new HashMap<>();
        params.put("link", getLink());
        params.put("deeplink", nonNull(deeplink));
        params.put("apn", nonNull(androidPackageName));
        params.put("ibi", nonNull(iosBundleId));
        params.put("isi", nonNull(appStoreId));
        params.put("sender_id", nonNull(senderId));
        params.put("app_id", nonNull(appId));
        params.put("data_version", nonNull(dataVersion));
        params.put("game_id", nonNull(gameId));
        params.put("payload", nonNull(payload));
        return params;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String encode(String s) {
        try {
            // Form encoding turns spaces into '+'. UTF-8 is a charset every Java platform must
            // support, so the catch only satisfies the checked exception.
            return URLEncoder.encode(nonNull(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Builds a {@link CGSLFirebaseConfig}; every setter takes a String and returns the builder.
     */
    public static class Builder {
        /**
         * The deep link can be set only through the constructor; every other field stays null
         * until its setter is called.
         */
        private final String deeplink;
        private String androidPackageName;
        private String appStoreId;
        private String baseLink;
        private String iosBundleId;
        private String senderId;
        private String domain;
        private String appId;
        private String dataVersion;
        private String gameId;
        private String payload;

        /**
         * @param deeplink the app's deep link (scheme link), may be empty
         */
        public Builder(String deeplink) {
            this.deeplink = deeplink;
        }

        /** @param v the Android package name @return this builder */
        public Builder androidPackageName(String v) {
            androidPackageName = v;
            return this;
        }

        /** @param v the App Store id @return this builder */
        public Builder appStoreId(String v) {
            appStoreId = v;
            return this;
        }

        /** @param v the base link that carries the payload @return this builder */
        public Builder baseLink(String v) {
            baseLink = v;
            return this;
        }

        /** @param v the iOS bundle id @return this builder */
        public Builder iosBundleId(String v) {
            iosBundleId = v;
            return this;
        }

        /** @param v the sharing user's id @return this builder */
        public Builder senderId(String v) {
            senderId = v;
            return this;
        }

        /** @param v the short-link service domain @return this builder */
        public Builder domain(String v) {
            domain = v;
            return this;
        }

        /** @param v the BI app tag @return this builder */
        public Builder appId(String v) {
            appId = v;
            return this;
        }

        /** @param v the BI data version @return this builder */
        public Builder dataVersion(String v) {
            dataVersion = v;
            return this;
        }

        /** @param v the game id @return this builder */
        public Builder gameId(String v) {
            gameId = v;
            return this;
        }

        /** @param v the payload the receiver gets @return this builder */
        public Builder payload(String v) {
            payload = v;
            return this;
        }

        /** @return the config */
        public CGSLFirebaseConfig build() {
            return new CGSLFirebaseConfig(this);
        }
    }
}
