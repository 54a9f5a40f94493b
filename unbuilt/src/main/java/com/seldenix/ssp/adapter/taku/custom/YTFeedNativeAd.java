/*
 * Adapts a self-rendered native feed ad's data to the framework's native ad, so the app draws its
 * own layout from the title, description, images, logo and app details taken from the wrapped
 * data. prepare registers the app's views with the network so exposure and clicks are reported,
 * and getAdMediaView supplies a player view only when the ad carries a video URL. Both forward
 * events to the base class notifications. Once destroy has released the data, the data-backed
 * getters return an empty string, null or zero instead.
 */
package com.seldenix.ssp.adapter.taku.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.seldenix.ssp.ad.api.NMNativeADEventListener;
import com.seldenix.ssp.ad.api.NMPlayerView;
import com.seldenix.ssp.ad.api.SAAllianceNativeFeedAdData;
import com.anythink.core.api.ATAdAppInfo;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

import java.util.ArrayList;

public class YTFeedNativeAd extends CustomNativeAd {
    private static final String TAG = "YtFeedNativeAd";

    private Context context;
    private SAAllianceNativeFeedAdData allianceNativeFeedAdData;

    public YTFeedNativeAd(Context context, SAAllianceNativeFeedAdData adItem) {
        this.context = context;
        this.allianceNativeFeedAdData = adItem;
    }

    /**
     * 来源优推
     */
    @Override
    public ATAdAppInfo getAdAppInfo() {
        // A new object is built on each call, and it reads the field lazily. After destroy its
        // getters therefore return "" rather than earlier values.
        return new ATAdAppInfo() {
            @Override
            public long getAppSize() {
                // Size is always 0 and download count always null. Neither is taken from the data.
                return 0;
            }

            @Override
            public String getAppName() {
                return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getApkName() : "";
            }

            @Override
            public String getPublisher() {
                return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getAppPublisher() : "";
            }

            @Override
            public String getAppVersion() {
                return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getVersionName() : "";
            }

            @Override
            public String getAppPrivacyUrl() {
                return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getPrivacyUrl() : "";
            }

            @Override
            public String getAppPermissonUrl() {
                return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getPermissionUrl() : "";
            }

            @Override
            public String getAppPackageName() {
                // Reads the same getApkName value that getAppName uses.
                return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getApkName() : "";
            }

            @Override
            public String getDownloadCount() {
                return null;
            }
        };
    }

    @Override
    public Bitmap getAdLogo() {
        return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getLogoBitmap(context) : null;
    }

    @Override
    public View getAdMediaView(Object... objects) {
        // Only ads with a video URL get a media view. For image ads this returns null, and the
        // image URLs describe the creative instead.
        if (allianceNativeFeedAdData == null || TextUtils.isEmpty(allianceNativeFeedAdData.getVideoUrl())) {
            return null;
        }
        NMPlayerView nmApAdVideo = allianceNativeFeedAdData.getNmApAdVideo(context);
        if (nmApAdVideo != null) {
            // Every player view handed out shares the same videoViewListener field.
            nmApAdVideo.setNMApAdNativeVideoviewListener(videoViewListener);
        }
        return nmApAdVideo;
    }

    @Override
    public double getAppPrice() {
        if (allianceNativeFeedAdData != null) {
            // Example: "8.3" returns 8.3, while "x" prints a stack trace and falls through to 0.
            // An empty string returns 0 without parsing.
            String ecpm = allianceNativeFeedAdData.getECPM();
            if (!ecpm.isEmpty()) {
                try {
                    return Double.parseDouble(ecpm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * @return 描述
     */
    @Override
    public String getDescriptionText() {
        return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getDesc() : "";
    }

    @Override
    public String getIconImageUrl() {
        return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getIconUrl() : "";
    }

    @Override
    public String getMainImageUrl() {
        // Returns the first entry of the image URL list, or "" when the list is empty.
        return allianceNativeFeedAdData != null ? (allianceNativeFeedAdData.getImgUrl().isEmpty() ? "" : (String) allianceNativeFeedAdData.getImgUrl().get(0)) : "";
    }

    /**
     * @return 标题
     */
    @Override
    public String getTitle() {
        return allianceNativeFeedAdData != null ? allianceNativeFeedAdData.getTitle() : "";
    }

    @Override
    public void prepare(View view, ATNativePrepareInfo nativePrepareInfo) {
        // The base prepare runs before the null check, so a destroyed ad still gets it but
        // registers no views with the network.
        super.prepare(view, nativePrepareInfo);
        nativePrepareInfo.getMainImageView();
        //点击
        ArrayList<View> list = (ArrayList<View>) nativePrepareInfo.getClickViewList();
        if (allianceNativeFeedAdData == null) {
            Log.e(TAG, "prepare: native ad data is null");
            return;
        }
        // The stored context is cast to Activity, so this ad must have been built with an Activity
        // context. The click list from the prepare info is what the network treats as clickable.
        allianceNativeFeedAdData.registerPACAViews((Activity)context, view, list, new NMNativeADEventListener() {
            @Override
            public void onAdExposed() {
                //展示回调
                Log.i(TAG, "onAdExposed: ");
                notifyAdImpression();
            }

            @Override
            public void onAdClicked() {
                //点击回调
                Log.i(TAG, "onAdClicked: ");
                notifyAdClicked();
            }
        });
    }

    @Override
    public boolean isNativeExpress() {
        return false;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (allianceNativeFeedAdData != null) {
            allianceNativeFeedAdData.destroy();
            allianceNativeFeedAdData = null;
        }
    }

    /**
     * Only start, completion and error are forwarded to the base class. The other states are just
     * logged.
     */
    NMPlayerView.NMAPAdNativeVideoViewListener videoViewListener = new NMPlayerView.NMAPAdNativeVideoViewListener() {

        @Override
        public void onVideoCompleted() {
            Log.i(TAG, "onVideoCompleted");
            notifyAdVideoEnd();
        }

        @Override
        public void onVideoError(int i) {
            Log.e(TAG, "onVideoError, code = " + i);
            notifyAdVideoVideoPlayFail(String.valueOf(i), "onVideoError");
        }

        @Override
        public void onVideoLoading() {
            Log.i(TAG, "onVideoLoading");
        }

        @Override
        public void onVideoPause() {
            Log.i(TAG, "onVideoPause");
        }

        @Override
        public void onVideoReady() {
            Log.i(TAG, "onVideoReady");

        }

        @Override
        public void onVideoResume() {
            Log.i(TAG, "onVideoResume");
        }

        @Override
        public void onVideoStart() {
            Log.i(TAG, "onVideoStart");
            notifyAdVideoStart();
        }

        @Override
        public void onVideoStop() {
            Log.i(TAG, "onVideoStop");

        }
    };
}
