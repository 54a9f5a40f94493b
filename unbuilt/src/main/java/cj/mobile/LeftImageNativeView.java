/*
 * Left-image native ad view that binds the ad's title and cover into a fixed layout and reports
 * the render result to adListener. setAd keeps the view hidden until the cover has loaded, and it
 * depends on the fields that inflateView fills.
 */
package cj.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cj.mobile.adsdk.lib.R;
import cj.mobile.adsdk.lib.utils.dev.ScreenUtils;
import cj.mobile.fw.component.base.AdvertRatioLayout;
import cj.mobile.fw.component.widgets.PtgShakeView;

/**
 * 左侧图 + 右侧文 信息流广告视图。
 */
public final class LeftImageNativeView extends BaseNativeView {

    public TextView title;
    public ImageView cover;

    public LeftImageNativeView(Context context) {
        super(context);
    }

    @Override
    public final void inflateView(Context context) {
        // The view is inflated with no parent, so the XML root's layout_ attributes are dropped.
        // The addView call below supplies full width and wrapped height instead.
        View view = LayoutInflater.from(context).inflate(R.layout.fw_native_view_left_image, null);

        rootView = (ViewGroup) view.findViewById(R.id.ptgRootView);
        closeButton = view.findViewById(R.id.ptgImgClose);
        shakeLayout = (LinearLayout) view.findViewById(R.id.ptgShakeLayout);
        // shakeView is looked up inside shakeLayout, so the layout must contain ptgShakeLayout or
        // this line throws.
        shakeView = (PtgShakeView) shakeLayout.findViewById(R.id.ptgShakeIv);
        coverLayout = (AdvertRatioLayout) view.findViewById(R.id.ptgCoverLayout);
        coverLayout.setRatio(coverRatio);
        title = (TextView) view.findViewById(R.id.ptgTvTitle);
        cover = (ImageView) view.findViewById(R.id.ptgImgCover);
        AdLogoHelper.setLogo((ImageView) view.findViewById(R.id.ptg_sdk_ad_logo_iv));

        addView(view,
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setAd(cj.mobile.NativeAd ad) {
        try {
            // The view is hidden first. Only the cover's onSuccess makes it visible again, so a
            // failed cover leaves the ad hidden.
            setVisibility(GONE);

            // 1) 文本
            BaseNativeView.bindTitle(ad, title, false);

            // 2) 封面
            loadCover(ad, 0, cover, coverLayout, new AdLoadCallback() {
                @Override
                public void onSuccess() {
                    setVisibility(VISIBLE);
                    if (adListener != null) {
                        adListener.onRenderSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (adListener != null) {
                        adListener.onRenderFail(LeftImageNativeView.this, 10017, e);
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous failure while binding is reported with the same code, 10017, as an
            // asynchronous cover error, so listeners see a single failure path.
            if (adListener != null) {
                adListener.onRenderFail(this, 10017, e);
            }
        }
    }

    @Override
    public final void adjustCoverWidth(int adWidth) {
        if (coverLayout != null) {
            // The cover takes three eighths of the ad width minus 20dp, using integer division. If
            // adWidth is 1080 and 20dp is 60 px, then (1080 - 60) * 3 / 8 = 382.
            int targetWidth = (adWidth - ScreenUtils.dp2px(20.0F)) * 3 / 8;
            coverLayout.setLayoutParams(new LinearLayout.LayoutParams(targetWidth, LayoutParams.WRAP_CONTENT));
        }
    }
}
