// Stand-in for the torrotra ad SDK's H5 helper (com.torrotra.sdk.ling.ic.bh.h5.AdSdkH5Helper): only its dialog callback type.
package com.torrotra.sdk.ling.ic.bh.h5;

public class AdSdkH5Helper {
    public interface DialogCallback {
        void cancel();

        void sure();
    }
}
