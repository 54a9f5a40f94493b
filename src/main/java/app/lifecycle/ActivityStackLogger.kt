/*
 * Keeps the activities it saw created, in creation order, and after every lifecycle callback logs
 * the whole list under the AppLifecycle tag with the event name and the activity's class and
 * identity hash. The list changes only on create and destroy; the other callbacks just log it. It
 * sees only activities created after it is registered as lifecycle callbacks.
 */
package app.lifecycle

import android.app.Activity
import android.os.Bundle
import logging.Logger
import java.util.LinkedList

/**
 * Activity 栈逻辑的生命周期监听
 */
class ActivityStackLogger : ActivityLifecycleAdapter() {

    private val activityStack = LinkedList<Activity>()

    /**
     * The identity hash tells apart two live instances of the same class, such as two copies of
     * one screen.
     */
    private fun describeActivity(activity: Activity): String =
        "${activity::class.java.simpleName}:${System.identityHashCode(activity)}"

    private fun dumpStack(tag: String) {
        val sb = StringBuilder()
        sb.append("==============================================\n")
        sb.append("Activity Stack ($tag) \n")
        activityStack.forEach { activity ->
            sb.append("${activity::class.java.simpleName} [${System.identityHashCode(activity)}]\n")
        }
        sb.append("Total: ${activityStack.size} activities \n")

        Logger.tag("AppLifecycle").d(sb.toString())
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStack.add(activity)
        dumpStack("onActivityCreated: ${describeActivity(activity)}")
    }

    override fun onActivityStarted(activity: Activity) {
        dumpStack("onActivityStarted: ${describeActivity(activity)}")
    }

    override fun onActivityResumed(activity: Activity) {
        dumpStack("onActivityResumed: ${describeActivity(activity)}")
    }

    override fun onActivityPaused(activity: Activity) {
        dumpStack("onActivityPaused: ${describeActivity(activity)}")
    }

    override fun onActivityStopped(activity: Activity) {
        dumpStack("onActivityStopped: ${describeActivity(activity)}")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        dumpStack("onActivitySaveInstanceState: ${describeActivity(activity)}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Removal matches by equals, which Activity leaves as identity; an activity created before
        // registration is simply not found.
        activityStack.remove(activity)
        dumpStack("onActivityDestroyed: ${describeActivity(activity)}")
    }
}
