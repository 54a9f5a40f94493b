// Stand-in for the torrotra ad SDK's native ad info interface (com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo).
package com.torrotra.sdk.ling.ic.bh.ad.bean;

public interface BHNativeAdInfo {
    String getPlatform();

    int getPlatformIcon();

    String getPlatformPosId();

    boolean isActResume();

    boolean isReleased();

    void release();
}
