/*
 * Tracks live activities through application lifecycle callbacks. A stack of weak references grows
 * on create and shrinks on destroy, and a counter rises on start and falls on stop. Both live in
 * the companion, so they are shared across the process, and nothing is tracked until register is
 * called with the Application.
 */
package top.brimetor.cf_apm.crash

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.Stack

internal class WeakActivityTracker : Application.ActivityLifecycleCallbacks {

    companion object  {
        /**
         * Number of started but not yet stopped activities; for example, two starts and one stop
         * leave 1.
         */
        var activeCount = 0
        val instance : WeakActivityTracker = WeakActivityTracker()
        val activityRefs : Stack<WeakReference<Activity>> = Stack()

        // True for the given activity and for references whose activity is already gone
        private fun shouldRemoveRef(activity : Activity, weakRef:WeakReference<Activity>) : Boolean {
            return weakRef.get() == activity || weakRef.get() == null
        }
    }

    fun register(application : Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        activityRefs.add(WeakReference(activity))
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityRefs.removeAll{shouldRemoveRef(activity, it)}
    }

    override fun onActivityStarted(activity: Activity) {
        activeCount++
    }

    override fun onActivityStopped(activity: Activity) {
        activeCount--
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
