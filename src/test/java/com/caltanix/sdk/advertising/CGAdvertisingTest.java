/*
 * Drives ad failures through the Unity-facing wrapper and reads the game's callbacks from
 * UnityAdCalls, where a failure carries an "error" field that is itself a JSON string holding
 * errorCode. Each test starts installed with a user logged in, and LocalAdNetwork is reset after
 * it so a forced load failure does not leak into the next test.
 */
package com.caltanix.sdk.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.applovin.mediation.ads.LocalAdNetwork;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.AccountCalls;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.unity3d.advertising.CGAdvertisingUnityWrapper;
import com.caltanix.sdk.unity3d.advertising.UnityAdCalls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ways an ad does not show, as the game meets them through CGAdvertisingUnityWrapper (platform 4 MaxAd, duty 0
 * RewardAd): showing before a load, showing with no user logged in, a load the network fails and an empty ad unit.
 */
@RunWith(RobolectricTestRunner.class)
public class CGAdvertisingTest {

    private static final int MAX = 4;
    private static final int REWARD = 0;

    private UnityAdCalls unity;

    @Before
    public void start() {
        GameHost.install();
        // A user may remain from an earlier test, so a guest logs in only when none is logged in.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            AccountCalls.guestLogin();
        }
        // A fresh listener for the game-side ad callbacks is set for each test.
        unity = UnityAdCalls.install();
    }

    @After
    public void restoreTheAdNetwork() {
        LocalAdNetwork.reset();
    }

    @Test
    public void anAdShownBeforeItLoadedFailsToShow() throws Exception {
        CGAdvertisingUnityWrapper.showAd(MAX, REWARD, "never-loaded");
        // No load was made for this unit, so showing fails with AdShowBeforeAdLoaded.
        assertEquals(CGError.AdShowBeforeAdLoaded.getErrCode(), unity.awaitErrorCode("onAdFailedToShow"));
    }

    @Test
    public void aLoadedAdDoesNotShowWithNoUserLoggedIn() throws Exception {
        try {
            CGAdvertisingUnityWrapper.loadAd(MAX, REWARD, "rv-no-user");
            unity.await("onAdLoaded");
            // Logging out after the load makes the missing user, not the load, the cause of the
            // failed show.
            AccountCalls.logout();

            CGAdvertisingUnityWrapper.showAd(MAX, REWARD, "rv-no-user");
            JSONObject failed = unity.await("onAdFailedToShow");
            // The error field is a JSON string, parsed again to reach errorCode.
            assertEquals(CGError.AdmobShowAdFailNotLogin.getErrCode(),
                    new JSONObject(failed.getString("error")).getInt("errorCode"));
            assertEquals("rv-no-user", failed.getString("adUnitId"));
            // Lets pending work run so a late onAdShown would be in the recorded calls.
            GameHost.settle();
            assertFalse(unity.calls.toString().contains("onAdShown"));
        } finally {
            // Logs a guest back in even when an assertion fails, so later tests keep a user.
            AccountCalls.guestLogin();
        }
    }

    @Test
    public void aLoadTheNetworkFailsOrAnEmptyAdUnitReportsTheFailedLoad() throws Exception {
        // The network fails loads for this unit with 204 "No fill"; the SDK reports its own
        // MaxLoadingAdFail code, not 204.
        LocalAdNetwork.failLoads("rv-no-fill", 204, "No fill");
        CGAdvertisingUnityWrapper.loadAd(MAX, REWARD, "rv-no-fill");
        JSONObject failed = unity.await("onAdFailedToLoad");
        assertEquals("rv-no-fill", failed.getString("adUnitId"));
        assertEquals(CGError.MaxLoadingAdFail.getErrCode(), new JSONObject(failed.getString("error")).getInt("errorCode"));
        // A failed load leaves the unit not loaded.
        assertFalse(CGAdvertisingUnityWrapper.isAdLoaded(MAX, REWARD, "rv-no-fill"));

        CGAdvertisingUnityWrapper.loadAd(MAX, REWARD, "");
        // An empty ad unit id fails with MaxIdNullError.
        assertEquals(CGError.MaxIdNullError.getErrCode(), unity.awaitErrorCode("onAdFailedToLoad"));
    }
}
