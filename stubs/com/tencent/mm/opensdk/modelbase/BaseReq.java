// Stand-in for the WeChat OpenSDK (talks to the WeChat app, which is not here): only the members the app calls.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    public abstract int getType();
}
