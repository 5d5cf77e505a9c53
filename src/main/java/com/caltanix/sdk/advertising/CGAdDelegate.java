package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Callback contract for ad lifecycle events, forwarded from the mediation helper. The Max helper
 * may call onAdInited more than once: on SDK init success, on a repeated initialize call, and when
 * a delegate is set after init.
 */
public interface CGAdDelegate extends Proguard {

    /**
     * 由广告实现模块初始化完成后回调
     *
     * @param advertisingType 广告平台类型
     */
    void onAdInited(CGAdvertising.CGAdvertisingType advertisingType);

    /**
     * 广告实现模块初始化失败后回调
     *
     * @param error 失败原因
     */
    void onAdInitedFail(CGError error);


    /**
     * 广告加载成功后回调
     *
     * @param duty     广告大类型
     * @param adUnitId 广告位 ID
     */
    void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    /**
     * 广告加载失败后回调
     *
     * @param duty     广告大类型
     * @param adUnitId 广告位 ID
     * @param error    失败原因
     */
    void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error);


    /**
     * 广告位开始展示后回调
     *
     * @param duty     广告大类型
     * @param adUnitId 广告位 ID
     */
    void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    /**
     * 广告位点击事件回调
     *
     * @param adUnitId 广告位 ID
     */
    void onAdClicked(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    /**
     * 广告位关闭后回调
     *
     * @param duty     广告大类型
     * @param adUnitId 广告位 ID
     */
    void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    /**
     * 广告位展示失败后回调
     *
     * @param duty     广告大类型
     * @param adUnitId 广告位 ID
     * @param error    失败原因
     */
    void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error);

    /**
     * 用户获得奖励后回调
     *
     * @param rewardLabel  奖励名称
     * @param rewardAmount 奖励数量
     * @param adUnitId     发放奖励的广告位 ID
     */
    void onRewarded(String rewardLabel, double rewardAmount, String adUnitId);


    /**
     * Receives income data for an ad impression and returns an AdIncomeData; the use of the
     * returned value is not shown here.
     */
    AdIncomeData onAdIncomeNotice(AdIncomeData data);

}
