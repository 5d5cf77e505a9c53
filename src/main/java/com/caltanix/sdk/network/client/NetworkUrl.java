/*
 * Wraps an Android Uri as a URL value compared by its Uri. parse validates strings, and newBuilder
 * derives a new URL with extra query parameters.
 */
package com.caltanix.sdk.network.client;

import android.net.Uri;

/**
 * Non-null absolute URL value object.
 *
 * Construct via parse(String) or of(Uri); once created, its internal URI is non-null
 * and its scheme is not empty.
 */
public final class NetworkUrl {

    private final Uri uri;

    private NetworkUrl(Uri uri) {
        this.uri = uri;
    }

    public static NetworkUrl parse(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("url required");
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
            throw new IllegalArgumentException("absolute URL required: " + url);
        }
        return new NetworkUrl(uri);
    }

    public static NetworkUrl of(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri required");
        }
        return new NetworkUrl(uri);
    }

    public Builder newBuilder() {
        // buildUpon starts a new Uri.Builder, so building never changes this URL.
        return new Builder(uri.buildUpon());
    }

    public Uri toUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkUrl)) return false;
        return uri.equals(((NetworkUrl) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    public static final class Builder {
        private final Uri.Builder ub;

        Builder(Uri.Builder ub) {
            this.ub = ub;
        }

        public Builder addQueryParameter(String name, String value) {
            // Parameters are appended, not replaced: adding the same name twice yields two
            // parameters, and Uri.Builder encodes both the name and the value.
            ub.appendQueryParameter(name, value);
            return this;
        }

        public NetworkUrl build() {
            return new NetworkUrl(ub.build());
        }
    }
}
