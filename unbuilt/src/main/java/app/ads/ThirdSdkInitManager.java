/*
 * Starts each third-party ad SDK listed in the function config. For every platform entry, it looks
 * up an init class name by the lowercased platform type and creates that class by name. If the
 * result is a ThirdSdkInit, it attaches a callback and calls init with the entry's app id. The
 * callback writes success or failure for each platform back into FunctionConfig whenever the SDK
 * reports it, not as a return value of initAll. A class that cannot be created is reported through
 * ApiManager. All other errors during one platform's setup are swallowed, so the remaining
 * platforms still run.
 */
package app.ads;

import android.content.Context;

import com.torrotra.sdk.ling.ic.bh.BHAdSdk;
import com.torrotra.sdk.ling.ic.bh.ad.adapter.ThirdSdkInit;
import com.torrotra.sdk.ling.ic.bh.ad.adapter.ThirdSdkInitCallback;
import com.torrotra.sdk.ling.ic.bh.api.ApiManager;
import com.torrotra.sdk.ling.ic.bh.api.FunctionConfig;
import com.torrotra.sdk.ling.ic.bh.api.bean.PlatformInfoBean;
import com.torrotra.sdk.ling.ic.bh.util.ALog;
import com.torrotra.sdk.ling.ic.bh.util.ClassUtil;
import com.torrotra.sdk.ling.ic.bh.util.PackageUtil;

import java.util.List;

public class ThirdSdkInitManager {
    public static String TAG = "ThirdSdkInitManger";
    public static ThirdSdkInitManager instance;

    public static ThirdSdkInitManager getInstance() {
        if (instance == null) {
            synchronized (ThirdSdkInitManager.class) {
                if (instance == null) {
                    instance = new ThirdSdkInitManager();
                }
            }
        }
        return instance;
    }

    public static String getTag() {
        return TAG;
    }

    public static ThirdSdkInitManager peekInstance() {
        return instance;
    }

    /**
     * A null or empty platform list only logs a message and returns, so no SDK is initialised.
     */
    public void initAll() {
        List<PlatformInfoBean> platformInfoBeans = FunctionConfig.instance().getPlatformInfo();
        if (platformInfoBeans != null && !platformInfoBeans.isEmpty()) {
            Context context = BHAdSdk.getInstance().getContext();
            for (PlatformInfoBean info : platformInfoBeans) {
                // The type is lowercased before the lookup, so configured types "ABC" and "abc"
                // select the same init class entry.
                String pf = info.getPlatformType().toLowerCase();
                String appId = info.getThirdAppId();
                String cls = (String) PlatformRegistry.initClassNames.get(pf);
                // A null class name is still passed on; initSdk skips it without reporting.
                initSdk(context, pf, cls, appId);
            }
            return;
        }
        ALog.i(TAG, "initThirdSdk error InitConfig is empty");
    }

    public final void initSdk(Context context, String pf, String cls, String appId) {
        try {
            if (cls != null && !cls.isEmpty()) {
                // the platform's init class is only present when its SDK is bundled
                Object obj = ClassUtil.createInstanceByClass(cls);
                // A null result means the class could not be created and is reported. Execution
                // then fails the instanceof check below, so nothing is initialised.
                if (obj == null) {
                    reportMissingSdk(pf);
                }
                if (obj instanceof ThirdSdkInit) {
                    ThirdSdkInit init = setupCallback((ThirdSdkInit) obj);
                    PackageUtil.getPackageName(context);
                    // init runs only after the callback is attached, so any result the SDK
                    // reports, even during init, reaches FunctionConfig.
                    init.init(context, appId);
                }
            }
        } catch (Throwable t) {
        }
    }

    public final void reportMissingSdk(String pf) {
        try {
            // Sends a fixed error code with a message naming the platform; a failure while
            // reporting is ignored.
            ApiManager.reportErrorAndMsg("10005", String.format("没有接入 %s aar", pf), "");
        } catch (Throwable th) {
        }
    }

    public static ThirdSdkInit setupCallback(final ThirdSdkInit sdkInit) {
        // The anonymous callback captures sdkInit, so a success is recorded under that instance's
        // platform type, while a failure uses the platform type of the instance passed to
        // onFailed.
        sdkInit.setThirdSdkInitCallback(new ThirdSdkInitCallback() {
            @Override // com.torrotra.sdk.ling.ic.bh.ad.adapter.ThirdSdkInitCallback
            public void onSucceed(String pkgName) {
                ThirdSdkInitManager.peekInstance();
                ALog.i(ThirdSdkInitManager.getTag(), "onSucceed:" + pkgName);
                FunctionConfig.instance().setInitResult(sdkInit.getPlatformType(), true);
            }

            @Override // com.torrotra.sdk.ling.ic.bh.ad.adapter.ThirdSdkInitCallback
            public void onFailed(ThirdSdkInit sdk, String errorCode) {
                ALog.i(ThirdSdkInitManager.getTag(), "onFailed:" + errorCode);
                FunctionConfig.instance().setInitResult(sdk.getPlatformType(), false);
            }
        });
        return sdkInit;
    }
}
