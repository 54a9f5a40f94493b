// Stand-in for the torrotra ad SDK's adapter base (com.torrotra.sdk.ling.ic.bh.ad.adapter.AdapterAdLoaderImp; the in-tree copy waits in unbuilt/): the lifecycle state AbstractNativeAdInfo reads.
package com.torrotra.sdk.ling.ic.bh.ad.adapter;

public abstract class AdapterAdLoaderImp {
    protected boolean mIsActResume = true;
    protected boolean mIsReleased;

    public boolean isActResume() {
        return mIsActResume;
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public void release() {
        mIsReleased = true;
    }
}
