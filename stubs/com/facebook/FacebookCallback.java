// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (a sign-in service, not rebuilt here).
package com.facebook;

/**
 * Hears how a Facebook flow ended.
 *
 * @param <RESULT> the result type
 */
public interface FacebookCallback<RESULT> {
    /** @param result the flow's result */
    void onSuccess(RESULT result);

    /** The user cancelled. */
    void onCancel();

    /** @param error what went wrong */
    void onError(FacebookException error);
}
