// Stand-in for the Douyin open SDK's response base (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;
}
