// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (SDK not served): starts QQ for a result and, as a QQ user who approves, answers through the calling activity's onActivityResult.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import java.lang.reflect.Method;
import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    /** Null for a blank app id, as the SDK answers. */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return appId == null || appId.trim().isEmpty() ? null : new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
    }

    /** Opens QQ's authorisation page; the user approves, and QQ answers the activity with a token for this app. */
    public int login(Activity activity, String scope, IUiListener listener) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0).put("openid", "qq-openid-" + token.getAppId())
                    .put("access_token", "qq-token-" + token.getAppId() + "-" + scope).put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        startQQ(activity, Constants.REQUEST_LOGIN, "action_login", answer);
        return 0;
    }

    /** Opens QQ's share page; the user sends the message. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        startQQ(activity, Constants.REQUEST_QQ_SHARE, "action_share", answer);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    /** Reads QQ's answer from the activity result and tells the listener. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int error = data.getIntExtra("key_error_code", 0);
        if (error != 0) {
            listener.onError(new UiError(error, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
        } catch (JSONException | NullPointerException e) {
            listener.onError(new UiError(-4, "JSON error", String.valueOf(e.getMessage())));
        }
        return true;
    }

    /** Starts QQ for a result; QQ's answer reaches the activity's onActivityResult later, as the system delivers it. */
    private static void startQQ(Activity activity, int requestCode, String action, JSONObject answer) {
        activity.startActivityForResult(new Intent().setClassName("com.tencent.mobileqq",
                "com.tencent.open.agent.AgentActivity").putExtra("key_action", action), requestCode);
        Intent result = new Intent().putExtra("key_action", action).putExtra("key_response", answer.toString());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isDestroyed()) {
                return;
            }
            try {
                Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onResult.setAccessible(true);
                onResult.invoke(activity, requestCode, Activity.RESULT_OK, result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
