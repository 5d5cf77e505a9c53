/*
 * Keeps, per ad unit, the time its current full-screen ad finished loading and uses that time to
 * judge readiness. loadAd clears the time and asks the subclass to load, AdEvents.onAdLoaded sets
 * it, and isAdLoaded needs both the subclass's isReady and an unexpired time before showAd lets
 * the subclass show. Showing, or failing to show, clears the time again. Each event is logged
 * through reportLifeCycleLog and then passed to whichever MAX delegate is set at that moment,
 * while onRevenuePaid sends each paid impression on to the revenue reports.
 */
package com.caltanix.sdk.advertising.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the MAX reward and interstitial functions share: loading and showing one full-screen ad
 * per ad unit, passing its events to the MAX helper's delegate, and sending what a shown ad
 * earned to the game and trace (CGAdvertising.sendDataToTGA), to BI (CGMaxHelper.sendDataToBi,
 * when is_send_revenue_to_bi is set) and to Adjust (CGAdjustHelper.reportAdMaxRevenueToAdjust,
 * when that module is in the build). A loaded ad older than CGAdvertising.EXPIRATION_INTERVAL
 * counts as not loaded.
 */
abstract class MaxFullscreenFunction implements AdFunction, Proguard {
    private static final String AD_SOURCE = "max";
    private static final String CURRENCY = "USD";
    /**
     * The MaxAd constant's name, given as the platform of every lifecycle log.
     */
    private static final String PLATFORM = CGAdvertising.CGAdvertisingType.MaxAd.name();
    /**
     * Named as a string and loaded by reflection in reportRevenueToAdjust, so this code compiles
     * without the marketing module.
     */
    private static final String ADJUST_HELPER = "com.caltanix.sdk.marketing.adjust.CGAdjustHelper";

    /**
     * The concrete function's tag, used both for lifecycle logs and for the revenue logs.
     */
    private final String tag;
    private final CGAdvertising.CGAdvertisingDuty duty;
    /**
     * Ad unit id to the millis at which its ad last loaded. No entry means no ad has loaded since
     * the last load request, show or failed show.
     */
    private final Map<String, Long> loadedAt = new ConcurrentHashMap<>();

    MaxFullscreenFunction(String tag, CGAdvertising.CGAdvertisingDuty duty) {
        this.tag = tag;
        this.duty = duty;
    }

    /** @return whether the unit's ad object has an ad loaded */
    abstract boolean isReady(String adUnitId);

    /** Creates the unit's ad object (with its listeners) if needed and loads it. */
    abstract void load(String adUnitId, Activity activity);

