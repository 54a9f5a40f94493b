// Stand-in for ByteDance Hume (Douyin attribution) APK channel reader; no channel block here, so it answers null.
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return null;
    }
}
