/*
 * Receives activity pause, resume and destroy events; returning true from the destroy method
 * removes the listener from the dispatcher.
 */
package app.ads;

import android.app.Activity;

public interface ActivityListener {
    boolean onActivityDestroyed(Activity act);

    void onActivityPaused(Activity act);

    void onActivityResumed(Activity act);
}
