/*
 * Tests several device plug-ins through MainActivity's engine: device info and the choice of
 * device id, OAID sync and its time limit, the device checker's flags and early messages, GDT
 * action logging from cf_as_tencent_platform, and cf_mid_ad's process lifecycle events. created()
 * builds MainActivity without starting it and sets a listener that records each call the Dart side
 * receives in heard as "channel method args". await and idleUntil poll the main looper with short
 * sleeps so that replies posted from background threads get through. DeviceInfo's store and memory
 * cache and OaidDelivery's flag outlive a test, so @Before resets them.
 */
package com.elsatra.pata

import android.os.Looper
import android.provider.Settings
import androidx.startup.InitializationProvider
import com.brimetor.cf_device_checker.CFDeviceChecker
import com.qq.gdt.action.GDTAction
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.brimetor.cf_base_deviceinfo.DeviceInfo
import top.brimetor.cf_oaid.OAIDCallback
import top.brimetor.cf_oaid.OaidDelivery
import top.brimetor.cf_oaid.updateOAIDInfo

@RunWith(com.elsatra.pata.AppTestRunner::class)
class DeviceAdsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()

    private fun hear(dart: Dart) = dart.messenger.setDartListener(object : DartMessenger.DartListener {
        override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
            heard += "$channel $method $arguments"
        }
        override fun onEvent(channel: String, kind: String, value: Any?) {}
    })

    /** MainActivity created (engine and plug-ins attached) with the Dart side listening; not yet started. */
    private fun created() = Robolectric.buildActivity(MainActivity::class.java).create()
        .let { it to Dart(it.get().flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger).also(::hear) }

    /** Idles the main looper (and lets background work post) until done() or 3 s. */
    private fun idleUntil(done: () -> Boolean = { false }, ms: Long = 3000) {
        val end = System.currentTimeMillis() + ms
        // Sleeps before each idle so background threads can post, and runs at least once even if
        // done() is already true.
        do { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /** Calls a channel whose reply comes later on the main thread. */
    private fun Dart.await(channel: String, method: String, args: Any? = null): Any? {
        // Any other value, null included, ends the wait; if no reply comes within 3 s, "no reply"
        // is returned.
        var reply: Any? = "no reply"
        messenger.callMethod(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        idleUntil({ reply != "no reply" })
        return reply
    }


    @Before
    fun freshState() {
        DeviceInfo.getStore().clearAll()
        DeviceInfo.getMemoryCache().clear()
        // Resets the flag that makes later empty OAID results be dropped.
        OaidDelivery.oaidDelivered.set(false)
    }

    @Test
    fun syncDeviceInfoStoresInfoAndKeepsTheDeviceIdAcrossCallsAndRestarts() {
        val (_, dart) = Dart.start()
        assertEquals("Android 15", dart.call("cf_base_deviceinfo", "getPlatformVersion"))
        assertEquals(true, dart.await("cf_base_deviceinfo", "syncDeviceInfo", mapOf<String, Any>()))
        // Sync stores a device id, and DeviceInfo must accept it as valid.
        val id = DeviceInfo.getStoredDeviceId()!!
        assertTrue(DeviceInfo.isValidDeviceId(id))
        val info = DeviceInfo.getDeviceInfo()
        assertEquals(id, info["deviceid"])
        // Without defaultChannel the source is "unknown"; the second sync sets it to ks_a and
        // keeps the id.
        assertEquals("unknown", DeviceInfo.getFrom())
        assertEquals("android", info["os"])
        assertEquals(app.packageName, info["packageName"])
        assertEquals(true, dart.await("cf_base_deviceinfo", "syncDeviceInfo", mapOf("defaultChannel" to "ks_a")))
        assertEquals(id, DeviceInfo.getStoredDeviceId())
        assertEquals("ks_a", DeviceInfo.getFrom())
        DeviceInfo.getMemoryCache().clear() // a restart: memory gone, the store kept
        // A new start with null arguments must take the id from the store rather than make a new
        // one.
        assertEquals(true, Dart.start().second.await("cf_base_deviceinfo", "syncDeviceInfo", null))
        assertEquals(id, DeviceInfo.getDeviceInfo()["deviceid"])
    }

    @Test
    fun deviceIdMigratesAnOldIdThenPrefersOaidAndroidIdAndRandom() {
        val (_, dart) = Dart.start()
        // This padded all-zero id is not migrated, and the stored id stays empty.
        DeviceInfo.migrateDeviceId(" 0000-0000 ")
        assertEquals("", DeviceInfo.getStoredDeviceId())
        // oldDeviceId is trimmed before it is kept, so " old-1 " becomes "old-1".
        assertEquals(true, dart.await("cf_base_deviceinfo", "syncDeviceInfo", mapOf("oldDeviceId" to " old-1 ")))
        assertEquals("old-1", DeviceInfo.getStoredDeviceId())
        DeviceInfo.getStore().clearAll()
        // A stored oaid wins over ANDROID_ID; each clearAll removes both the oaid and the chosen
        // id, so the next choice starts again.
        DeviceInfo.getStore().encode("oaid", "oaid-1")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "aid-1")
        assertEquals("oaid-1", DeviceInfo.getDeviceId(app))
        DeviceInfo.getStore().clearAll()
        assertEquals("aid-1", DeviceInfo.getDeviceId(app))
        DeviceInfo.getStore().clearAll()
        // This ANDROID_ID value is not taken, so the id falls back to 32 lowercase hex digits; the
        // repeat call returns the same id, so it was stored.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val random = DeviceInfo.getDeviceId(app)
        assertTrue(random.matches(Regex("[0-9a-f]{32}")))
        assertEquals(random, DeviceInfo.getDeviceId(app))
    }

    @Test
    fun syncOaidRepliesTrueThenSendsTheIdsOnlyWhenACertIsGiven() {
        val (_, dart) = Dart.start()
        hear(dart)
        // syncOaid answers true at once, and the ids come later as syncOaidResult; here all three
        // are empty.
        assertEquals(true, dart.call("cf_oaid", "syncOaid", mapOf("oaidCert" to "x")))
        idleUntil({ heard.isNotEmpty() })
        assertEquals(listOf("cf_oaid syncOaidResult {oaid=, vaid=, aaid=}"), heard)
        heard.clear()
        assertEquals(true, dart.call("cf_oaid", "syncOaid", mapOf<String, Any>()))
        // Without oaidCert nothing arrives within 300 ms.
        idleUntil(ms = 300)
        assertEquals(listOf<String>(), heard)
    }

    @Test
    fun oaidDropsEmptyResultsAfterARealOneAndAnswersEmptyOnTimeout() {
        val (_, dart) = Dart.start()
        hear(dart)
        // With the flag set, an empty result is dropped rather than sent.
        OaidDelivery.oaidDelivered.set(true)
        assertEquals(true, dart.call("cf_oaid", "syncOaid", mapOf("oaidCert" to "x")))
        idleUntil(ms = 300)
        assertEquals(listOf<String>(), heard)

        OaidDelivery.oaidDelivered.set(false)
        val got = mutableListOf<String>()
        val start = System.currentTimeMillis()
        // The first callback sleeps 700 ms, beyond the 500 ms limit, so updateOAIDInfo returns
        // false after at least 500 ms, and every value it passed was empty.
        val inTime = runBlocking {
            updateOAIDInfo(app, "x", OAIDCallback { oaid, vaid, aaid ->
                got += "$oaid|$vaid|$aaid"
                if (got.size == 1) Thread.sleep(700) // the answer outlasts the 500 ms guard
            })
        }
        assertFalse(inTime)
        assertTrue(System.currentTimeMillis() - start >= 500)
        assertTrue(got.isNotEmpty() && got.all { it == "||" })
    }

    @Test
    fun deviceCheckerAnswersFlagsAndSendsCheckerMessagesQueuedUntilAttach() {
        // a new process: no checker callback yet
        CFDeviceChecker::class.java.getDeclaredField("checkerResult").apply { isAccessible = true }.set(null, null)
        // Sent before any engine exists; it must be queued and delivered once the plug-in
        // attaches.
        CFDeviceChecker.toast("early", false)
        idleUntil(ms = 50)
        val (_, dart) = created()
        // The flags are false until the global settings are set to 1.
        assertEquals(false, dart.call("cf_safe_device_checker", "devModeEnable"))
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        assertEquals(true, dart.call("cf_safe_device_checker", "devModeEnable"))
        assertEquals(true, dart.call("cf_safe_device_checker", "usbDebug"))
        idleUntil(ms = 50)
        CFDeviceChecker.toast("shown", true)
        idleUntil(ms = 50)
        // The early message arrives first, then the later one, whose toast is also shown.
        assertEquals(listOf("cf_safe_device_checker checker_call early", "cf_safe_device_checker checker_call shown"), heard)
        assertEquals("shown", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tencentInitStartsGdtAndEachResumeLogsStartApp() {
        val (controller, dart) = created()
        controller.start().resume()
        GDTAction.calls.clear()
        controller.pause().resume()
        // Before init, resuming logs nothing.
        assertEquals(listOf<String>(), GDTAction.calls)
        assertEquals("Android 15", dart.call("cf_as_tencent_platform", "getPlatformVersion"))
        assertEquals(null, dart.call("cf_as_tencent_platform", "init", mapOf("actionSetId" to "123", "secretKey" to "k", "userId" to "u1")))
        // First init runs in this order: ANID off, init with the id and key, start, START_APP,
        // user id.
        assertEquals(listOf("setAnidEnable false", "init 123 k", "start", "logAction START_APP", "setUserUniqueId u1"), GDTAction.calls)
        GDTAction.calls.clear()
        controller.pause().resume()
        // After init, each resume logs START_APP.
        assertEquals(listOf("logAction START_APP"), GDTAction.calls)
        GDTAction.calls.clear()
        assertEquals(null, dart.call("cf_as_tencent_platform", "init", mapOf("actionSetId" to "123", "userId" to "u2")))
        assertEquals(null, dart.call("cf_as_tencent_platform", "init", "not a map"))
        // A later init only sets the new user id, a non-map argument does nothing, and both answer
        // null.
        assertEquals(listOf("setUserUniqueId u2"), GDTAction.calls)
    }

    @Test
    fun midAdTellsDartWhenTheProcessStartsAndStops() {
        // Sets up the androidx.startup provider so the app's initializers run.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val (controller, dart) = created()
        assertEquals("Android 15", dart.call("cf_mid_ad", "getPlatformVersion"))
        controller.start().resume()
        // Starting the activity sends lifecycle_stop false.
        assertEquals(listOf("cf_mid_ad lifecycle_stop false"), heard)
        controller.pause().stop()
        // Moves the main looper's clock 1 s ahead, because the stop is reported only after a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("cf_mid_ad lifecycle_stop false", "cf_mid_ad lifecycle_stop true"), heard)
    }
}