    /** Shows the unit's loaded ad. */
    abstract void show(String adUnitId);

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // Order matters: the empty check comes first, so isReady never looks up a null or empty
        // id. A ready ad whose time is older than EXPIRATION_INTERVAL still counts as not loaded.
        return !TextUtils.isEmpty(adUnitId) && isReady(adUnitId) && !isExpired(adUnitId);
    }

    @Override
    public void loadAd(String adUnitId) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // Without an activity no ad object can be made, so the delegate hears a load failure at
        // once and the stored time is left as it was.
        if (activity == null) {
            CGAdvertising.getInstance().reportLifeCycleLog(tag, adUnitId, PLATFORM, "loadAd", "ad-loaded-fail",
                    String.format("LoadTag,%s load fail: no current activity", duty.name()));
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdFailedToLoad(duty, adUnitId, CGError.MaxLoadingAdFail);
            }
            return;
        }
        // Drops the previous ad's time, so until onAdLoaded stores a new one, isExpired is false
        // for this unit.
        loadedAt.remove(adUnitId);
        load(adUnitId, activity);
    }

    @Override
    public void showAd(String adUnitId) {
        // No show is tried here. The failure log tells an expired ad from a missing one, and the
        // subclass's show only runs after this check has found a ready ad object.
        if (!isAdLoaded(adUnitId)) {
            CGAdvertising.getInstance().reportLifeCycleLog(tag, adUnitId, PLATFORM, "showAd", "ad-show-fail",
                    String.format("ShowTag,%s show fail: %s", duty.name(),
                            isExpired(adUnitId) ? "the loaded ad has expired" : "no ad loaded"));
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdFailedToShow(duty, adUnitId, CGError.AdShowBeforeAdLoaded);
            }
            return;
        }
        show(adUnitId);
    }

    /**
     * The ad object's events, passed to the MAX helper's delegate; each subclass hands one to its
     * ad objects (the reward function a subclass that also hears the reward).
     */
    class AdEvents implements MaxAdListener {
        @Override
        public void onAdLoaded(MaxAd ad) {
            String adUnitId = ad.getAdUnitId();
            // The time isExpired measures from; a later load of the same unit overwrites it.
            loadedAt.put(adUnitId, System.currentTimeMillis());
            CGAdvertising.getInstance().reportLifeCycleLog(tag, adUnitId, PLATFORM, "onAdLoaded", "ad-loaded",
                    String.format("LoadTag,%s loaded from %s", duty.name(), ad.getNetworkName()));
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdLoaded(duty, adUnitId);
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // No time to clear here, since loadAd removed it before the load began.
            CGAdvertising.getInstance().reportLifeCycleLog(tag, adUnitId, PLATFORM, "onAdLoadFailed", "ad-loaded-fail",
                    String.format("LoadTag,%s load fail: code %s, %s", duty.name(), error.getCode(), error.getMessage()));
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdFailedToLoad(duty, adUnitId, CGError.MaxLoadingAdFail);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // The shown ad is used up, so its time goes; otherwise a later check would judge the
            // unit by this ad's age.
            loadedAt.remove(ad.getAdUnitId());
            CGAdvertising.getInstance().reportLifeCycleLog(tag, ad.getAdUnitId(), PLATFORM, "onAdDisplayed", "ad-shown",
                    String.format("ShowTag,%s shown", duty.name()));
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdOpened(duty, ad.getAdUnitId());
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // As on a shown ad, the failed ad's time is dropped.
            loadedAt.remove(ad.getAdUnitId());
            CGAdvertising.getInstance().reportLifeCycleLog(tag, ad.getAdUnitId(), PLATFORM, "onAdDisplayFailed", "ad-show-fail",
                    String.format("ShowTag,%s show fail: code %s, %s", duty.name(), error.getCode(), error.getMessage()));
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdFailedToShow(duty, ad.getAdUnitId(), CGError.MaxShowAdFail);
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            CGAdvertising.getInstance().reportLifeCycleLog(tag, ad.getAdUnitId(), PLATFORM, "onAdClicked", "ad-clicked",
                    String.format("%s clicked", duty.name()));
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdClicked(duty, ad.getAdUnitId());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            CGAdvertising.getInstance().reportLifeCycleLog(tag, ad.getAdUnitId(), PLATFORM, "onAdHidden", "ad-closed",
                    String.format("%s closed", duty.name()));
            // The load-to-close cycle of this unit is over, so its report id is dropped.
            CGAdvertising.getInstance().removeReportId(ad.getAdUnitId());
            CGAdDelegate delegate = delegate();
            if (delegate != null) {
                delegate.onAdClosed(duty, ad.getAdUnitId());
            }
        }
    }

    void onRevenuePaid(MaxAd ad) {
        // Falls back to the duty name, e.g. InterstitialAd, when MAX gives no format.
        String format = ad.getFormat() != null ? ad.getFormat().getLabel() : duty.name();
        double revenue = ad.getRevenue();
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("ad-revenue-paid")
                .logs(String.format("%s revenue %s %s from %s, ad unit %s", duty.name(), revenue, CURRENCY,
                        ad.getNetworkName(), ad.getAdUnitId()))
                .build());
        // Game and trace get the revenue unchanged, with USD as its currency.
        CGAdvertising.getInstance().sendDataToTGA(AD_SOURCE, ad.getNetworkPlacement(), ad.getAdUnitId(), format,
                ad.getNetworkName(), revenue, CURRENCY, AppLovinSdk.VERSION);
        CGMaxHelper helper = CGMaxHelper.getInstance();
        // Example: a revenue of 0.0025 becomes 2500.0 for BI.
        if (helper.isSendDataToBi()) {
            // BI takes the revenue in millionths of the currency.
            helper.sendDataToBi(new BiEventBean(ad.getNetworkName(), revenue * 1E06, format, CURRENCY,
                    ad.getAdUnitId(), AD_SOURCE));
        }
        // Runs last, so a missing or failing Adjust module cannot stop the trace and BI reports.
        reportRevenueToAdjust(ad, revenue);
    }

    private void reportRevenueToAdjust(MaxAd ad, double revenue) {
        try {
            // By reflection, so the ad module runs without the marketing module in the build.
            Class<?> clz = Class.forName(ADJUST_HELPER);
            // getInstance is static, so it is invoked with a null target.
            Object adjustHelper = clz.getMethod("getInstance").invoke(null);
            // The lookup needs Double, not double, to match; revenue is boxed when passed, and the
            // last argument is sent as null.
            Method report = clz.getMethod("reportAdMaxRevenueToAdjust", Double.class, String.class, String.class, String.class);
            report.invoke(adjustHelper, revenue, ad.getNetworkName(), ad.getAdUnitId(), null);
        } catch (ClassNotFoundException e) {
            // No Adjust module in this build.
        } catch (Exception e) {
            // Any other failure, such as a missing method or an exception inside the report, is
            // logged at error level rather than thrown into MAX's callback.
            LogUtil.terminal(new CGNormalReportLog.Builder(tag, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("max revenue to adjust failed: " + e)
                    .build());
        }
    }

    private boolean isExpired(String adUnitId) {
        // ConcurrentHashMap takes no null keys, so a null id counts as having no time.
        Long at = adUnitId == null ? null : loadedAt.get(adUnitId);
        // No time means not expired, so readiness then rests on isReady alone. Example: loaded at
        // t and checked at t plus EXPIRATION_INTERVAL plus 1 ms is expired; checked exactly at the
        // interval it is not.
        return at != null && System.currentTimeMillis() - at > CGAdvertising.EXPIRATION_INTERVAL;
    }

    private CGAdDelegate delegate() {
        // Looked up on every event rather than stored, so a delegate set after the ad object was
        // made still hears it; callers null-check the result.
        return CGMaxHelper.getInstance().getDelegate();
    }
}
