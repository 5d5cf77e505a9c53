package com.caltanix.sdk.unity3d;

import android.os.Bundle;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.Locale;

/**
 * Unity bridge for the account module.
 */
public class CGAccountWrapper implements Proguard {

    /**
     * True when Google Play Games can sign the player in without showing UI: the social module's
     * Play Games helper is loaded and reports the player signed in.
     */
    public static boolean canGoogleSilentLogin() {
        Bundle bundle = new Bundle();
        bundle.putString("social_type", CGAccountType.Googlepgs.getSocialType().toLowerCase(Locale.getDefault()));
        Object signedIn = CGDataControl.callApi("Social.isUserLoggedIn", new Class<?>[]{Bundle.class}, bundle);
        return Boolean.TRUE.equals(signedIn);
    }
}
