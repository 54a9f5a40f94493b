/*
 * Checks that APM events (app start, Java crashes and native tombstones) are posted as tech events
 * to the `tt` report URL. `start()` points the shushu and tt URLs in the shared manifest at
 * MockWebServer and calls `analysis:init`, after which events are sent. `events()` drains
 * requests, keeps only `/tt` bodies and collects the payloads of the named event until one
 * matches, then goes on draining for `more` ms to catch duplicates. The crash tests set memory and
 * storage shadows before start, call the installed default handler, or write xCrash tombstone
 * files for ApmCrashReporter and TombstoneUtils.
 */
package top.brimetor.cf_apm

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import app.apm.ApmCrashReporter
import app.config.ManifestConfig
import com.elsatra.pata.Dart
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import top.brimetor.cf_apm.crash.CrashEnv
import top.brimetor.cf_apm.crash.TombstoneUtils

@RunWith(com.elsatra.pata.AppTestRunner::class)
class ApmTest {
    private val server = MockWebServer().apply { start() }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.shutdown()

    /** Starts the app with tech events going to the server; they leave once Dart has set analysis up. */
    private fun start(): Dart {
        ManifestConfig.sharedInstance.getManifestJson()!!.getJSONObject("cf_base_analysis").apply {
            getJSONObject("shushu").put("event_url", server.url("/events").toString()).put("user_url", server.url("/users").toString())
            getJSONObject("tt").put("report_url", server.url("/tt").toString())
        }
        return Dart.start().second.also { assertEquals(true, it.call("cf_base_analysis", "analysis:init")) }
    }

    /** The payloads of the tech events named [name] posted until one matches [until], then for [more] ms. */
    private fun events(name: String, more: Long = 0, until: (JSONObject) -> Boolean = { true }): List<JSONObject> {
        val seen = mutableListOf<JSONObject>()
        // Each poll waits up to 10 s, and polling repeats until some collected payload matches
        // until.
        while (seen.none(until)) collect(10_000, name, seen)
        // Drains until a poll of more ms returns nothing; with more at 0 it stops at the first
        // empty poll.
        while (collect(more, name, seen)) Unit
        return seen
    }

    private fun collect(ms: Long, name: String, into: MutableList<JSONObject>): Boolean {
        val request = server.takeRequest(ms, TimeUnit.MILLISECONDS) ?: return false
        // Requests to other paths are taken off the server and skipped, but they still count as
        // activity so draining goes on.
        val body = request.body.readUtf8().takeIf { request.path == "/tt" } ?: return true
        val events = JSONObject(body).getJSONArray("events")
        // An event without a payload is collected as an empty object.
        for (i in 0 until events.length()) events.getJSONObject(i).takeIf { it["event"] == name }?.let { into += it.optJSONObject("payload") ?: JSONObject() }
        return true
    }

    @Test
    fun appStartIsPostedAsATechEvent() {
        start()
        assertTrue(events("app_start").isNotEmpty())
    }

    @Test
    fun uncaughtJavaExceptionBecomesACrashEventWithItsDeviceStats() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 8 GiB total and 3 GiB available; mem_free must equal the available value.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 3L shl 30 })
        // 1000 blocks in total, 400 free and 250 available; storage_free is expected as 250 × 4096
        // = 1024000, the available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250) // blocks of 4 KiB
        start()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // The handler installed after start is called directly with a fake thread, so nothing
            // is thrown on the test thread.
            before!!.uncaughtException(Thread("worker 3"), IllegalStateException("boom 3"))
        } finally {
            // The handler is put back so later tests see the same default.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // issue_type 1 marks the Java crash; other crash events are skipped.
        val crash = events("crash") { it["issue_type"] == "1" }.first { it["issue_type"] == "1" }
        assertEquals(listOf("1", "worker 3", "java.lang.IllegalStateException", "boom 3", (250L * 4096).toString(), (3L shl 30).toString()),
            listOf("issue_type", "thread_name", "error_type", "error_msg", "storage_free", "mem_free").map { crash[it].toString() })
        // xCrash's own Java handler ran too: it wrote a Java tombstone
        assertTrue(File(CrashEnv.getTombstoneDir()!!).list()!!.any { it.endsWith(".java.xcrash") })
    }

    @Test
    fun nativeTombstoneOfAnEarlierRunIsReportedOnceAndMarked() {
        start()
        // The name embeds the current time in microseconds, zero-padded to 20 digits.
        val name = "tombstone_%020d_1.0__com.elsatra.pata.native.xcrash".format(System.currentTimeMillis() * 1000)
        val tombstone = File(CrashEnv.getTombstoneDir()!!, name)
        tombstone.parentFile!!.mkdirs()
        tombstone.writeText("""
            *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
            Tombstone maker: 'xCrash 3.1.0'
            Crash type: 'native'
            Start time: '2026-12-16T10:00:00.000+0000'
            Crash time: '2026-12-16T10:00:05.000+0000'
            App version: '1.0'
            pid: 7, tid: 9, name: render >>> com.elsatra.pata <<<
            signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0
            Abort message: 'bad|ptr'

            backtrace:
                #00 pc 0000 /data/app/libpata.so (crash+4)

        """.trimIndent())
        // The second call must skip the tombstone that the first call already reported.
        repeat(2) { ApmCrashReporter.reportNativeCrashes(app) }
        // The extra 1500 ms of draining would catch a second report of the same tombstone.
        val crashes = events("crash", 1500) { it["issue_type"] == "2" }.filter { it["issue_type"] == "2" }
        assertEquals(1, crashes.size)
        // error_type joins the signal name with its code, the pipe in the abort message comes out
        // as I, and error_time is the Crash time line in epoch milliseconds.
        assertEquals(listOf("2", "render", "SIGSEGV(SEGV_MAPERR)", "badIptr", "1797415205000"),
            listOf("issue_type", "thread_name", "error_type", "error_msg", "error_time").map { crashes[0][it].toString() })
        // After reporting, a marker file named after the tombstone with .rtd appended exists.
        assertTrue(File("$tombstone.rtd").exists())
    }

    @Test
    fun tombstoneWithAnUnreadableCrashTimeIsDatedWhenParsed() {
        val before = System.currentTimeMillis()
        // The file is written to cacheDir and handed to the parser directly, without the reporter.
        val tombstone = File(app.cacheDir, "tombstone_%020d_1.0__com.elsatra.pata.java.xcrash".format(before * 1000))
        tombstone.writeText("""
            *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
            Tombstone maker: 'xCrash 3.1.0'
            Crash type: 'java'
            Crash time: '2026-12-16T10:00:05+0000'
            pid: 7, tid: 9, name: main >>> com.elsatra.pata <<<

            java stacktrace:
            java.lang.IllegalStateException: boom
            \tat a.B.c(B.java:1)

        """.trimIndent())
        val event = TombstoneUtils.parseTombstone(tombstone.path)!!
        // The Crash time line has no milliseconds and is not read, so errorTime falls back to the
        // time of parsing, which must lie between before and now.
        assertTrue("${event.errorTime}", event.errorTime!! in before..System.currentTimeMillis())
    }
}
