/*
 * Keeps one shared tracker that, once register is given the Application, records created
 * activities newest-first and follows whether any activity is started. The lifecycle callback
 * counts started activities. The app is marked foreground when the count goes from zero to one,
 * and background when it drops back to zero. A stop caused by a configuration change leaves the
 * flag alone, so a rotation does not flip it. finishAll finishes every recorded activity and
 * empties the list; before register it does nothing.
 */
package top.brimetor.cf_apm.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    /**
     * Stays null until register runs, which is why finishAll checks for null.
     */
    private LinkedList<Activity> activities = null;
    private boolean foreground = false;

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void finishAll() {
        if (activities != null) {
            for (Activity act : activities) {
                act.finish();
            }
            activities.clear();
        }
    }

    public boolean isForeground() {
        return foreground;
    }

    public void register(Application app) {
        // Calling register again replaces the list, so activities recorded earlier are forgotten.
        activities = new LinkedList<Activity>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int startedCount = 0;
            private boolean changingConfigs = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.addFirst(activity);
                // The list holds at most 100 activities; the 101st creation drops the oldest,
                // which sits at the tail.
                if (activities.size() > 100) {
                    activities.removeLast();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (startedCount == 1) {
                    if (!changingConfigs) {
                        foreground = true;
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The flag is kept after this stop, so the next onActivityStarted also leaves
                // foreground unchanged across a configuration change.
                changingConfigs = activity.isChangingConfigurations();
                startedCount--;
                if (startedCount == 0) {
                    if (!changingConfigs) {
                        foreground = false;
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }
}
