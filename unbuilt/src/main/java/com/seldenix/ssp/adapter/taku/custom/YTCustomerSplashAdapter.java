/*
 * Connects a splash-ad SDK to a mediation framework's custom splash adapter, for both normal loads
 * and client-side bidding. loadCustomNetworkAd reads on/off switches and ids from the two maps,
 * initialises the network through YTSDKManager, and then startLoad builds and sends the request on
 * a pool thread. Once loaded, the SASplashAd is kept in splashAd, which drives isAdReady and
 * destroy, while saAllianceAd is the object that show later draws into the container. The
 * isBidding flag is set by startBiddingRequest before it reuses the same load path, and it decides
 * whether results and errors go to the bidding listener or the load listener.
 */
package com.seldenix.ssp.adapter.taku.custom;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seldenix.ssp.ad.api.SAAllianceAd;
import com.seldenix.ssp.ad.api.SAAllianceAdParams;
import com.seldenix.ssp.ad.api.SAAllianceAdSdk;
import com.seldenix.ssp.ad.api.splash.SASplashAd;
import com.seldenix.ssp.ad.api.splash.SASplashAdInteractionListener;
import com.seldenix.ssp.ad.api.splash.SASplashAdLoadListener;
import com.seldenix.ssp.adapter.taku.common.YTSDKManager;
import com.seldenix.ssp.adapter.taku.utils.YTThreadUtils;
import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;

import java.util.Map;
import java.util.UUID;

public class YTCustomerSplashAdapter extends CustomSplashAdapter {

    private Context mContext;
    /**
     * Both ids start empty. slotID comes from slot_id, or from unit_id when slot_id is missing or
     * empty, and is also reported as the placement id.
     */
    private String appID = "";
    private String slotID = "";
    SASplashAd splashAd;
    /**
     * Built from the loaded ad's info. Until a load succeeds, getNetworkInfoMap falls back to the
     * superclass map.
     */
    Map<String, Object> extInfoMap;
    /**
     * The loader created in startLoad. show draws through this object, not through splashAd.
     */
    private SAAllianceAd saAllianceAd ;
    /**
     * Only startBiddingRequest sets this to true. callLoadError and the success path both read it
     * to pick which listener to notify.
     */
    boolean isBidding = false;

    /**
     * These defaults apply whenever the local map lacks ENABLE_SHAKE or VIDEO_MUTE.
     */
    private boolean isEnableShake = true;
    private boolean isMute = true;

