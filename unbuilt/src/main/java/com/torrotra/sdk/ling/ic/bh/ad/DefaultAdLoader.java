/*
 * Loads one ad placement for the wrapped ad by getting a controller from AdControllerFactory for
 * the placement id, then passing load, show, pause, resume, shake-click and release calls on to
 * it. It also builds per-platform adapter loaders: the platform name is lower-cased and checked
 * against FunctionConfig's init result. It is then mapped to a class name through the
 * PlatformRegistry table for the ad's concrete type, instantiated by reflection and bound to the
 * ad. When loadAd gets no controller, the listener receives error 11 and code "20001" is reported.
 * showAd only works after a successful loadAd; otherwise it reports the missing config.
 */
package com.torrotra.sdk.ling.ic.bh.ad;

import app.ads.AdController;
import app.ads.AdControllerFactory;
import app.ads.PlatformRegistry;

import android.text.TextUtils;

import com.torrotra.sdk.ling.ic.bh.ad.adapter.AdapterAdLoaderImp;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHBannerAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHInterstitialAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHNativeAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHRewardVideoAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHSplashAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHUnifiedAD;
import com.torrotra.sdk.ling.ic.bh.ad.loader.AdLoader;
import com.torrotra.sdk.ling.ic.bh.api.ApiManager;
import com.torrotra.sdk.ling.ic.bh.api.FunctionConfig;
import com.torrotra.sdk.ling.ic.bh.api.bean.PosInfoBean;
import com.torrotra.sdk.ling.ic.bh.exception.BHAdError;
import com.torrotra.sdk.ling.ic.bh.util.ALog;
import com.torrotra.sdk.ling.ic.bh.util.ClassUtil;

import java.util.Map;

public class DefaultAdLoader implements AdLoader {
    /**
     * 日志tag
     */
    public String logTag;
    /**
     * 广告实现类
     */
    public BaseAd ad;
    /**
     * 广告控制器
     */
    public AdController controller;

    /**
     * Raw map; release() casts each value to AdapterAdLoaderImp, releases it, then clears the map.
     */
    public Map adapters;
    /**
     * 广告位id
     */
    public String posId;

    public boolean enabled = true;

    /**
     * logTag takes the runtime subclass's simple name, so subclass logs carry their own name.
     */
    public DefaultAdLoader(BaseAd ad) {
        this.ad = ad;
        logTag = getClass().getSimpleName();
    }


    /**
     * Returns "" when ad is null, the platform is empty, or the ad matches none of the listed
     * types. Otherwise it returns the table lookup, which is null for an unregistered platform, so
     * callers must check both null and empty. For example, a BHSplashAd with platform "abc"
     * returns splashAdapters.get("abc").
     */
    public final String getPlatformClassName(String posPlatform) {
        if (ad == null || TextUtils.isEmpty(posPlatform)) {
            return "";
        }
        if (ad instanceof BHBannerAd) {
            return (String) PlatformRegistry.bannerAdapters.get(posPlatform);
        }

        if (ad instanceof BHNativeAd) {
            return (String) PlatformRegistry.nativeAdapters.get(posPlatform);
        }
        if (ad instanceof BHUnifiedAD) {
            return (String) PlatformRegistry.unifiedAdapters.get(posPlatform);

        }
        if (ad instanceof BHInterstitialAd) {
            return (String) PlatformRegistry.interstitialAdapters.get(posPlatform);

        }
        if (ad instanceof BHSplashAd) {
            return (String) PlatformRegistry.splashAdapters.get(posPlatform);
        }
        if (ad instanceof BHRewardVideoAd) {
            return (String) PlatformRegistry.rewardVideoAdapters.get(posPlatform);

        }
        return "";
    }


    @Override
    public BaseAd getAd() {
        return ad;
    }


    /**
     * Hands this loader to the factory; loadAd treats a null result as a missing placement config.
     */
    public AdController createController(String posId) {
        return AdControllerFactory.create(posId, this);
    }


    /**
     * Returns null when the platform failed to initialise, has no mapped class, or yields no
     * instance. Any throwable also gives null, such as a null platform name or a class that is not
     * an AdapterAdLoaderImp.
     */
    public AdapterAdLoaderImp createAdapterLoader(String posId, final PosInfoBean posInfoBean) {
        try {
            // Lower-casing makes the init check and the registry lookup case-insensitive, so "Abc"
            // is looked up as "abc".
            final String posPlatform = posInfoBean.getPosPlatform().toLowerCase();

            if (!FunctionConfig.instance().getInitResult(posPlatform)) {
                ALog.d("AdapterAdLoaderImp", "初始化失败" + posPlatform);
                return null;
            }

            String adapterClassName = getPlatformClassName(posPlatform);
            if (adapterClassName == null || adapterClassName.isEmpty()) {
                return null;
            }

            Object object = ClassUtil.createInstanceByClass(adapterClassName);
            if (object != null) {
                final AdapterAdLoaderImp adapterAdLoader = ((AdapterAdLoaderImp) object);
                adapterAdLoader.setAd(ad);
                return adapterAdLoader;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Sends error 11 to the listener only; unlike loadAd, it reports nothing to ApiManager.
     */
    public final void notifyAdConfigMissing() {
        if (ad != null && ad.getAdListener() != null) {
            BHAdError adError = new BHAdError(11, "config no found adPosInfo");
            ad.getAdListener().onAdFailed(adError);
        }
    }

    @Override
    public void loadAd(String id) {
        posId = id;
        ALog.i(logTag, "posId: " + id);
        controller = createController(posId);
        if (controller != null) {
            // The controller gets the ad's show flag before load starts.
            controller.setAutoShow(ad.isShow());
            controller.load();
        } else {
            if (ad != null && ad.getAdListener() != null) {
                BHAdError adError = new BHAdError(11, "posId=" + id + ", config no found adPosInfo");
                ad.getAdListener().onAdFailed(adError);
            }
            // Reported even when the ad has no listener.
            ApiManager.reportError("20001", posId);
        }
    }
    @Override
    public void onPaused() {
        if (controller != null) {
            controller.onPaused();
        }
    }

    @Override
    public void onResumed() {
        if (controller != null) {
            controller.onResumed();
        }
    }
    @Override
    public void release() {
        // Order: the ad is destroyed and dropped first, then the controller, then every adapter.
        // If an earlier step throws, the catch skips the later ones.
        try {
            ALog.e(logTag, " release");
            if (ad != null) {
                ad.onDestroyed();
                ad = null;
            }
            if (controller != null) {
                controller.release();
            }
            if (adapters != null) {
                for (Object key : adapters.keySet()) {
                    AdapterAdLoaderImp adapterAdLoaderImp = (AdapterAdLoaderImp) adapters.get(key);
                    if (adapterAdLoaderImp != null) {
                        adapterAdLoaderImp.release();
                    }
                }
                adapters.clear();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void shakeClick() {
        try {
            if (controller != null) {
                controller.shakeClick();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void showAd() {
        try {
            if (controller != null) {
                controller.show();
            } else {
                notifyAdConfigMissing();
            }
        } catch (Throwable throwable) {
            // Any failure inside show is also delivered as the config-missing error 11.
            notifyAdConfigMissing();
        }
    }
}
