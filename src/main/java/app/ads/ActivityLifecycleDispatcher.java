/*
 * Passes Application activity lifecycle events on to a list of listeners, but forwards only pause,
 * resume and destroy; the other callbacks do nothing. The list holds no nulls or duplicates. On
 * destroy, a listener that returns true is removed, so one-shot listeners unregister themselves.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    public List<ActivityListener> listeners = new ArrayList<>();

    public void removeListener(ActivityListener listener) {
        if (listener != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    public void addListener(ActivityListener listener) {
        // The contains check keeps each listener in the list once, so adding it twice still means
        // a single call per event.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity act) {
        // An exception from any listener ends the loop and is swallowed here. Listeners after the
        // failing one miss this destroy event, and the exception never reaches the framework
        // caller.
        try {
            // listeners returning true are done and get dropped
            Iterator<ActivityListener> it = this.listeners.iterator();
            while (it.hasNext()) {
                if (it.next().onActivityDestroyed(act)) {
                    // The iterator's remove is used instead of the list's so the ongoing iteration
                    // stays valid.
                    it.remove();
                }
            }
        } catch (Throwable th) {
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity act) {
        // Unlike destroy, an exception thrown by a listener here is not caught and propagates to
        // the caller.
        for (ActivityListener listener : this.listeners) {
            listener.onActivityPaused(act);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity act) {
        for (ActivityListener listener : this.listeners) {
            listener.onActivityResumed(act);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) { }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) { }
}
