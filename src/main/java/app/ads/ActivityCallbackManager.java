/*
 * Lazily created singleton that owns one lifecycle dispatcher and registers it with the SDK's
 * application context, so listeners added here receive activity pause, resume and destroy events.
 * Registration happens only once, in the constructor. If the SDK context is not an Application,
 * the dispatcher is never registered and added listeners get no events from it.
 */
package app.ads;

import android.app.Application;
import android.content.Context;

import com.torrotra.sdk.ling.ic.bh.BHAdSdk;

public class ActivityCallbackManager {
    public ActivityLifecycleDispatcher callbacks = new ActivityLifecycleDispatcher();
    public static volatile ActivityCallbackManager instance;

    public ActivityCallbackManager() {
        Context context = BHAdSdk.getInstance().getContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this.callbacks);
        }
    }

    /**
     * Double-checked creation; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static ActivityCallbackManager getInstance() {
        if (instance == null) {
            synchronized (ActivityListener.class) {
                if (instance == null) {
                    instance = new ActivityCallbackManager();
                }
            }
        }
        return instance;
    }

    public void removeListener(ActivityListener listener) {
        this.callbacks.removeListener(listener);
    }

    public void addListener(ActivityListener listener) {
        this.callbacks.addListener(listener);
    }
}
