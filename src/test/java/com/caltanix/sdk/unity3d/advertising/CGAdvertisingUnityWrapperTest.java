/*
 * Drives advertising through the wrapper with a recording Unity callback against a local ad
 * network. Each test starts with a player logged in and a fresh callback whose install messages
 * are already cleared. Tests load an ad, wait for callbacks by name, and check the loaded state,
 * income notices, rewards and error codes. Rewarded ad revenue is also followed to the BI events
 * the stub server receives.
 */
package com.caltanix.sdk.unity3d.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.ads.LocalAdNetwork;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountCalls;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.typecollection.BiSingleEventName;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.BiRoutes;

/**
 * The advertising jobs as the game's C# side calls them: CGAdvertisingUnityWrapper with a CGAdvertisingUnityCallBack,
 * reaching the module "advertising" that the start loads (example/server/modules/advertising.json: adapter max) and
 * its MAX helper. Unity's codes: platform 4 MaxAd, 2 AdmobAd; duty 0 RewardAd, 1 InterstitialAd.
 */
@RunWith(RobolectricTestRunner.class)
public class CGAdvertisingUnityWrapperTest {

    private static final int MAX = 4;
    private static final int ADMOB = 2;
    private static final int REWARD = 0;
    private static final int INTERSTITIAL = 1;

    /**
     * Replaced in every setup, so callbacks from one test don't reach the next.
     */
    private UnityAdCalls unity;

