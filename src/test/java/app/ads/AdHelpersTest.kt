/*
 * Checks two helpers of the ad SDK under Robolectric. ActivityCallbackManager must deliver each
 * activity event once to a listener that was added twice, and must drop the listener once its
 * onActivityDestroyed returns true. PrefsHelper must write grouped keys to their own preferences
 * file.
 */
package app.ads

import android.app.Activity
import com.torrotra.sdk.ling.ic.bh.BHAdSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(com.elsatra.pata.AppTestRunner::class)
class AdHelpersTest {

    @Test
    fun activityEventsReachEachListenerOnceUntilItAsksToBeDroppedAndPrefsGoToTheirGroupFile() {
        val app = RuntimeEnvironment.getApplication()
        BHAdSdk.getInstance().init(app)
        // Clears the shared instance, so the next getInstance builds a new manager for this test.
        ActivityCallbackManager.instance = null
        val seen = mutableListOf<String>()
        val listener = object : ActivityListener {
            override fun onActivityDestroyed(act: Activity) = true.also { seen += "destroyed" }
            override fun onActivityPaused(act: Activity) { seen += "paused" }
            override fun onActivityResumed(act: Activity) { seen += "resumed" }
        }
        ActivityCallbackManager.getInstance().addListener(listener)
        // Added twice on purpose: each event appears only once in the expected list.
        ActivityCallbackManager.getInstance().addListener(listener)
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        // No second "resumed" appears, because the true returned on destroy dropped the listener.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("resumed", "paused", "destroyed"), seen)

        PrefsHelper.getInstance().putStringIn("g", "k", "group")
        PrefsHelper.getInstance().putString("k", "base")
        // The group file takes the base name plus "." and the group, so key k holds different
        // values in the two files.
        assertEquals("group", app.getSharedPreferences("SP_com.torrotra.sdk.ling.ic.bh.g", 0).getString("k", null))
        assertEquals("base", app.getSharedPreferences("SP_com.torrotra.sdk.ling.ic.bh", 0).getString("k", null))
    }
}
