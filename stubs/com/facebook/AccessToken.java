// Stand-in for the Facebook SDK's com.facebook.AccessToken (a sign-in service, not rebuilt here): the token that the
// LoginManager stand-in hands out for the account the device's user signs in with, and the current one.
package com.facebook;

/**
 * A Facebook user's access token.
 */
public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;

    /**
     * @param token  the token string
     * @param userId the Facebook user it was made for
     */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    /** @return the token string */
    public String getToken() {
        return token;
    }

    /** @return the Facebook user id */
    public String getUserId() {
        return userId;
    }

    /** @return the signed-in user's token, or null */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** @param accessToken the signed-in user's token, or null when no one is signed in */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** @return whether a user is signed in */
    public static boolean isCurrentAccessTokenActive() {
        // Tokens here never expire, so any current token counts; Facebook also requires it
        // unexpired.
        return current != null;
    }
}
