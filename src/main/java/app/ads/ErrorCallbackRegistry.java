package app.ads;

import android.content.Context;

public abstract class ErrorCallbackRegistry implements ErrorCallback2 {
    /**
     * Adds errorCallback to the manager obtained for this context.
     */
    public static void register(Context context, ErrorCallback2 errorCallback) {
        ErrorCallbackManager.getInstance(context).addCallback(errorCallback);
    }
}
