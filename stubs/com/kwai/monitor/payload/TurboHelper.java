// Stand-in for Kuaishou's Turbo (attribution) APK channel reader; no channel block here, so it answers null.
package com.kwai.monitor.payload;

import android.content.Context;

public class TurboHelper {
    public static String getChannel(Context context) {
        return null;
    }
}
