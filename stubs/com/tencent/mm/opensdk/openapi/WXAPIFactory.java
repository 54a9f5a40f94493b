// Stand-in for the WeChat OpenSDK (talks to the WeChat app, which is not here): only the members the app calls.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the WeChat app as a user who approves sign-in and shares and cancels payments: "installed" means the package
 * com.tencent.mm is installed; {@code sendReq} records the request and, like WeChat, answers later by starting the
 * app's {@code .wxapi.WXEntryActivity} ({@code .wxapi.WXPayEntryActivity} for pay) with the answer as extras, which
 * {@code handleIntent} turns back into a {@link BaseResp}. Mini programs are opened without an answer.
 */
public final class WXAPIFactory {
    /** Every request sent, oldest first. */
    public static final List<BaseReq> requests = new CopyOnWriteArrayList<>();
    /** The errCode of the next answer only, set by a test; null answers auth/share 0 (approved), pay -2 (cancelled). */
    public static Integer nextErrCode;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            public boolean isWXAppInstalled() {
                try {
                    app.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public int getWXAppSupportAPI() {
                return isWXAppInstalled() ? 0x28000000 : 0;
            }

            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) return false;
                requests.add(req);
                System.out.println("[WeChat stand-in] sendReq " + req.getClass().getName());
                Integer code = nextErrCode;
                nextErrCode = null;
                BaseResp resp;
                if (req instanceof SendAuth.Req) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = "auth-" + appId + "-" + requests.size();
                    auth.state = ((SendAuth.Req) req).state;
                    resp = auth;
                } else if (req instanceof PayReq) {
                    PayResp pay = new PayResp();
                    pay.prepayId = ((PayReq) req).prepayId;
                    pay.extData = ((PayReq) req).extData;
                    pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                    resp = pay;
                } else if (req instanceof SendMessageToWX.Req) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return true;
                }
                if (code != null) resp.errCode = code;
                resp.transaction = req.transaction;
                Bundle extras = new Bundle();
                resp.toBundle(extras);
                String entry = resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
                app.startActivity(new Intent().setClassName(app.getPackageName(), app.getPackageName() + entry)
                        .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("_wxapi_command_type")) return false;
                BaseResp resp;
                switch (extras.getInt("_wxapi_command_type")) {
                    case 1: resp = new SendAuth.Resp(); break;
                    case 2: resp = new SendMessageToWX.Resp(); break;
                    case 5: resp = new PayResp(); break;
                    default: return false;
                }
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
