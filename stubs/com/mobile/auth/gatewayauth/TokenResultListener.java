// Stand-in for the carrier one-tap sign-in SDK (Aliyun number authentication): its token callback.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
