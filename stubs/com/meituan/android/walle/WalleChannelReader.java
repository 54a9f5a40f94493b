// Stand-in for Meituan Walle's APK channel reader; this build's APK carries no channel block, so it answers null.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    public static String getChannel(Context context) {
        return null;
    }
}