    @Override
    public void destory() {
        // Released on the UI thread. Clearing splashAd makes isAdReady report false afterwards.
        YTThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(splashAd != null){
                    splashAd.destroy();
                    splashAd = null;
                }
            }
        });
    }

    @Override
    public Map<String, Object> getNetworkInfoMap() {
        if(extInfoMap != null){
            return extInfoMap;
        }
        return super.getNetworkInfoMap();
    }

    @Override
    public String getNetworkName() {
        return YTSDKManager.getYouTuiName();
    }

    @Override
    public String getNetworkPlacementId() {
        return slotID;
    }

    @Override
    public String getNetworkSDKVersion() {
        return YTSDKManager.getYouTuiSdkVersion();
    }

    @Override
    public boolean isAdReady() {
        // Readiness depends only on onSplashAdLoad having stored an ad. Whether saAllianceAd
        // exists is not checked.
        return splashAd != null;
    }

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> extraMap, Map<String, Object> local) {
        // The local map may be null. Any key that is present is cast to Boolean and overrides the
        // default.
        if(local != null) {
            if (local.containsKey("ENABLE_SHAKE")) {
                isEnableShake = ((Boolean) local.get("ENABLE_SHAKE"));
            }
            if (local.containsKey("VIDEO_MUTE")) {
                isMute = ((Boolean) local.get("VIDEO_MUTE"));
            }
        }

        // Without app_id the slot keys are never read and error 393217 is reported. Example:
        // {app_id:"a", slot_id:"", unit_id:"u"} leaves slotID as "u".
        if (extraMap.containsKey("app_id")) {
            appID = (String) extraMap.get("app_id");
            if (extraMap.containsKey("slot_id")) {
                slotID = (String) extraMap.get("slot_id");
            }
            if (slotID == null || slotID.isEmpty()) {
                if (extraMap.containsKey("unit_id")) {
                    slotID = (String) extraMap.get("unit_id");
                }
            }
            // A null context is rejected after the ids are read but before the SDK is initialised,
            // so no load is ever started for it.
            if (context == null) {
                callLoadError(393217, "context is null,please check context");
                return;
            }
            if (slotID != null && !slotID.isEmpty()) {
                mContext = context;
                // Loading starts from the init callback whether init reports true or false. The
                // context is passed on only when it is an Activity; otherwise null is passed.
                YTSDKManager.initYouTuiADN(context, appID, new YTSDKManager.YtAdInitCallBack() {
                    @Override
                    public void callBack(boolean init) {
                        Log.d("YTAdapter","YT init callBack:" + init);
                        if(context instanceof Activity){
                            startLoad((Activity) context);
                        }else{
                            startLoad(null);
                        }
                    }
                });
            } else {
                callLoadError(393217,"广告位id为空，请检查聚合后台下发配置!");
            }
        } else {
            callLoadError(393217,"应用id或广告位id为空，请检查聚合后台下发配置!");
        }
    }

    @Override
    public void show(Activity activity, ViewGroup container) {
        // Drawing runs on the UI thread. It silently does nothing if the loader, the container or
        // the stored context is null, for example when show is called before a load.
        YTThreadUtils.runOnUIThreadByThreadPool(new Runnable() {
            @Override
            public void run() {
                if(saAllianceAd != null && container != null && mContext != null) {
                    // The container is cleared first so the splash ends up as its only child.
                    container.removeAllViews();
                    if(container instanceof FrameLayout){
                        saAllianceAd.showSplash(container);
                    } else {
                        // A container that is not a FrameLayout gets a full-size FrameLayout,
                        // built with the stored context. The splash is drawn into that wrapper,
                        // and the wrapper is then added to the container.
                        FrameLayout frameLayout = new FrameLayout(mContext);
                        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        saAllianceAd.showSplash(frameLayout);
                        container.addView(frameLayout);
                    }
                }
            }
        });
    }

    /**
     * Every failure in this class passes through here. In bidding mode only the message reaches
     * the bidding listener, as a failed result, and the code is dropped. Otherwise the code is
     * sent as a string to the load listener. A null listener is skipped.
     */
    final void callLoadError(int errorCode, String errorMsg){
        if (isBidding) {
            ATBiddingListener listener = mBiddingListener;
            if (listener != null) {
                listener.onC2SBiddingResultWithCache(ATBiddingResult.fail(errorMsg),null);
            }
        } else {
            ATCustomLoadListener listener = mLoadListener;
            if (listener != null) {
                listener.onAdLoadError(String.valueOf(errorCode), errorMsg);
            }
        }
    }

    private void startLoad(Activity activity) {
        // The request is built and sent off the calling thread.
        YTThreadUtils.runOnThreadPool(() -> {
            SAAllianceAdParams adParams = new SAAllianceAdParams();
            Log.i("YTAdapter", "----加载优推开屏广告, slotId = " + slotID + ", 摇一摇 = " + isEnableShake + ", 静音 = " + isMute + "----");

            adParams.setPosId(slotID); // 必须参数
            adParams.setEnableShake(isEnableShake); // 可选参数
            adParams.setMute(isMute);
            // isMute is applied through both setMute and setVideoMuted.
            adParams.setVideoMuted(isMute);

            SAAllianceAd createdAd = SAAllianceAdSdk.getSAAllianceAdManager().
                    createSAAllianceAd(activity);
            // The result is stored before the null check, so a failed creation leaves saAllianceAd
            // null and show then does nothing.
            saAllianceAd = createdAd;
            if (createdAd == null) {
                callLoadError(393218, "create SAAllianceAd fail");
                return;
            }
            // Created once per load and handed to the bidding listener only together with a
            // successful bid.
            YtCustomerBiddingNotice notice = new YtCustomerBiddingNotice(createdAd);

            // The second argument is null and 3000 is passed as the third. Timeouts arrive through
            // onTimeOut and are reported as error 393218.
            saAllianceAd.loadSASplashAd(adParams,null,3000,new SASplashAdLoadListener() {
                /**
                 * 广告加载失败回调
                 *
                 * @param error     error code
                 * @param errorMsg error msg
                 */
                @Override
                public void onError(int error, String errorMsg) {
                    Log.e("YTAdapter","onAdError, error code = " + error + ", error msg = " + errorMsg);
                    callLoadError(error, errorMsg);
                }

                /**
                 * 开屏加载过程超时
                 */
                @Override
                public void onTimeOut() {
                    callLoadError(393218, "load time out");
                }

                /**
                 * 开屏单独加载图片资源成功的回调
                 */
                @Override
                public void onResourceLoad() {

                }

                /**
                 * 开屏加载完成
                 * @param splashAd splashAd
                 */
                @Override
                public void onSplashAdLoad(SASplashAd splashAd) {

                    if (splashAd == null) {
                        callLoadError(393218,"load fail, saSplashAd is null");
                    } else {
                        // The ad and its info map are stored before the price check below, so they
                        // are already set if the bid is then rejected.
                        YTCustomerSplashAdapter.this.splashAd = splashAd;
                        extInfoMap = YTSDKManager.getAdInfo(YTCustomerSplashAdapter.this.splashAd.getAdInfo());
                        if(isBidding){
                            // A price that is missing or unparsable leaves ecpm at 0 and fails the
                            // bid. For example, "12.5" becomes a bid of 12.5 in RMB cents, while
                            // "abc" ends as "bid ecpm error!".
                            double ecpm = 0;
                            try {
                                ecpm = Double.parseDouble(YTCustomerSplashAdapter.this.splashAd.getECPM());
                            }catch (Exception e){
                            }
                            if (ecpm <= 0) {
                                callLoadError(0,"bid ecpm error!");
                                return;
                            }
                            // Each successful bid gets a fresh random token.
                            final String token = UUID.randomUUID().toString();
                            ATBiddingListener listener = mBiddingListener;
                            if (listener != null) {
                                listener.onC2SBiddingResultWithCache(ATBiddingResult.success(ecpm, token, notice,
                                        ATAdConst.CURRENCY.RMB_CENT),null);
                            }
                        } else {
                            ATCustomLoadListener listener = mLoadListener;
                            if (listener != null) {
                                listener.onAdCacheLoaded();
                            }
                        }
                        // The interaction listener is attached after the load or bid result has
                        // been reported. Both skip and time-over are reported to the framework as
                        // a dismiss.
                        YTCustomerSplashAdapter.this.splashAd.setSplashAdInteractionListener(new SASplashAdInteractionListener() {
                            /**
                             * 开屏点击回调
                             */
                            @Override
                            public void onAdClick() {
                                Log.i("YTAdapter","onAdClick");
                                if (mImpressionListener != null) {
                                    mImpressionListener.onSplashAdClicked();
                                }
                            }

                            /**
                             * 开屏展示回调
                             */
                            @Override
                            public void onAdShow() {
                                Log.i("YTAdapter","onAdShow");
                                if (mImpressionListener != null) {
                                    mImpressionListener.onSplashAdShow();
                                }
                            }

                            /**
                             * 开屏跳过回调
                             */
                            @Override
                            public void onAdSkip() {
                                Log.i("YTAdapter","onAdSkip");
                                if (mImpressionListener != null) {
                                    mImpressionListener.onSplashAdDismiss();
                                }
                            }

                            /**
                             * 开屏展示结束回调
                             */
                            @Override
                            public void onAdTimeOver() {
                                Log.i("YTAdapter","onAdTimeOver");
                                if (mImpressionListener != null) {
                                    mImpressionListener.onSplashAdDismiss();
                                }
                            }
                        });
                    }
                }
            });
        });
    }

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> resExtra, ATBiddingListener biddingListener) {
        Log.i("YTAdapter", "----开始加载开屏竞价广告----");
        isBidding = true;
        // Bidding reuses the whole load path and returns true at once. The bid result arrives
        // later through the bidding listener.
        loadCustomNetworkAd(context, serverExtra, resExtra);
        return true;
    }
}
