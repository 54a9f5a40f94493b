// Stand-in for the torrotra ad SDK's confirm dialog (com.torrotra.sdk.ling.ic.bh.util.DialogUtils): an AlertDialog whose buttons call the callback.
package com.torrotra.sdk.ling.ic.bh.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.torrotra.sdk.ling.ic.bh.h5.AdSdkH5Helper;

public class DialogUtils {
    public static void show(Activity activity, String message, AdSdkH5Helper.DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", (d, w) -> callback.sure())
                .setNegativeButton("取消", (d, w) -> callback.cancel())
                .show();
    }
}
