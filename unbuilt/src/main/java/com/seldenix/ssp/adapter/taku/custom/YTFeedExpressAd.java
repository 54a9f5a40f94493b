/*
 * Wraps a loaded express feed ad as a template-rendered native ad for the mediation framework. The
 * caller must call setExpressAdListener, which attaches the interaction and video listeners and
 * then starts rendering. Only a successful render stores the view that getAdMediaView returns and
 * isValid checks. Network callbacks become the base class's impression, click, dislike and video
 * notifications, and destroy releases the wrapped ad.
 */
package com.seldenix.ssp.adapter.taku.custom;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.seldenix.ssp.ad.api.expressfeed.SAExpressFeedAd;
import com.seldenix.ssp.ad.api.expressfeed.SAExpressFeedAdInteractionListener;
import com.seldenix.ssp.ad.api.expressfeed.SAExpressFeedAdVideoListener;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

public class YTFeedExpressAd extends CustomNativeAd {

    private static final String TAG = "YtFeedExpressAd";
    private SAExpressFeedAd expressFeedAd;

    public YTFeedExpressAd(Context context, SAExpressFeedAd adItem) {
        this.expressFeedAd = adItem;
    }

    @Override
    public boolean isNativeExpress() {
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (expressFeedAd != null) {
            expressFeedAd.destroy();
            expressFeedAd = null;
        }
    }

    /**
     * 返回渲染成功后的模板视图
     */
    @Override
    public View getAdMediaView(Object... object) {
        Log.i("YTAdapter","call getAdMediaView");
        // expressView stays null until onRenderSuccess fires. In that case only a hint is logged,
        // and null is returned.
        if (expressView == null) {
            Log.e(TAG, "请检查是否正确调用render()，或load是否完成");
        }
        return expressView;
    }

    private View expressView;
    @Override
    public boolean isValid() {
        Log.i("YTAdapter","isValid = " + (expressView != null));
        return expressView != null;
    }

    public void setExpressAdListener(ExpressAdRenderListener expressAdRenderListener) {
        this.expressAdRenderListener = expressAdRenderListener;
        // Both listeners are registered before render() at the end, so render results and later
        // events reach them.
        expressFeedAd.setExpressFeedAdInteractionListener(new SAExpressFeedAdInteractionListener() {
            @Override
            public void onRenderSuccess(View view) {
                Log.i("YTAdapter","callback onRenderSuccess");
                expressView = view;
                if (expressAdRenderListener != null) {
                    expressAdRenderListener.onRenderSuccess();
                }
            }

            @Override
            public void onRenderFail(int error, String msg) {
                Log.e(TAG, "onRenderFail: code = " + error + ", msg = " + msg);
                if (expressAdRenderListener != null) {
                    expressAdRenderListener.onRenderFail(error, msg);
                }
            }

            @Override
            public void onAdShow() {
                Log.e(TAG, "express onAdShow");
                notifyAdImpression();

            }

            @Override
            public void onAdClick() {
                notifyAdClicked();
            }

            @Override
            public void onAdClose() {
                notifyAdDislikeClick();
            }
        });

        // Only start, error and completion are forwarded. Load, pause and resume are ignored.
        expressFeedAd.setExpressFeedAdVideoListener(new SAExpressFeedAdVideoListener() {
            @Override
            public void onVideoLoad() {

            }

            @Override
            public void onVideoStartPlay() {
                notifyAdVideoStart();
            }

            @Override
            public void onVideoPause() {

            }

            @Override
            public void onVideoResume() {

            }

            @Override
            public void onVideoError(int error, String msg) {
                Log.e(TAG, "onVideoError: code" + error + ", msg = " + msg);
                notifyAdVideoVideoPlayFail(String.valueOf(error), msg);
            }

            @Override
            public void onVideoComplete() {
                notifyAdVideoEnd();
            }
        });
        expressFeedAd.render();
    }

    private ExpressAdRenderListener expressAdRenderListener;
    public interface ExpressAdRenderListener {
        void onRenderSuccess();
        void onRenderFail(int code, String msg);
    }
}