    @Before
    public void start() {
        GameHost.install();
        // Guest login happens only when no player is logged in, so a session left by an earlier
        // test is reused.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            AccountCalls.guestLogin();
        }
        unity = UnityAdCalls.install();
    }

    @After
    public void restoreTheAdNetwork() {
        // Clears the reward and revenue a test set on the local network.
        LocalAdNetwork.reset();
    }

    @Test
    public void theInstallStartsMaxWithTheGamesKeyAndTheModuleConfig() {
        AppLovinSdk sdk = AppLovinSdk.getInstance(ContextConstantUtils.getActiveContext());
        assertEquals("example-applovin-sdk-key-1001", sdk.getInitializationConfiguration().getSdkKey());
        assertEquals("max", sdk.getInitializationConfiguration().getMediationProvider());
        assertTrue(sdk.getSettings().isMuted());
        // The module config has MAX skip automatic retries for interstitials and start muted.
        assertEquals("INTER", sdk.getSettings().getExtraParameters().get("disable_auto_retry_ad_formats"));

        assertTrue(CGAdvertisingUnityWrapper.isModuleInstalled(MAX));
        // Only the MAX module is installed; AdMob reports not installed.
        assertFalse(CGAdvertisingUnityWrapper.isModuleInstalled(ADMOB));
    }

    @Test
    public void aRewardedAdLoadsShowsGivesItsRewardAndReportsItsRevenue() throws Exception {
        LocalAdNetwork.setReward("gems", 5);
        LocalAdNetwork.setRevenue(0.025);
        // Counts the ad_revdata events already present, so the check below needs a new one
        // whatever earlier tests sent.
        int biBefore = adRevenueEvents().size();

        CGAdvertisingUnityWrapper.loadRewardAd(MAX, "rv-job");
        JSONObject loaded = unity.await("onAdLoaded");
        assertEquals("RewardAd", loaded.getString("advertisingFunction"));
        assertEquals("rv-job", loaded.getString("adUnitId"));
        assertTrue(CGAdvertisingUnityWrapper.isRewardAdLoaded(MAX, "rv-job"));

        CGAdvertisingUnityWrapper.showRewardAd(MAX, "rv-job");
        assertEquals("rv-job", unity.await("onAdShown").getString("adUnitId"));
        // The income data is a JSON string nested inside the callback and parsed a second time.
        JSONObject income = new JSONObject(unity.await("OnAdIncomeNotice").getString("adIncomeData"));
        assertEquals(0.025, income.getDouble("cg_amount_usd"), 1e-9);
        assertEquals("REWARDED", income.getString("cg_adunit_format"));
        assertEquals("rv-job", income.getString("cg_id"));
        JSONObject reward = unity.await("onRewarded");
        assertEquals("rv-job", reward.getString("adUnitId"));
        assertEquals("gems", reward.getString("name"));
        assertEquals(5.0, reward.getDouble("amount"), 0);
        unity.await("onAdClosed");
        // Closing a shown rewarded ad uses it up, so it no longer reports as loaded.
        assertFalse(CGAdvertisingUnityWrapper.isRewardAdLoaded(MAX, "rv-job"));

        // Waits up to 10 seconds, since BI events reach the stub server asynchronously.
        assertTrue("no ad revenue reached BI: " + BiRoutes.biEvents(),
                GameHost.waitFor(() -> adRevenueEvents().size() > biBefore, 10000));
        String event = adRevenueEvents().get(adRevenueEvents().size() - 1).json.toString();
        // The revenue of 0.025 reaches BI as 25000 (0.025 × 1,000,000). This is a substring check
        // on the whole event.
        assertTrue(event, event.contains("rv-job") && event.contains("25000"));
    }

    @Test
    public void anInterstitialLoadsAndShowsWithoutAReward() throws Exception {
        CGAdvertisingUnityWrapper.loadAd(MAX, INTERSTITIAL, "inter-job");
        assertEquals("InterstitialAd", unity.await("onAdLoaded").getString("advertisingFunction"));
        assertTrue(CGAdvertisingUnityWrapper.isAdLoaded(MAX, INTERSTITIAL, "inter-job"));
        // Loaded state is kept per ad type: the same unit id under the reward type reports not
        // loaded.
        assertFalse(CGAdvertisingUnityWrapper.isAdLoaded(MAX, REWARD, "inter-job"));

        CGAdvertisingUnityWrapper.showAd(MAX, INTERSTITIAL, "inter-job");
        assertEquals("InterstitialAd", unity.await("onAdShown").getString("advertisingFunction"));
        JSONObject income = new JSONObject(unity.await("OnAdIncomeNotice").getString("adIncomeData"));
        assertEquals("INTER", income.getString("cg_adunit_format"));
        unity.await("onAdClosed");
        // Checks every callback still recorded, so an onRewarded at any point would fail the test.
        assertTrue(unity.calls.stream().noneMatch(c -> "onRewarded".equals(c.optString("callback_function_name"))));
    }

    @Test
    public void preloadingIsAnsweredAsUnsupportedByMax() throws Exception {
        // The trailing 2 is passed through to the preload. MAX rejects preloading with
        // AdUnsupportedMediationType, and showing a preloaded ad fails the same way.
        CGAdvertisingUnityWrapper.preloadAd(MAX, REWARD, "pre-job", 2);
        assertEquals(CGError.AdUnsupportedMediationType.getErrCode(), unity.awaitErrorCode("onAdFailedToPreload"));
        assertFalse(CGAdvertisingUnityWrapper.hasPreAdLoaded(MAX, REWARD, "pre-job"));
        CGAdvertisingUnityWrapper.showPreAd(MAX, REWARD, "pre-job");
        assertEquals(CGError.AdUnsupportedMediationType.getErrCode(), unity.awaitErrorCode("onAdFailedToShow"));
    }

    @Test
    public void theDebuggerEntryOpensMaxsMediationDebugger() {
        CGAdvertisingUnityWrapper.ShowMaxDebuggerTool();
        // Checks for the debugger through the AppLovinSdk log tag.
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(l -> l.msg.startsWith("mediation debugger")));
        // The AdMob helper is not in the build: its entry ends quietly.
        CGAdvertisingUnityWrapper.admobTestSuit();
        GameHost.settle();
        // After settling, no Unity callback arrived from either entry.
        assertTrue(unity.calls.isEmpty());
    }

    @Test
    public void loginAndLogoutReachMaxAsItsUserIdentifier() {
        // Fetched once; the same settings object is read after both logout and login.
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(ContextConstantUtils.getActiveContext()).getSettings();
        try {
            AccountCalls.logout();
            // Logging out clears MAX's user identifier to an empty string, and a guest login sets
            // it to the new fpid.
            assertEquals("", settings.getUserIdentifier());
            String fpid = AccountCalls.guestLogin();
            assertEquals(fpid, settings.getUserIdentifier());
        } finally {
            // Leaves a player logged in even when an assertion above fails.
            if (!CGAccount.getInstance().isUserLoggedIn()) {
                AccountCalls.guestLogin();
            }
        }
    }

    private static List<BiRoutes.Event> adRevenueEvents() {
        // Keeps only BI events tagged ad_revdata, in the order the server received them.
        return BiRoutes.biEvents().stream()
                .filter(e -> BiSingleEventName.ad_revdata.getTag().equals(e.tag))
                .collect(Collectors.toList());
    }
}
