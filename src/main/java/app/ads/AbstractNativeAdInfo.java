/*
 * Base for native ad info objects that answer platform and position-id queries from a position
 * bean, and pass resume, released and release calls to an adapter loader. Either reference may be
 * null: platform lookups then give null, the resume check gives true and the released check gives
 * false. Concrete subclasses implement whatever else the interface requires.
 */
package app.ads;

import com.torrotra.sdk.ling.ic.bh.ad.adapter.AdapterAdLoaderImp;
import com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo;
import com.torrotra.sdk.ling.ic.bh.api.bean.PosInfoBean;

public abstract class AbstractNativeAdInfo implements BHNativeAdInfo {
    private AdapterAdLoaderImp mAdAdapter;
    private PosInfoBean mPosInfo;

    public AbstractNativeAdInfo(PosInfoBean posInfo, AdapterAdLoaderImp adAdapter) {
        this.mPosInfo = posInfo;
        this.mAdAdapter = adAdapter;
    }

    @Override // com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo
    public String getPlatform() {
        if (this.mPosInfo != null) {
            return this.mPosInfo.getPosPlatform();
        }
        return null;
    }

    @Override // com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo
    public int getPlatformIcon() {
        return 0;
    }

    @Override // com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo
    public String getPlatformPosId() {
        if (this.mPosInfo != null) {
            return this.mPosInfo.getThirdPosId();
        }
        return null;
    }

    @Override // com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo
    public boolean isActResume() {
        if (this.mAdAdapter != null) {
            return this.mAdAdapter.isActResume();
        }
        return true;
    }

    @Override // com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo
    public boolean isReleased() {
        if (this.mAdAdapter != null) {
            return this.mAdAdapter.isReleased();
        }
        return false;
    }

    @Override // com.torrotra.sdk.ling.ic.bh.ad.bean.BHNativeAdInfo
    public void release() {
        // isReleased is checked first so that a second call does not release the adapter again.
        // Because isReleased can be overridden, a subclass also changes this guard.
        if (this.mAdAdapter != null && !isReleased()) {
            this.mAdAdapter.release();
        }
    }
}
