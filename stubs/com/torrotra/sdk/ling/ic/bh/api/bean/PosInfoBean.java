// Stand-in for the torrotra ad SDK's ad position config (com.torrotra.sdk.ling.ic.bh.api.bean.PosInfoBean).
package com.torrotra.sdk.ling.ic.bh.api.bean;

public class PosInfoBean {
    public String posPlatform;
    public String thirdPosId;
    public String expand;

    public String getPosPlatform() {
        return posPlatform;
    }

    public String getThirdPosId() {
        return thirdPosId;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
