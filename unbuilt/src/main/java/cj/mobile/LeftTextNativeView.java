/*
 * Left-text native ad view with the same binding flow as the left-image view; only the inflated
 * layout differs. The title is bound at once, and the view stays GONE until the cover's load
 * callback decides between a render success and a render failure.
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
 * 左文 + 右图 信息流广告视图。
 */
public final class LeftTextNativeView extends BaseNativeView {

    public TextView title;
    public ImageView cover;

    public LeftTextNativeView(Context context) {
        super(context);
    }

    @Override
    public final void inflateView(Context context) {
        // The view is inflated without a parent, so the root's XML layout params are ignored.
        // addView then gives it match-parent width and wrap-content height.
        View view = LayoutInflater.from(context).inflate(R.layout.fw_native_view_left_text, null);

        rootView = (ViewGroup) view.findViewById(R.id.ptgRootView);
        closeButton = view.findViewById(R.id.ptgImgClose);
        shakeLayout = (LinearLayout) view.findViewById(R.id.ptgShakeLayout);
        shakeView = (PtgShakeView) shakeLayout.findViewById(R.id.ptgShakeIv);
        coverLayout = (AdvertRatioLayout) view.findViewById(R.id.ptgCoverLayout);
        // The ratio is applied here, so coverRatio must already hold its intended value when
        // inflateView runs.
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
            // Hiding the view before binding means only a successful cover load shows the ad. An
            // error keeps it GONE.
            setVisibility(GONE);
            BaseNativeView.bindTitle(ad, title, false);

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
                        adListener.onRenderFail(LeftTextNativeView.this, 10017, e);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while binding use the same code, 10017, as a cover load error.
            if (adListener != null) {
                adListener.onRenderFail(this, 10017, e);
            }
        }
    }

    @Override
    public final void adjustCoverWidth(int adWidth) {
        if (coverLayout != null) {
            // Cover width is (adWidth - 20dp) * 3 / 8, truncated. For example, with 720 px and a
            // 40 px margin, 680 * 3 / 8 = 255.
            int targetWidth = (adWidth - ScreenUtils.dp2px(20.0F)) * 3 / 8;
            // Fresh LinearLayout params replace whatever the layout file set on the cover, leaving
            // only this width and a wrapped height.
            coverLayout.setLayoutParams(new LinearLayout.LayoutParams(targetWidth, LayoutParams.WRAP_CONTENT));
        }
    }
}
