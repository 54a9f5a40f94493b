// Stand-in for the QQ open SDK's unionid lookup (the SDK and QQ's servers are not here): answers the signed-in user's unionid on the main thread, as after the network call.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import org.json.JSONException;
import org.json.JSONObject;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token.getAccessToken() == null || token.getOpenId() == null) {
                listener.onError(new UiError(-5, "parameter error", "no token"));
                return;
            }
            try {
                listener.onComplete(new JSONObject().put("client_id", token.getAppId())
                        .put("openid", token.getOpenId()).put("unionid", "qq-unionid-" + token.getOpenId()));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "JSON error", e.getMessage()));
            }
        });
    }
}
