/*
 * Static entry point that hands an error callback to the ErrorCallbackManager obtained for the
 * given context.
 */
package app.ads;

import android.content.Context;

public abstract class ErrorCallbackRegistry implements ErrorCallback {
    public static void register(Context context, ErrorCallback errorCallback) {
        ErrorCallbackManager.getInstance(context).addCallback(errorCallback);
    }
}
