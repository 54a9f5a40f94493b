/*
 * Tests the push plugin through its method channels, its vendor receivers and its services. A
 * MockWebServer receives device reports, and a logging tree keeps every message tagged "CFPushLog"
 * in logs for the assertions. setUp points the manifest's push url at the server, plants the tree
 * and clears the static pending payloads; tearDown reverses each step. A notification click's
 * payload reaches Dart through offlinePush:checkJump, or as push:clickMessage while the activity
 * is running.
 */
package app.push2

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import app.config.ManifestConfig
import app.push.PushMethodHandler
import app.push.PushProviderHolder
import appinit.AppInitializer
import com.elsatra.pata.Dart
import com.elsatra.pata.MainActivity
import com.xiaomi.mipush.sdk.MiPushMessage
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.Logger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import top.brimetor.push.http.PushHttpConfig
import top.brimetor.push.http.PushReport
import top.brimetor.push.receiver.BrandMessageExtractor
import top.brimetor.push.receiver.CFMiMsgReceiver
import top.brimetor.push.receiver.CFVIVOMsgReceiver
import top.brimetor.push.service.HMSPushService
import top.brimetor.push.service.HONORPushService
import java.util.concurrent.TimeUnit

@RunWith(com.elsatra.pata.AppTestRunner::class)
class PushPluginTest {
    private val push = MockWebServer()
    private val manifest = ManifestConfig.sharedInstance.getManifestJson()!!
    private val savedUrl = manifest.getJSONObject("push").getString("url")
    private val app get() = RuntimeEnvironment.getApplication()
    private val logs = mutableListOf<String>()
    private val tree = object : Logger.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (tag == "CFPushLog") logs += message }
    }

    @Before
    fun setUp() {
        manifest.getJSONObject("push").put("url", push.url("/p").toString())
        Logger.forest.plant(tree)
        // These payloads are static, so without clearing they would survive an earlier test and
        // answer checkJump here.
        PushPlugin.offlineData = ""; CFMiMsgReceiver.pendingPayload = ""; CFVIVOMsgReceiver.pendingPayload = ""
    }

    @After
    fun tearDown() {
        manifest.getJSONObject("push").put("url", savedUrl)
        Logger.forest.uproot(tree)
        // Cleared so that a base url set during one test does not carry into the next.
        PushHttpConfig.baseUrl = ""
        push.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initAsyncInfoReportsTheDeviceToThePushServer() {
        val (_, dart) = Dart.start()
        // push:init answers true and stores pushState as true in the report store.
        assertEquals(true, dart.call("push/channel", "push:init"))
        assertEquals(true, PushReport.store.getBoolean("pushState", false))
        // The url given here takes the place of the manifest's, so the report lands under "/p2"
        // rather than "/p".
        assertEquals(true, dart.call("push/channel", "push:base_url", push.url("/p2").toString()))
        push.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok"}"""))
        assertEquals(true, dart.call("push/channel", "push:async_info", mapOf("userID" to "u1", "imId" to "t1")))
        idle()
        // Waits up to five seconds, and the !! fails the test if no report arrived.
        val req = push.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/p2/devices/report", req.requestUrl!!.encodedPath)
        val body = JSONObject(req.body.readUtf8())
        // The seven fields are joined with "|" into one comparison: biz pata, os android, user_id
        // u1, push_token_type normal, push_token_channel im, push_token t1 taken from imId, and
        // push_enable true.
        assertEquals("pata|android|u1|normal|im|t1|true", listOf("biz", "os", "user_id", "push_token_type", "push_token_channel", "push_token", "push_enable").joinToString("|") { body.get(it).toString() })
        assertEquals(android.os.Build.BRAND, body.getString("brand"))
        assertEquals("u1", PushReport.store.getString("user_id", ""))
    }

    @Test
    fun asyncInfoRefusesBadArgsAndSkipsEmptyIds_switchAndMockPushReply() {
        val (_, dart) = Dart.start()
        // A non-map argument and a map without imId are both refused with false.
        assertEquals(false, dart.call("push/channel", "push:async_info", "x"))
        assertEquals(false, dart.call("push/channel", "push:async_info", mapOf("userID" to "u1")))
        // An empty imId is still accepted with true, yet no report goes out; the 300 ms wait below
        // finds no request.
        assertEquals(true, dart.call("push/channel", "push:async_info", mapOf("userID" to "u1", "imId" to "")))
        // With notifications off, push:switch_state answers false and stores false as pushState.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, dart.call("push/channel", "push:switch_state"))
        assertEquals(false, PushReport.store.getBoolean("pushState", true))
        assertEquals(true, dart.call("push/channel", "push:mock_push")) // manifest debug is false: no request
        idle()
        assertNull(push.takeRequest(300, TimeUnit.MILLISECONDS))
        assertEquals("push token 或者 用户ID 无效~~~", logs.first { it.contains("无效") })
    }

    /**
     * Records each call() as "method class badgenumber" in the shared calls list and answers null;
     * its other operations do nothing.
     */
    class Launcher : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? { calls += "$method ${extras?.getString("class")} ${extras?.getInt("badgenumber")}"; return null }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * The list lives in the companion, so entries from earlier tests remain in it; the test
         * reads only the last one.
         */
        companion object { val calls = mutableListOf<String>() }
    }

    @Test
    fun setBadgeGoesThroughTheBrandsLauncher() {
        val (_, dart) = Dart.start()
        // For this brand the badge goes out as a broadcast, which is found below by its action.
        ShadowBuild.setBrand("vivo")
        assertEquals(true, dart.call("push/channel", "push:setBadge", 3))
        val sent = shadowOf(app).broadcastIntents.last { it.action == "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM" }
        // The extra's key is not assumed: the first Int value among the extras must be the count,
        // 3.
        assertEquals(3, sent.extras!!.keySet().map { sent.extras!!.get(it) }.first { it is Int })
        ShadowBuild.setBrand("HONOR")
        // Registering Launcher at this authority lets the test see the provider call made for the
        // second brand.
        Robolectric.setupContentProvider(Launcher::class.java, "com.hihonor.android.launcher.settings")
        assertEquals(true, dart.call("push/channel", "push:setBadge", 5))
        assertEquals("change_badge com.elsatra.pata.MainActivity 5", Launcher.calls.last())
    }

    @Test
    fun coldStartClickIsAnsweredByCheckJumpOnce_thenReceiverPayloadsStay() {
        ShadowBuild.setBrand("google")
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("e", "{\"page\":1}")).setup().get()
        val dart = Dart(activity.flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger)
        assertEquals("{\"page\":1}", dart.call("push/channel", "offlinePush:checkJump"))
        // The launch payload is handed out only once, so the second checkJump gets "".
        assertEquals("", dart.call("push/channel", "offlinePush:checkJump"))
        // The receiver's "e" extra becomes the pending payload returned by the next checkJump.
        CFVIVOMsgReceiver().onReceive(app, Intent().putExtra("e", "vivo1"))
        assertEquals("vivo1", dart.call("push/channel", "offlinePush:checkJump"))
        // When the MiPushMessage content is JSON, its "e" object is returned as JSON text.
        CFMiMsgReceiver().onReceive(app, Intent().putExtra("key_message", MiPushMessage("""{"e":{"m":1}}""")))
        assertEquals("{\"m\":1}", dart.call("push/channel", "offlinePush:checkJump"))
        assertEquals("{\"m\":1}", dart.call("push/channel", "offlinePush:checkJump")) // receiver payloads are not cleared
    }

    @Test
    fun xiaomiClickOnPlainTextContentKeepsTheEarlierPayload() {
        CFMiMsgReceiver().onReceive(app, Intent().putExtra("key_message", MiPushMessage("""{"e":"p1"}""")))
        // "hello" is not JSON, so no new payload is taken and p1 stays. The click is still logged
        // with p1, which gives two identical log lines.
        CFMiMsgReceiver().onReceive(app, Intent().putExtra("key_message", MiPushMessage("hello")))
        assertEquals("p1", CFMiMsgReceiver.takePendingPayload())
        assertEquals(listOf("小米 点击通知栏：p1", "小米 点击通知栏：p1"), logs.filter { it.startsWith("小米") })
    }

    @Test
    fun extractorReadsEachBrandsPayload() {
        // extract sets the brand, stores String values with putString and any other value, such as
        // a MiPushMessage, with putSerializable, then returns the extracted payload.
        fun extract(brand: String, vararg extras: Pair<String, Any>): String {
            ShadowBuild.setBrand(brand)
            return BrandMessageExtractor.extractPayload(Bundle().apply { extras.forEach { (k, v) -> if (v is String) putString(k, v) else putSerializable(k, v as java.io.Serializable) } })
        }
        // For brands read through MiPushMessage, letter case does not matter and JSON content
        // wins: its "e" object is returned and the "e" extra is ignored.
        assertEquals("{\"a\":1}", extract("Xiaomi", "key_message" to MiPushMessage("""{"e":{"a":1}}"""), "e" to "x"))
        // JSON content without "e" gives "", even though an "e" extra is present.
        assertEquals("", extract("Redmi", "key_message" to MiPushMessage("""{"f":1}"""), "e" to "x"))
        // Null content, or no message at all, falls back to the "e" extra.
        assertEquals("x", extract("xiaomi", "key_message" to MiPushMessage(null), "e" to "x"))
        assertEquals("x", extract("redmi", "e" to "x"))
        // For this brand "e" is preferred over "payload". The next brand reads "payload", and with
        // no extras the result is "".
        assertEquals("e1", extract("HUAWEI", "e" to "e1", "payload" to "p"))
        assertEquals("p", extract("vivo", "payload" to "p"))
        assertEquals("", extract("oppo"))
    }

    @Test
    fun clickWhileRunningReachesDartAsClickMessage() {
        ShadowBuild.setBrand("google")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val heard = mutableListOf<Any?>()
        (controller.get().flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger).setDartListener(object : DartMessenger.DartListener {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) { if (method == "push:clickMessage") heard += arguments }
            override fun onEvent(channel: String, kind: String, value: Any?) {}
        })
        // newIntent on the running activity delivers a click, and its "payload" extra is forwarded
        // to Dart.
        controller.newIntent(Intent().putExtra("payload", "{\"page\":2}"))
        controller.newIntent(Intent().putExtra("other", "x")) // empty payloads are not forwarded
        idle()
        assertEquals(listOf<Any?>("{\"page\":2}"), heard)
    }

    @Test
    fun baseChannelPushStatusNotificationCheckAndOpen() {
        val (_, dart) = Dart.start()
        assertEquals(true, dart.call("fplugin.base/channel", "push:check_notification"))
        // Opening the settings starts ACTION_APP_NOTIFICATION_SETTINGS with this app's package as
        // EXTRA_APP_PACKAGE.
        assertEquals(true, dart.call("fplugin.base/channel", "push:open_notification"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to "com.elsatra.pata", opened.action to opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        var reply: String? = null
        // Called directly with null as its first argument, the handler answers open_notification
        // with error code "activity not found".
        PushMethodHandler.onMethodCall(null, MethodCall("push:open_notification", null), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) { reply = code }
            override fun notImplemented() {}
        })
        assertEquals("activity not found", reply)
    }

    @Test
    fun statusAnswersTheVendorTokenAlsoAfterARestartWithConsent() {
        val (_, dart) = Dart.start()
        assertEquals("", dart.call("fplugin.base/channel", "push:status"))
        // The service receives token "t-1" in its intent, which push:status reports once
        // agreePrivacy has been answered.
        Robolectric.buildService(HMSPushService::class.java, Intent().putExtra("token", "t-1")).create().startCommand(0, 1)
        assertEquals(true, dart.call("fplugin.base/channel", "agreePrivacy"))
        assertEquals("t-1", dart.call("fplugin.base/channel", "push:status"))
        // A restart: the holder is empty until the process start tells the provider the stored consent.
        ReflectionHelpers.setField(PushProviderHolder, "pushProvider", null)
        assertEquals("", dart.call("fplugin.base/channel", "push:status"))
        // The token given before the cleared holder is answered again, so it outlives the restart.
        AppInitializer.init(app as top.brimetor.App, app.packageName)
        assertEquals("t-1", dart.call("fplugin.base/channel", "push:status"))
    }

    @Test
    fun vendorServicesLogTokensAndData() {
        // Each service logs one line: a success with the token, a failure for the empty token, and
        // "onMessageReceived" followed directly by the data.
        Robolectric.buildService(HMSPushService::class.java, Intent().putExtra("token", "h1")).create().startCommand(0, 1)
        Robolectric.buildService(HONORPushService::class.java, Intent().putExtra("token", "")).create().startCommand(0, 1)
        Robolectric.buildService(HONORPushService::class.java, Intent().putExtra("data", "d1")).create().startCommand(0, 1)
        // The list must match exactly and in order, so these services may log no other CFPushLog
        // message.
        assertEquals(listOf("service register huawei hms push token success token:h1", "service register honor push token fail!", "onMessageReceivedd1"), logs)
    }
}
