// Stand-in for the torrotra ad SDK's logger (com.torrotra.sdk.ling.ic.bh.util.ALog): writes to android.util.Log.
package com.torrotra.sdk.ling.ic.bh.util;

import android.util.Log;

public class ALog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void innerD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void innerE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
