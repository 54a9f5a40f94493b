/*
 * Base for platform adapters that load, show and report one ad. loadAdObject stores the placement
 * and callback, builds the ad info through a hook, sets a request id, then calls the
 * startRequestAd hook; subclasses fill in that hook and the others (createAdInfo, checkRenderView,
 * runAdClose, adClickSource). Listener events go through the on*Listener methods, which skip
 * silently when there is no listener. Exposure and click reach the listener at most once per
 * instance, and a click forces exposure first. Shake detection polls ClickShakeListener once a
 * second on the main looper until it reports a click. release drops the ad, so later listener
 * calls become no-ops.
 */
package com.torrotra.sdk.ling.ic.bh.ad.adapter;

import app.ads.AdParams;
import app.ads.TouchViewCache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.torrotra.sdk.ling.ic.bh.ad.AdListener;
import com.torrotra.sdk.ling.ic.bh.ad.BaseAd;
import com.torrotra.sdk.ling.ic.bh.ad.bean.BHAdInfo;
import com.torrotra.sdk.ling.ic.bh.ad.bean.Cs;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHBannerAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHInterstitialAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHNativeAd;
import com.torrotra.sdk.ling.ic.bh.ad.impl.BHSplashAd;
import com.torrotra.sdk.ling.ic.bh.ad.utils.BHAdUtil;
import com.torrotra.sdk.ling.ic.bh.api.ApiManager;
import com.torrotra.sdk.ling.ic.bh.api.bean.PosInfoBean;
import com.torrotra.sdk.ling.ic.bh.exception.BHAdError;
import com.torrotra.sdk.ling.ic.bh.util.ALog;
import com.torrotra.sdk.ling.ic.bh.util.ClickShakeListener;
import com.torrotra.sdk.ling.ic.bh.view.RootTouchViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * V is the info passed to listener Y; T is the ad whose listener is Y.
 */
