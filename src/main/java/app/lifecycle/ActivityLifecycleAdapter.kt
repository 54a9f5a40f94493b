/*
 * Supplies empty bodies for five ActivityLifecycleCallbacks methods, so subclasses override only
 * what they use; onActivityStarted and onActivityStopped stay abstract, and every subclass must
 * implement them.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

abstract class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
