/*
 * Tests VideoPlayActivity's reward-video flow. play() fills AdSessionHolder with a recording
 * report, the ad and a listener that appends to events, registers a 10 s fake media file, launches
 * the activity and fires surfaceCreated. Each test then moves the main looper's clock with idle()
 * and checks the countdown text, the skip button, the close dialog, the listener events and
 * report.calls. report and events belong to the test instance and carry over between play() calls
 * within one test.
 */
package com.torrotra.sdk.ling.ic.bh.h5

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import app.ads.AdEventListener
import app.ads.AdSessionHolder
import cj.ly.icon.R
import com.elsatra.pata.Dart
import com.torrotra.sdk.ling.ic.bh.custom_ad.CustomReport
import com.torrotra.sdk.ling.ic.bh.custom_ad.http.CustomAdPosResult
import com.torrotra.sdk.ling.ic.bh.exception.BHAdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(com.elsatra.pata.AppTestRunner::class)
class VideoPlayActivityTest {
    private val report = CustomReport()
    private val events = mutableListOf<String>()
    private lateinit var player: ActivityController<VideoPlayActivity>
    private val activity get() = player.get()

    /** Robolectric makes a new App for each test in one JVM; the one global Koin must go with the old one. */

    /** Does the ad SDK's part (fills AdSessionHolder, knows the video) and the system's (creates the surface); [leave]: the user leaves before the video is ready. */
    private fun play(minTime: Int, canSkip: Boolean, intent: Intent? = null, errorAt: Int = -1, leave: Boolean = false) {
        ShadowChoreographer.setFrameDelay(Duration.ZERO) // frames must not move the clock the countdown reads
        // The URL names the arguments, so each combination registers its own media info: minTime
        // 3, canSkip true and errorAt -1 give video3true-1.mp4.
        val url = "/data/ad/video$minTime$canSkip$errorAt.mp4"
        // The media is 10 000 ms long with no preparation delay; with errorAt 2000 the player
        // reports an error 2 s in.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(10_000, 0)
            .apply { if (errorAt >= 0) scheduleErrorAtOffset(errorAt, 1, 0) })
        AdSessionHolder.getInstance().apply {
            setReport(this@VideoPlayActivityTest.report)
            setAdPosResult(CustomAdPosResult().apply { video.url = url; video.min_time = minTime; video.can_skip = canSkip })
            setListener(object : AdEventListener {
                override fun onAdClick() { events += "click" }
                override fun onAdClose() { events += "close" }
                override fun onAdError(error: BHAdError) { events += "error $error" }
                override fun onAdExpose() { events += "expose" }
                override fun onAdReward() { events += "reward" }
            })
        }
        player = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup()
        surface()
        // Leaving happens before any idle, so none of the posted playback work has run yet.
        if (leave) player.pause().stop()
        // Runs the tasks that are already due without moving the clock.
        idle(0)
    }

    /**
     * Calls surfaceCreated on a copy of the callback list, so the callbacks may change the list
     * while this runs.
     */
    private fun surface() = shadowOf(activity.findViewById<SurfaceView>(R.id.videoView)).fakeSurfaceHolder
        .let { holder -> holder.callbacks.toList().forEach { it.surfaceCreated(holder) } }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun view(id: Int): View = activity.findViewById<View>(id)!!
    private fun text() = (view(R.id.tv_close_time) as TextView).text.toString()
    private fun skipShown() = view(R.id.tvSkip).visibility == View.VISIBLE
    /**
     * Resets the shadow first so a returned dialog comes from this tap; null means the tap opened
     * none.
     */
    private fun tapClose(): AlertDialog? {
        ShadowAlertDialog.reset()
        view(R.id.layoutJump).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }
    private fun press(dialog: AlertDialog, button: Int) { dialog.getButton(button).performClick(); idle(0) }
    /**
     * Only a finishing activity is ended, as the system would do.
     */
    private fun destroy() { if (activity.isFinishing) player.pause().stop().destroy() }

    @Test
    fun rewardVideoPlaysCountsDownRewardsOnceAndClosesThroughTheDialog() {
        val (main, _) = Dart.start()
        main.startActivity(Intent(main, VideoPlayActivity::class.java))
        // Robolectric records the start instead of launching it, and the captured intent is used
        // for the activity built in play().
        val intent = shadowOf(main).nextStartedActivity
        assertTrue(main.packageManager.resolveActivity(intent, 0) != null)
        play(minTime = 3, canSkip = true, intent = intent)
        assertEquals(View.GONE, view(R.id.ivCover).visibility)
        // The countdown starts at the media length, 10 s, and drops by one for each second of
        // clock.
        assertEquals("10 秒", text())
        idle(1)
        assertEquals("9 秒", text())
        view(R.id.layoutClick).performClick()
        assertNull(tapClose())
        idle(2)
        assertFalse(skipShown())
        idle(1)
        // Skip is still hidden at 3 s of clock and shows by 4 s.
        assertTrue(skipShown())
        view(R.id.iv_voice).performClick()
        view(R.id.iv_voice).performClick()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // Declining the first dialog keeps the video playing; accepting the second finishes the
        // activity.
        press(tapClose()!!, AlertDialog.BUTTON_NEGATIVE)
        idle(1)
        press(tapClose()!!, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        destroy()
        assertEquals(listOf("expose", "click", "reward", "close"), events)
        // Consecutive equal reports count once: [start, start, reward] is compared as [start,
        // reward].
        assertEquals(listOf("start", "reward", "25", "mute", "pause", "resume", "25", "50", "pause", "skip", "close"),
            report.calls.filterIndexed { i, c -> i == 0 || report.calls[i - 1] != c })
    }

    @Test
    fun rewardAndSkipRules() {
        // min_time 0 without skip: skip hidden and close taps ignored until the end, reward only at completion;
        // closing then sends no skip report.
        play(minTime = 0, canSkip = false)
        idle(5)
        assertFalse(skipShown())
        assertNull(tapClose())
        assertEquals(listOf("expose"), events)
        // By 11 s the 10 s video has ended, so the close text shows and the reward arrives.
        idle(6)
        assertEquals("关闭", text())
        assertEquals(listOf("expose", "reward"), events)
        press(tapClose()!!, AlertDialog.BUTTON_POSITIVE)
        destroy()
        assertEquals(listOf("expose", "reward", "close"), events)
        assertEquals(listOf("reward", "end", "close"), report.calls.takeLast(3))
        assertFalse("skip" in report.calls)

        // min_time 2: the reward comes once at 2 s and not again at the end.
        events.clear()
        // A new activity replaces player in the same test. report.calls is not cleared, so only
        // events are checked.
        play(minTime = 2, canSkip = false)
        idle(2)
        assertEquals(listOf("expose", "reward"), events)
        idle(9)
        assertEquals(listOf("expose", "reward"), events)

        // A player error reports the error instead of a close, and no reward or end, even with min_time 0.
        events.clear()
        report.calls.clear()
        // The error fires 2 s in, and idle(3) passes that point.
        play(minTime = 0, canSkip = true, errorAt = 2000)
        idle(3)
        assertTrue(activity.isFinishing)
        destroy()
        assertEquals(listOf("expose", "error -1 video player fail"), events)
        assertFalse("end" in report.calls)
    }

    @Test
    fun leavingWhileTheVideoPreparesHoldsItUntilTheUserIsBack() {
        play(minTime = 2, canSkip = false, leave = true)
        // While the activity is stopped, 3 s pass with no event or report.
        idle(3)
        assertEquals(listOf<String>(), events)
        assertEquals(listOf<String>(), report.calls)
        player.start().resume()
        surface() // the system makes the surface again when the screen shows
        idle(2)
        assertEquals(listOf("expose", "reward"), events)
        assertEquals(listOf("start", "reward"), report.calls)
    }
}
