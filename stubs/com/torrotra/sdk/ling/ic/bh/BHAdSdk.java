// Stand-in for the torrotra "BH" ad SDK entry point (com.torrotra.sdk.ling.ic.bh.BHAdSdk): holds the context given to init.
package com.torrotra.sdk.ling.ic.bh;

import android.content.Context;

public class BHAdSdk {
    private static final BHAdSdk INSTANCE = new BHAdSdk();
    private Context context;

    public static BHAdSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
