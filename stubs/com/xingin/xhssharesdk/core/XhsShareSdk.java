// Stand-in for the Xiaohongshu share SDK (the SDK talks to the XHS app, which is not here).
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the SDK and the Xiaohongshu app as a user who approves: registerApp succeeds (a test may set
 * {@link #nextRegisterError}); shareNote records the note and answers later on the main looper through the global
 * share callback: success when Xiaohongshu is installed, else error -1 "not installed".
 */
public final class XhsShareSdk {
    /** Every note shared, oldest first. */
    public static final List<XhsNote> notes = new CopyOnWriteArrayList<>();
    /** The error code of the next registerApp only, set by a test; null registers. */
    public static Integer nextRegisterError;
    private static XhsShareCallback shareCallback;
    private static int session;

    private XhsShareSdk() {
    }

    public static void registerApp(Context context, String appKey, XhsShareGlobalConfig config,
                                   XhsShareRegisterCallback callback) {
        Integer error = nextRegisterError;
        nextRegisterError = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) callback.onSuccess();
            else callback.onError(error, "register failed", null);
        });
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    public static void shareNote(Activity activity, XhsNote note) {
        String sessionId = "xhs-" + (++session);
        boolean installed = XhsShareSdkTools.isXhsInstalled(activity);
        if (installed) notes.add(note);
        System.out.println("[XHS stand-in] shareNote " + note.title + (installed ? "" : " (not installed)"));
        new Handler(Looper.getMainLooper()).post(() -> {
            XhsShareCallback callback = shareCallback;
            if (callback == null) return;
            if (installed) callback.onSuccess(sessionId);
            else callback.onError(sessionId, -1, "not installed", null);
        });
    }
}
