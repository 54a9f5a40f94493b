/*
 * Robolectric tests that drive the QQ login and QQ share plug-ins over Dart method channels and
 * check their replies. Each test gets an activity and a Dart handle from Dart.start(). A test may
 * also register QQ's package name in the shadow package manager and call tencent:init before it
 * calls tencent:auth, whose reply can arrive only once the main looper is idled. callLater
 * collects replies in a list, so a test can check that nothing came yet, that exactly one reply
 * came, or that a failed call was not answered twice. The manifest JSON from ManifestConfig is
 * shared state, so the test that blanks the app id writes it back in a finally block.
 */
package brimetor.login.tencent

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.config.ManifestConfig
import callback.ResultCallback
import com.elsatra.pata.Dart
import com.tencent.connect.common.Constants
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.brimetor.cf_tencent.SharePlatform
import top.brimetor.cf_tencent.TencentInstance
import top.brimetor.cf_tencent.model.CFTencentShareData
import top.brimetor.cf_tencent.model.ShareResult

@RunWith(com.elsatra.pata.AppTestRunner::class)
class TencentLoginTest {

    /**
     * App id the manifest is expected to hold; the expected tokens are built from it, and the
     * failure test writes it back after blanking it.
     */
    private val appId = "YOUR_QQ_APP_ID"

