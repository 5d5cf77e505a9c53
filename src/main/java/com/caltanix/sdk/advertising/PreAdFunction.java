package com.caltanix.sdk.advertising;

/**
 * Optional preload capability for an ad implementation, keyed by ad unit ID.
 */
public interface PreAdFunction {
    /**
     * 对广告进行预加载
     * @param count 预加载数量
     */
    void preloadAd(String adUnitId,int count);



    /**
     * 广告是否被预加载
     * @return 广告是否被预加载
     */
    boolean hasPreAdLoaded(String adUnitId);

    /**
     * 展示广告
     */
    void showPreAd(String adUnitId);

}
