/*
 * Contract for a platform adapter: setAd binds the ad, loadAdObject requests it and reports
 * through the callback, showAdObject renders it, and the remaining methods forward lifecycle,
 * shake clicks and release.
 */
package com.torrotra.sdk.ling.ic.bh.ad.adapter;

import app.ads.AdData;

import com.torrotra.sdk.ling.ic.bh.api.bean.PosInfoBean;

public interface AdapterAdLoader<T extends AdData> {

    /**
     * 广告加载
     */
    void loadAdObject(PosInfoBean posInfoBean, AdapterAdLoaderCallback callback);

    /**
     * 广告渲染,如渲染布局，设置广告view进容器中
     */
    void showAdObject();

    /**
     * 生命周期回调
     */
    void onPaused();

    /**
     * 生命周期回调
     */
    void onResumed();

    /**
     * 释放广告内部类
     */
    void release();

    /**
     * 处理摇一摇点击
     */
    void shakeClick();

    /**
     * 设置广告类
     */
    void setAd(T ad);

}
