// Stand-in for the Douyin open SDK's entry (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Douyin app as a user who approves shares: supported when the package com.ss.android.ugc.aweme is
 * installed; share/shareToContacts record the request and, like Douyin, answer later by starting the request's
 * {@code callerLocalEntry} activity with the answer as extras, which {@code handleIntent} turns back into a response.
 */
public final class DouYinOpenApiFactory {
    public static final String PACKAGE = "com.ss.android.ugc.aweme";
    /** The last configuration given to initConfig. */
    public static DouYinOpenSDKConfig config;
    /** Every request sent, oldest first. */
    public static final List<BaseReq> requests = new CopyOnWriteArrayList<>();
    /** The errorCode of the next answer only, set by a test; null answers 20000 (shared). */
    public static Integer nextErrorCode;

    private DouYinOpenApiFactory() {
    }

    public static void initConfig(DouYinOpenSDKConfig sdkConfig) {
        config = sdkConfig;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi() {
            public boolean isAppSupportShareToContacts() {
                try {
                    activity.getPackageManager().getPackageInfo(PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public boolean isAppSupportShareToPublish() {
                return isAppSupportShareToContacts();
            }

            public boolean shareToContacts(ShareToContact.Request request) {
                return send(request, "contact");
            }

            public boolean share(Share.Request request) {
                return send(request, "share");
            }

            private boolean send(BaseReq request, String kind) {
                if (!isAppSupportShareToContacts()) return false;
                requests.add(request);
                System.out.println("[Douyin stand-in] " + kind + " " + request.callerLocalEntry);
                int code = nextErrorCode != null ? nextErrorCode : 20000;
                nextErrorCode = null;
                Intent answer = new Intent().setClassName(activity.getPackageName(), request.callerLocalEntry)
                        .putExtra("_douyin_kind", kind).putExtra("_douyin_error_code", code)
                        .putExtra("_douyin_error_msg", code == 20000 ? "" : "cancel");
                activity.startActivity(answer);
                return true;
            }

            public boolean handleIntent(Intent intent, IApiEventHandler handler) {
                String kind = intent == null ? null : intent.getStringExtra("_douyin_kind");
                if (kind == null) {
                    handler.onErrorIntent(intent);
                    return false;
                }
                BaseResp resp = kind.equals("share") ? new Share.Response() : new ShareToContact.Response();
                resp.errorCode = intent.getIntExtra("_douyin_error_code", -1);
                resp.errorMsg = intent.getStringExtra("_douyin_error_msg");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
