// Stand-in for the Xiaohongshu share SDK's checks (the SDK talks to the XHS app, which is not here).
package com.xingin.xhssharesdk;

import android.content.Context;
import android.content.pm.PackageManager;

/** Xiaohongshu counts as installed (and able to take notes) when the package com.xingin.xhs is installed. */
public final class XhsShareSdkTools {
    public static final String PACKAGE = "com.xingin.xhs";

    private XhsShareSdkTools() {
    }

    public static boolean isXhsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 0 when notes can be shared, -1 when Xiaohongshu is missing. */
    public static CheckResult isSupportShareNote(Context context) {
        return new CheckResult(isXhsInstalled(context) ? 0 : -1);
    }

    public static final class CheckResult {
        private final int code;

        CheckResult(int code) {
            this.code = code;
        }

        public int getCheckResultCode() {
            return code;
        }
    }
}
