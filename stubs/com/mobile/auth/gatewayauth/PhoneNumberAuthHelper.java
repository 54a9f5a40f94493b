// Stand-in for the carrier one-tap sign-in SDK (Aliyun number authentication): answers as a user who approves.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper instance;
    private TokenResultListener listener;
    private String secret;
    private int requests;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    /** Keeps the secret as given; it is never decoded. */
    public void setAuthSDKInfo(String secretInfo) {
        secret = secretInfo;
    }

    /** Answers later on the main thread, as the SDK does after the user taps the login button. */
    public void getLoginToken(Context context, int totalTimeout) {
        int n = ++requests;
        TokenResultListener l = listener;
        System.out.println("[PhoneNumberAuthHelper stand-in] getLoginToken #" + n + " timeout=" + totalTimeout);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (secret == null || secret.isEmpty()) {
                    l.onTokenFailed(new JSONObject().put("code", "600017").put("msg", "secret info missing").toString());
                } else {
                    String token = "stand-in-token-" + context.getPackageName() + "-" + n;
                    l.onTokenSuccess(new JSONObject().put("code", "600000").put("msg", "token ok").put("token", token).toString());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
