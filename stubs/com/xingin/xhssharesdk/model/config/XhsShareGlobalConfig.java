// Stand-in for the Xiaohongshu share SDK's settings (the SDK talks to the XHS app, which is not here).
package com.xingin.xhssharesdk.model.config;

public class XhsShareGlobalConfig {
    public boolean enableLog;
    public boolean clearCacheWhenShareComplete;
    public String fileProviderAuthority;

    public XhsShareGlobalConfig setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        this.fileProviderAuthority = authority;
        return this;
    }
}
