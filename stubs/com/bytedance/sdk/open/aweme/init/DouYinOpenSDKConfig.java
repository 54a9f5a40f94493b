// Stand-in for the Douyin open SDK's configuration (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

public class DouYinOpenSDKConfig {
    public final String clientKey;
    public final Context context;

    private DouYinOpenSDKConfig(String clientKey, Context context) {
        this.clientKey = clientKey;
        this.context = context;
    }

    public static class Builder {
        private String clientKey;
        private Context context;

        public Builder clientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public DouYinOpenSDKConfig build() {
            return new DouYinOpenSDKConfig(clientKey, context);
        }
    }
}
