/*
 * Exercises the app's WeChat login, mini-program and payment method channels under Robolectric:
 * each test calls the channels as Dart would, and plays WeChat's side by installing its package
 * and launching the wxapi entry activity with an answer. Replies that come back at once are read
 * through call. Replies that wait for WeChat are read through ask, whose closure stays null until
 * wechatAnswers has run the entry activity and idled the main looper. WechatInstance,
 * WechatPayHandler and WXAPIFactory keep state for the whole process, so the @Before step resets
 * it by reflection before every test.
 */
package top.brimetor.cf_wechat

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import app.config.ManifestConfig
import com.elsatra.pata.Dart
import com.elsatra.pata.MainActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.brimetor.cf_login.QuaveTiaCommonErrorCode
import wechatpay.WechatPayHandler

@RunWith(com.elsatra.pata.AppTestRunner::class)
class WechatTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The fields of a prepaid order; payWithWechat checks that each one reaches the PayReq, in the
     * order appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign.
     */
    private val order = JSONObject(mapOf("appid" to "wx1", "partnerid" to "p1", "prepayid" to "pp1", "package" to "Sign=WXPay",
        "noncestr" to "n1", "timestamp" to "1700000000", "sign" to "s1")).toString()

    /** WechatInstance and WechatPayHandler live as long as the process: each test starts with WeChat unregistered. */
    @Before
    fun unregisterWechat() {
        // getDeclaredField only sees fields declared on that exact class, so renaming wxApi,
        // callbacks or cachedAppId throws NoSuchFieldException and fails every test at setup.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        // A null wxApi puts WechatInstance back to uninitialised, which signInWithoutAppIdOrWechat
        // needs in order to get sdkNotInitialized before its own init.
        field(WechatInstance, "wxApi").set(WechatInstance, null)
        (field(WechatInstance, "callbacks").get(WechatInstance) as MutableList<*>).clear()
        // Cleared along with wxApi so WechatPayHandler holds no app id from an earlier test.
        field(WechatPayHandler, "cachedAppId").set(WechatPayHandler, null)
        // Emptying the recorded requests lets openMiniProgram use single() and lets
        // signInWithoutAppIdOrWechat assert that nothing was sent.
        WXAPIFactory.requests.clear()
    }


    /**
     * Registering com.tencent.mm with the shadow package manager is what turns the isInstalled
     * answers from false to true.
     */
    private fun installWechat() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

    /** Calls a channel whose answer may come later; read the answer with `()`. */
    private fun Dart.ask(channel: String, method: String, args: Any? = null): () -> Any? {
        // Starts as null so that reading the closure before WeChat answers gives null; error and
        // notImplemented are stored as strings so a failure shows up in the assertion message.
        var reply: Any? = null
        messenger.callMethod(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code $message" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // The lambda reads the captured var on each call, so it sees an answer delivered after ask
        // has returned.
        return { reply }
    }

    /** The system's part when WeChat answers: runs the wxapi activity WeChat started (an alias of WXEntryActivity). */
    private fun wechatAnswers(intent: Intent = shadowOf(app).nextStartedActivity) {
        // The started intent must resolve to an alias whose targetActivity is WXEntryActivity; if
        // nothing resolves, !! throws and the test fails here.
        assertEquals(WXEntryActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.targetActivity)
        // setup() takes the entry activity through create, start and resume so it handles the
        // intent; idling the main looper then delivers any reply it posted.
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signInWithWechat() {
        val (_, dart) = Dart.start()
        assertEquals(true, dart.call("cf_login_wechat", "wechat:init"))
        assertEquals(false, dart.call("cf_login_wechat", "wechat:isInstalled"))
        installWechat()
        assertEquals(true, dart.call("cf_login_wechat", "wechat:isInstalled"))

        // auth does not reply until WeChat answers, so approved() is still null right after.
        val approved = dart.ask("cf_login_wechat", "wechat:auth")
        assertNull(approved())
        wechatAnswers()
        val login = JSONObject(approved() as String)
        assertEquals(200, login.getInt("code"))
        assertTrue(login.getJSONObject("auth_result").getString("auth_code").startsWith("auth-"))

        // With nextErrCode -2, WeChat's next answer is a user cancel: the reply has code 204,
        // native_code -2 and the cancelled error key.
        WXAPIFactory.nextErrCode = -2
        val cancelled = dart.ask("cf_login_wechat", "wechat:auth")
        wechatAnswers()
        val refused = JSONObject(cancelled() as String)
        assertEquals(204, refused.getInt("code"))
        assertEquals(-2, refused.getJSONObject("extra").getInt("native_code"))
        assertEquals(QuaveTiaCommonErrorCode.cancelled.key, refused.getJSONObject("error").getString("code"))
    }

    @Test
    fun signInWithoutAppIdOrWechat() {
        val (_, dart) = Dart.start()
        val json = ManifestConfig.sharedInstance.getManifestJson()!!
        // Without the wechat section, init answers false; the finally block puts the section back
        // because ManifestConfig.sharedInstance is shared by later tests.
        val wechat = json.remove("wechat")
        try {
            assertEquals(false, dart.call("cf_login_wechat", "wechat:init"))
        } finally {
            json.put("wechat", wechat)
        }
        val notInitialised = JSONObject(dart.call("cf_login_wechat", "wechat:auth") as String)
        assertEquals(QuaveTiaCommonErrorCode.sdkNotInitialized.key, notInitialised.getJSONObject("error").getString("code"))
        // init now succeeds but WeChat is not installed, so auth fails with appNotInstalled
        // instead of sdkNotInitialized.
        dart.call("cf_login_wechat", "wechat:init")
        val notInstalled = JSONObject(dart.call("cf_login_wechat", "wechat:auth") as String)
        assertEquals(QuaveTiaCommonErrorCode.appNotInstalled.key, notInstalled.getJSONObject("error").getString("code"))
        assertTrue(WXAPIFactory.requests.isEmpty())
    }

    @Test
    fun signInGivesUpThirtySecondsAfterTheAppResumes() {
        installWechat()
        // Builds MainActivity directly instead of using Dart.start so the test keeps the
        // controller for pause and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = Dart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger)
        dart.call("cf_login_wechat", "wechat:init")
        val reply = dart.ask("cf_login_wechat", "wechat:auth")
        // Returning to the app without a WeChat answer starts the wait: after 29 s the reply is
        // still null, and at 29 + 1 = 30 s it is 204 with native_status callback_timeout.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertNull(reply())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val login = JSONObject(reply() as String)
        assertEquals(204, login.getInt("code"))
        assertEquals("callback_timeout", login.getJSONObject("extra").getString("native_status"))
    }

    @Test
    fun openMiniProgram() {
        val (_, dart) = Dart.start()
        val args = mapOf("userName" to "gh_1", "path" to "pages/index?id=1")
        assertEquals(false, dart.call("cf_wechat", "openMiniProgram", args))
        installWechat()
        dart.call("cf_login_wechat", "wechat:init")
        assertEquals(true, dart.call("cf_wechat", "openMiniProgram", args))
        // single() fails unless exactly one request, the mini-program launch, was sent.
        val req = WXAPIFactory.requests.single() as WXLaunchMiniProgram.Req
        assertEquals("gh_1" to "pages/index?id=1", req.userName to req.path)
    }

    @Test
    fun payWithWechat() {
        val (_, dart) = Dart.start()
        // isInstalled answers with a map that also carries cfTelemetrySpanKeys, empty before
        // installation.
        assertEquals(mapOf("installed" to false, "cfTelemetrySpanKeys" to emptyList<String>()), dart.call("cf_wechat_pay", "pay:isInstalled"))
        installWechat()
        assertEquals(true, (dart.call("cf_wechat_pay", "pay:isInstalled") as Map<*, *>)["installed"])

        val cancelled = dart.ask("cf_wechat_pay", "pay:pay", mapOf("orderId" to "o1", "data" to order))
        val req = WXAPIFactory.requests.last() as PayReq
        assertEquals(listOf("wx1", "p1", "pp1", "Sign=WXPay", "n1", "1700000000", "s1"),
            listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign))
        assertNull(cancelled())
        wechatAnswers()
        val answer = cancelled() as Map<*, *>
        assertEquals(listOf(false, -2), listOf(answer["success"], answer["code"]))
        assertTrue(answer["cfTelemetrySpanKeys"] is List<*>)

        // nextErrCode 0 makes the next answer a success, so paid gives success true and code 0.
        WXAPIFactory.nextErrCode = 0
        val paid = dart.ask("cf_wechat_pay", "pay:pay", mapOf("orderId" to "o2", "data" to order))
        wechatAnswers()
        assertEquals(listOf(true, 0), (paid() as Map<*, *>).let { listOf(it["success"], it["code"]) })

        val contract = JSONObject(mapOf("miniprogram_username" to "gh_pay", "miniprogram_path" to "sign")).toString()
        // Data carrying miniprogram_username and miniprogram_path with no orderId is answered at
        // once with code -100000.
        assertEquals(-100000, (dart.call("cf_wechat_pay", "pay:pay", mapOf("data" to contract)) as Map<*, *>)["code"])
        assertNull(dart.call("cf_wechat_pay", "pay:telemetryUpload"))
    }

    /** Only an answer carrying this attempt's extData can confirm a payment; a wait can be ended as unknown. */
    @Test
    fun payAnswersAreTiedToTheirAttempt() {
        val (activity, dart) = Dart.start()
        installWechat()
        val reply = dart.ask("cf_wechat_pay", "pay:pay", mapOf("orderId" to "o1", "data" to order))
        // Consumes the intent the pay started; the answers below are built by hand with chosen
        // extData.
        shadowOf(app).nextStartedActivity
        fun answer(extData: String?) = wechatAnswers(Intent().setClassName(app, "com.elsatra.pata.wxapi.WXPayEntryActivity")
            .putExtras(Bundle().also { PayResp().apply { errCode = 0; prepayId = "pp1"; this.extData = extData }.toBundle(it) }))
        // An answer whose extData names another attempt is ignored, so the reply stays null.
        answer("an earlier attempt")
        assertNull(reply())
        // Without extData, even errCode 0 cannot confirm, so the wait ends as success false with
        // code -100000.
        answer(null)
        assertEquals(listOf(false, -100000), (reply() as Map<*, *>).let { listOf(it["success"], it["code"]) })

        val released = dart.ask("cf_wechat_pay", "pay:pay", mapOf("orderId" to "o2", "data" to order))
        // releaseWait only ends the wait whose orderId matches: "other" leaves o2 pending, and
        // "o2" ends it with -100000.
        assertNull(dart.call("cf_wechat_pay", "pay:releaseWait", mapOf("orderId" to "other")))
        assertNull(released())
        assertNull(dart.call("cf_wechat_pay", "pay:releaseWait", mapOf("orderId" to "o2")))
        assertEquals(-100000, (released() as Map<*, *>)["code"])

        val detached = dart.ask("cf_wechat_pay", "pay:pay", mapOf("orderId" to "o3", "data" to order))
        // Destroying the engine ends the pending pay with the same -100000 answer.
        activity.flutterEngine!!.destroy()
        assertEquals(listOf(false, -100000), (detached() as Map<*, *>).let { listOf(it["success"], it["code"]) })
    }
}