    /**
     * Registers a package with QQ's package name in Robolectric's package manager;
     * tencent:isInstalled and the auth launch see QQ as present only after this.
     */
    private fun installQQ() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })

    /**
     * Runs every task queued on the main looper, which is where delayed replies and activity
     * results are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls the channel and keeps every reply, also those that come later. */
    private fun Dart.callLater(channel: String, method: String): List<Any?> {
        // The result callbacks fill this list and the caller holds the same list, so replies that
        // arrive after the return still show up in it.
        val replies = mutableListOf<Any?>()
        messenger.callMethod(channel, MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            // Errors and notImplemented are stored as strings so one list covers all three
            // outcomes; an error whose code is "error" becomes "error error ...".
            override fun error(code: String, message: String?, details: Any?) { replies += "error $code $message" }
            override fun notImplemented() { replies += "notImplemented" }
        })
        return replies
    }

    /**
     * Calls auth and parses the reply, for cases where auth answers at once, before call returns.
     */
    private fun Dart.auth(): JSONObject = JSONObject(call("cf_login_tencent", "tencent:auth") as String)

    @Test
    fun initAndPlatformVersion() {
        val (_, dart) = Dart.start()
        assertEquals(true, dart.call("cf_login_tencent", "tencent:init"))
        assertEquals(true, dart.call("cf_tencent", "initQQ", "1"))
        assertEquals("Android 15", dart.call("cf_tencent", "getPlatformVersion"))
    }

    @Test
    fun isInstalledAsksForQQsPackage() {
        val (_, dart) = Dart.start()
        // QQ's package is absent until installQQ, so the first answer is false and the same call
        // afterwards answers true.
        assertEquals(false, dart.call("cf_login_tencent", "tencent:isInstalled"))
        installQQ()
        assertEquals(true, dart.call("cf_login_tencent", "tencent:isInstalled"))
    }

    @Test
    fun authAnswersWithQQsTokensAfterTheActivityResult() {
        val (activity, dart) = Dart.start()
        installQQ()
        dart.call("cf_login_tencent", "tencent:init")
        // The launch is only queued, so no reply exists yet.
        val replies = dart.callLater("cf_login_tencent", "tencent:auth")
        assertTrue(replies.isEmpty())
        // The login is started for result with REQUEST_LOGIN and an intent aimed at QQ's package.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Constants.REQUEST_LOGIN, started.requestCode)
        assertEquals("com.tencent.mobileqq", started.intent.component!!.packageName)
        // Idling delivers QQ's answer and the work that follows it, after which there is exactly
        // one reply with code 200 and the tokens under auth_result.
        idle()
        val json = JSONObject(replies.single() as String)
        assertEquals(200, json.getInt("code"))
        val tokens = json.getJSONObject("auth_result")
        assertEquals("qq-token-$appId-all", tokens.getString("access_token"))
        assertEquals("qq-openid-$appId", tokens.getString("openid"))
        // The unionid is expected to be built from the openid: for openid qq-openid-X the unionid
        // is qq-unionid-qq-openid-X.
        assertEquals("qq-unionid-qq-openid-$appId", tokens.getString("unionid"))
    }

    @Test
    fun authFailsWithoutAppIdOrQQAndKeepsQQsOwnErrors() {
        val (activity, dart) = Dart.start()
        // This JSON object is shared by all tests, so the blank appId must be undone in finally,
        // or later tests would init without an id.
        val tencent = ManifestConfig.sharedInstance.getManifestJson()!!.getJSONObject("tencent")
        tencent.put("appId", "")
        try {
            assertEquals(true, dart.call("cf_login_tencent", "tencent:init"))
            // With an empty app id, init still answers true, but auth fails with native_code
            // -10001.
            assertEquals(-10001, dart.auth().getJSONObject("extra").getInt("native_code"))
        } finally {
            tencent.put("appId", appId)
        }
        dart.call("cf_login_tencent", "tencent:init")
        val notInstalled = dart.auth()
        assertEquals(500, notInstalled.getInt("code"))
        // Without QQ installed, auth answers at once with code 500 and native_code -10002, and the
        // error carries no sdk_domain.
        assertEquals(-10002, notInstalled.getJSONObject("extra").getInt("native_code"))
        assertTrue(notInstalled.getJSONObject("error").opt("sdk_domain") == null)

        installQQ()
        val replies = dart.callLater("cf_login_tencent", "tencent:auth")
        // Plays QQ returning RESULT_OK with key_error_code -6; the reply must carry -6 as sdk_code
        // under the com.tencent.tauth domain.
        activity.onActivityResult(Constants.REQUEST_LOGIN, android.app.Activity.RESULT_OK, Intent().putExtra("key_error_code", -6))
        idle()
        val error = JSONObject(replies.single() as String).getJSONObject("error")
        assertEquals(-6, error.getInt("sdk_code"))
        assertEquals("com.tencent.tauth", error.getString("sdk_domain"))
    }

    @Test
    fun aLaunchThatThrowsIsAnsweredOnceAndALaterLoginAnswersOnlyItsOwnCall() {
        val (_, dart) = Dart.start()
        installQQ()
        dart.call("cf_login_tencent", "tencent:init")
        val system = shadowOf(RuntimeEnvironment.getApplication())
        // With activity checking on, starting an activity that cannot be resolved throws, so the
        // auth launch fails at once.
        system.checkActivities(true) // QQ's sign-in page is not there: starting it throws
        // finally turns checking off even if callLater throws, so that the second login can start
        // QQ.
        val failed = try { dart.callLater("cf_login_tencent", "tencent:auth") } finally { system.checkActivities(false) }
        // The failure comes back as a channel error whose code is "error".
        assertTrue(failed.single().toString().startsWith("error error"))

        val answered = dart.callLater("cf_login_tencent", "tencent:auth")
        idle()
        assertEquals(200, JSONObject(answered.single() as String).getInt("code"))
        // Checked after the second login has completed: the failed call still has one reply, so
        // the later result was not also sent to it.
        assertEquals(1, failed.size)
    }

    @Test
    fun resumeCancelsOnlyALoginThatQQHasNotAnswered() {
        val (activity, dart) = Dart.start()
        installQQ()
        dart.call("cf_login_tencent", "tencent:init")
        // The cast lets the test send pause and resume itself, the same events as when the user
        // comes back from QQ.
        val lifecycle = activity.lifecycle as LifecycleRegistry
        fun backToTheApp() {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
        // Drains start-up work so that the first login starts on a quiet looper.
        idle()

        val cancelled = dart.callLater("cf_login_tencent", "tencent:auth")
        // Coming back to the app before QQ answers cancels the login, and the single reply has
        // code 204.
        backToTheApp()
        idle()
        assertEquals(204, JSONObject(cancelled.single() as String).getInt("code"))

        val answered = dart.callLater("cf_login_tencent", "tencent:auth")
        shadowOf(Looper.getMainLooper()).runOneTask() // QQ's answer reaches onActivityResult; the unionid lookup waits
        // QQ has already answered here, so resuming must not cancel; the reply appears only once
        // idle() runs the waiting lookup.
        backToTheApp()
        assertTrue(answered.isEmpty())
        idle()
        assertEquals(200, JSONObject(answered.single() as String).getInt("code"))
    }

    @Test
    fun everyShareOutcomeReachesOnComplete() {
        val (activity, dart) = Dart.start()
        installQQ()
        dart.call("cf_tencent", "initQQ", appId)
        val codes = mutableListOf<Int>()
        // Records each ShareResult code in order; removed in finally so that shares made by later
        // tests do not feed it.
        val callback = object : ResultCallback { override fun onComplete(res: ShareResult) { codes += res.code } }
        TencentInstance.addCallback(callback)
        try {
            // Share kind 0 with text, sent to QChat; the assertion below expects code 3 for it.
            TencentInstance.share(activity, CFTencentShareData(0, "hi", null, null, null, null, null, null, null), SharePlatform.QChat)
            // Kind 2 with a URL, title and description, sent to QZone; expected code 0 after QQ's
            // answer.
            TencentInstance.share(activity, CFTencentShareData(2, null, null, null, null, null, "https://page.example/a", "t", "d"), SharePlatform.QZone)
            // Polls up to 200 times, idling and sleeping 10 ms each time, until both codes are in,
            // so the wait is about 2 s at most when work runs off the main thread.
            repeat(200) { if (codes.size < 2) { idle(); Thread.sleep(10) } }
            assertEquals(listOf(3, 0), codes) // text is not supported; the web page is shared after QQ's answer
            // The web-page share was started for result with REQUEST_QQ_SHARE.
            assertEquals(Constants.REQUEST_QQ_SHARE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        } finally {
            TencentInstance.removeCallback(callback)
        }
    }
}
