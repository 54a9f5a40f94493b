// Stand-in for the Xiaohongshu share SDK's register callback (the SDK talks to the XHS app, which is not here).
package com.xingin.xhssharesdk.callback;

public interface XhsShareRegisterCallback {
    void onSuccess();

    void onError(int errorCode, String msg, Exception e);
}
