// Stand-in for the MSA OAID SDK (device vendor id service); this host has no vendor id service, so the ids are empty.
package com.bun.miitmdid.core;

import android.content.Context;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    /** Accepts any non-empty certificate. */
    public static boolean InitCert(Context context, String cert) {
        return cert != null && !cert.isEmpty();
    }

    /** Answers the listener synchronously, as the SDK does when the ids are at hand. */
    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID,
            IIdentifierListener listener) {
        listener.onSupport(new IdSupplier() {
            @Override public String getOAID() { return ""; }
            @Override public String getVAID() { return ""; }
            @Override public String getAAID() { return ""; }
        });
        return 0;
    }
}
