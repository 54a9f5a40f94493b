/*
 * Callbacks for ad click, close, error, exposure and reward events.
 */
package app.ads;

import com.torrotra.sdk.ling.ic.bh.exception.BHAdError;

public interface AdEventListener {
    void onAdClick();

    void onAdClose();

    void onAdError(BHAdError error);

    void onAdExpose();

    void onAdReward();
}