public abstract class AdapterAdLoaderImp<V extends BHAdInfo, Y extends AdListener<V>, T extends BaseAd<Y>>
        implements AdapterAdLoader<T> {
    protected String TAG = getClass().getSimpleName();
    protected T mAd;
    protected V mAdInfo;
    protected PosInfoBean mPosInfo;
    protected AdapterAdLoaderCallback mAdLoaderCallback;
    /**
     * 是否已调用过isShowAd
     */
    protected boolean mCallShow;
    /**
     * 广告是否关闭了
     */
    private boolean mIsClosed;
    /**
     * Read as a guard: while true, acceleration polling stops and no new shake listening starts.
     */
    protected boolean mIsClick;
    /**
     * Counts delivered load results; above zero, handleAdLoaderCallback ignores further calls.
     */
    private int mCallBackFlag = 0;
    /**
     * Set just before a sensor shake click is routed to adClickSource.
     */
    protected boolean mIsAccelerationClick;

    /**
     * Activity是否是Resume状态
     */
    private boolean mIsActResume = true;
    /**
     * 是否释放了广告
     */
    protected boolean mIsReleased;


    /**
     * Atomic flags make exposure and click callbacks fire once per instance.
     */
    private final AtomicBoolean mIsDisplayReport = new AtomicBoolean(false);
    private final AtomicBoolean mIsClickReport = new AtomicBoolean(false);

    private ClickShakeListener mClickShakeListener;
    private int mAcceleration;
    /**
     * Each message re-arms the shake listener and tests it against mAcceleration. On a hit it
     * stops the listener, clears the queue and fires the click; otherwise it re-posts itself 1000
     * ms later. If a click already happened or no listener exists, the queue is cleared and
     * polling ends.
     */
    private Handler mAccelerationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (!mIsClick && mClickShakeListener != null) {
                    mClickShakeListener.start();
                    if (mClickShakeListener.isClick(mAcceleration)) {
                        mClickShakeListener.stop();
                        removeCallbacksAndMessages(null);
                        adAccelerationClick();
                    } else {
                        mAccelerationHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                } else {
                    removeCallbacksAndMessages(null);
                }
            } catch (Throwable e) {
            }
        }
    };

    private void adAccelerationClick() {
        mIsAccelerationClick = true;
        adClickSource(Cs.SC);
    }

    /**
     * 加速度点击,1S用延时方式调用
     */
    public void accelerationClick(int acceleration) {
        ALog.innerD("ClickShakeListener", "acc value....." + acceleration);
        if (acceleration != -1 && !mIsClick) {
            ALog.innerD("ClickShakeListener", "accelerationClick start acc....." + acceleration);
            if (mClickShakeListener == null) {
                mClickShakeListener = ClickShakeListener.getInstance();
            }
            mAcceleration = acceleration;
            mAccelerationHandler.sendEmptyMessage(1);
        }
    }

    /**
     * 广告展示前调用，启动加速度监听
     * 如果已经开始加速度监听，直接返回
     */
    public void accelerationDisplayBefore(int accelerationResume) {
        ALog.innerD("accelerationDisplayBefore", "acc....." + accelerationResume);
        // Starts listening only once: an existing listener means it is already running.
        if (accelerationResume != -1 && !mIsClick && mClickShakeListener == null) {
            mClickShakeListener = ClickShakeListener.getInstance();
            mClickShakeListener.setAcceleratio(accelerationResume);
            mClickShakeListener.start();
        }
    }

    /**
     * 广告关闭,子类实现不同的效果
     */
    public void adClose() {
        adClose(true);
    }

    /**
     * 广告点击坐标信息上报
     */
    public void clickCoordinatesReport() {
        try {
            if (mAd instanceof BHBannerAd) {
                RootTouchViewGroup touchViewGroup = (RootTouchViewGroup) ((BHBannerAd) mAd).getContainer();
                clickCoordinatesReport(touchViewGroup, "banner");
            } else if (mAd instanceof BHSplashAd) {
                RootTouchViewGroup touchViewGroup = (RootTouchViewGroup) ((BHSplashAd) mAd).getContainer();
                clickCoordinatesReport(touchViewGroup, "splash");
            } else if (mAd instanceof BHNativeAd) {
                RootTouchViewGroup touchViewGroup = TouchViewCache.get(mPosInfo.getThirdPosId());
                clickCoordinatesReport(touchViewGroup, touchViewGroup != null && touchViewGroup.isInterstitial ? "interstitial" : "native");
            }
        } catch (Throwable ignored) {
        }
    }


    public V getAdInfo() {
        return mAdInfo;
    }

    /**
     * 获取广告的Context
     */
    public Context getContext() {
        return mAd != null ? mAd.getContext() : null;
    }

    /**
     * 回调广告加载状态，一个广告只能回调一次
     */
    public final void handleAdLoaderCallback(boolean isSucceed) {
        try {
            if (mCallBackFlag > 0) {
                return;
            }
            if (mAdLoaderCallback == null) {
                mCallBackFlag++;
                return;
            }
            if (isSucceed) {
                mAdLoaderCallback.onLoadAdObjectSucceed(mPosInfo);
            } else {
                mAdLoaderCallback.onLoadAdObjectFailed(mPosInfo);
            }
            mCallBackFlag += 1;
        } catch (Throwable ignored) {
        }
    }
    public boolean hasAdListener() {
        return mAd != null && mAd.getAdListener() != null;
    }

    public boolean isActResume() {
        return mIsActResume;
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    /**
     * 是否调用了广告展示，用于通知用户广告展示成功
     */
    public boolean isShowAd() {
        // Given an ad, the result is its show flag, or true on any call after the first. For
        // example, with isShow() false, the first call returns false and the second true, because
        // every call sets mCallShow.
        boolean state = mAd != null && (mAd.isShow() || (mCallShow && !mAd.isShow()));
        mCallShow = true;
        return state;
    }

    @Override
    public void loadAdObject(PosInfoBean posInfoBean, AdapterAdLoaderCallback callback) {
        // Placement and callback are stored before startRequestAd so early results can use them.
        // setAd must have run first, or createReqId fails on a null ad.
        mPosInfo = posInfoBean;
        mAdLoaderCallback = callback;
        mAdInfo = createAdInfo();
        posInfoBean.setReqId(mAd.createReqId());
        startRequestAd(posInfoBean, callback);
    }

    /**
     * 回调用户广告点击事件
     */
    public void onAdClickListener() {
        try {
            // Coordinates are reported on every click, but the listener hears the click once, with
            // exposure sent first. Without a listener the flag stays unset.
            clickCoordinatesReport();
            if (hasAdListener() && mIsClickReport.compareAndSet(false, true)) {
                onAdExposeListener();
                mAd.getAdListener().onAdClick(mAdInfo);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 回调用广告关闭事件
     */
    public void onAdCloseListener() {
        try {
            if (hasAdListener()) {
                mAd.getAdListener().onAdClose(mAdInfo);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 回调用广告曝光事件
     */
    public void onAdExposeListener() {
        ALog.d(TAG, "mIsDisplayReport" + hasAdListener() + "---" + mIsDisplayReport);
        // Not wrapped in a try, unlike the other callbacks, so a listener exception reaches the
        // caller.
        if (hasAdListener() && mIsDisplayReport.compareAndSet(false, true)) {
            ALog.d(TAG, "曝光回调调用");
            mAd.getAdListener().onAdExpose(mAdInfo);
        }
    }

    public void onAdFailedListener(BHAdError adError) {
        try {
            if (hasAdListener()) {
                mAd.getAdListener().onAdFailed(adError);
            }
            // Error 302 is also reported as "20002" with the third-party placement id, even
            // without a listener.
            if (adError != null && adError.errorCode() == 302) {
                ApiManager.reportError("20002", mPosInfo.getThirdPosId());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 回调用广告渲染成功事件
     */
    public void onAdReadyListener() {
        try {
            if (hasAdListener()) {
                mAd.getAdListener().onAdReady(mAdInfo);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 回调用广告加载成功事件
     */
    public void onAdReceiveListener() {
        try {
            ALog.innerD(TAG, "广告请求成功" + hasAdListener());
            if (hasAdListener()) {
                mAd.getAdListener().onAdReceive(mAdInfo);
            }
        } catch (Throwable ignored) {
        }
    }


    @Override
    public void onPaused() {
        ALog.d("mCloseHandler", "onPaused: ");
        mIsActResume = false;
    }


    @Override
    public void onResumed() {
        ALog.d("mCloseHandler", "onResumed: ");
        mIsActResume = true;
    }

    @Override
    public void release() {
        ALog.d("release", mPosInfo + "releaserelease");
        if (mPosInfo != null) {
            // The cached touch group is removed before mPosInfo is cleared, since its key comes
            // from mPosInfo.
            TouchViewCache.remove(mPosInfo.getThirdPosId());
        }
        mIsReleased = true;
        mAd = null;
        mPosInfo = null;
        mAdLoaderCallback = null;
        removeHandler();
    }
    /**
     * Stops the shake listener and drops the handler after clearing its queue, ending any polling.
     */
    public void removeHandler() {
        ALog.i(getClass().getSimpleName(), "super release");
        if (mClickShakeListener != null) {
            mClickShakeListener.stop();
        }
        if (mAccelerationHandler != null) {
            mAccelerationHandler.removeCallbacksAndMessages(null);
            mAccelerationHandler = null;
        }
    }

    /**
     * 渲染广告，原生广告设置倒计时
     */
    public void renderView() {
        try {
            if (mAd instanceof BHNativeAd) {
                Log.d(TAG, "renderView: "+mPosInfo.getCountdown());
                BHAdUtil.setCountdown(mPosInfo.getCountdown());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Base64 image data for the close icon, decoded again on each setCloseViewIcon call.
     */
    public static String mCloseBitmap64 = "iVBORw0KGgoAAAANSUhEUgAAADwAAAA8CAMAAAANIilAAAAAmVBMVEUAAAAiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiIiJv+HxmAAAAMnRSTlMA9fz58dJHPTEiHBbu6uTcWlROASsm6ODOxQqVi4FxQTo3DwbWy7Sdd2tkNRO+uGARqh+5EbcAAAFkSURBVEjH7dPbcoIwFIXhoCAeUPCMZ8FDtdJq8/4PV1nRyUzZYRsvesV/l1l8M5oBUVVl0coNN6K8QTzzycGXUjrl+lqTMthRSyRz7ZfYqCbvtakpmyjN2HhIjs0gH92twfZhw7ZhvrjQCW3rZosSpS/UPcNOYQ1toYOmybZEWb5D6gZsD5bVXWhtHd6ijdKjgp2MBV/jr94wtvgH9cN+8afwuje2tmigL3fr6gu01QlswFjyRZ72tbXVCK+rbRE08aFYaHyi9o0C4LDzju1K1d5ejyfymdextb2cOYt3dAu23hBnpTMbO31YIdbQ8e1l21Z2gIPSh/RVGz4tOhGasbU+DlrPUmuLVkrPWdvZw0Y4cJq3Wn/Ny60Hey0MS14rKz9xoPS3WWextia9M9ibsmd6HS6wHmmdHrS11j/Y1rSE/sATC2qrPyynHWqa3YeTEKz2qKV19HDPpXrpeE1RVfVP/QKVdFHisUY+5QAAAABJRU5ErkJggg==";

    /**
     * Bad data or a null view is swallowed and leaves the view unchanged.
     */
    public void setCloseViewIcon(ImageView imageView) {
        try {
            byte[] bytes = Base64.decode(mCloseBitmap64, Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (Throwable ignored) {
        }
    }




    /**
     * 处理广告摇一摇点击
     */
    @Override
    public void shakeClick() {
        try {
            if (mAd instanceof BHSplashAd || mAd instanceof BHInterstitialAd || mAd instanceof BHNativeAd) {
                adClickSource(Cs.MC);
            }
        } catch (Throwable e) {
        }
    }
    @Override
    public void showAdObject() {
        if (mAd != null && getContext() != null && !mIsReleased) {
            if (checkRenderView()) {
                renderView();
            }
        }

    }

    /**
     * 广告关闭,子类实现不同的效果
     */
    public void adClose(boolean isShowClose) {
        try {
            if (mIsClosed) {
                return;
            }
            mIsClosed = true;
            if (isShowClose) {
                onAdCloseListener();
            }
            runAdClose();
            mAd.release();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void setAd(T ad) {
        mAd = ad;
    }

    public boolean checkRenderView() {
        return true;
    }

    /**
     * The default null means listeners receive null info unless a subclass overrides this.
     */
    public V createAdInfo() {
        return null;
    }

    public void runAdClose() {
    }

    /**
     * Empty by default, so without an override the callback is never invoked.
     */
    public void startRequestAd(PosInfoBean posInfoBean, AdapterAdLoaderCallback callback) {
    }

    /**
     * The report uses the group's stored value, type and extra under the given ad type; a null
     * group throws and nothing is reported.
     */
    public void clickCoordinatesReport(RootTouchViewGroup touchViewGroup, String adType) {
        try {
            AdParams reportParams = new AdParams();
            reportParams.name = adType;
            reportParams.value = touchViewGroup.reportValue;
            reportParams.type = touchViewGroup.reportType;
            reportParams.extra = touchViewGroup.reportExtra;
            ApiManager.clickCoordinatesReport(adType, reportParams.value, reportParams.type, reportParams.extra);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Receives Cs.SC from sensor detection and Cs.MC from shakeClick; it does nothing by default.
     */
    public void adClickSource(Cs clickSource) {
    }

}
