/*
 * Tests the `cf_login_sso` channel, where `sso:init` must run before `sso:auth` and the auth reply
 * is a JSON string that is parsed into a JSONObject. The @Before step clears
 * OneClickLoginHandler's static `helper` field by reflection, so each test starts uninitialised.
 * The auth helper idles the main looper so the SDK callback can post its reply before that reply
 * is read.
 */
package quavetia.sso

import android.os.Looper
import app.config.ManifestConfig
import com.elsatra.pata.Dart
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(com.elsatra.pata.AppTestRunner::class)
class LoginSsoPluginTest {
    @Before
    fun notInitialised() = OneClickLoginHandler::class.java.getDeclaredField("helper").run { isAccessible = true; set(null, null) }


    /** Calls sso:auth and lets the SDK's callback arrive on the main looper. */
    private fun Dart.auth(args: Any?): JSONObject {
        var reply: Any? = "no reply"
        messenger.callMethod("cf_login_sso", MethodCall("sso:auth", args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        // If no reply arrived, "no reply" is not JSON, so the JSONObject constructor throws and
        // the test fails.
        return JSONObject(reply as String)
    }

    @Test
    fun initThenAuthAnswersTheCarrierToken() {
        val (_, dart) = Dart.start()
        assertEquals(true, dart.call("cf_login_sso", "sso:init"))
        val reply = dart.auth(mapOf("navTitle" to "x"))
        assertEquals(200, reply.getInt("code"))
        // The trailing digits of the token are dropped so the comparison does not depend on them.
        assertEquals("stand-in-token-com.elsatra.pata-", reply.getJSONObject("auth_result").getString("token").dropLastWhile { it.isDigit() })
        // A method name the plugin does not know is answered through notImplemented.
        assertEquals("notImplemented", dart.call("cf_login_sso", "nosuch"))
    }

    @Test
    fun authFailsBeforeInitOnABadConfigAndWhenTheSdkRefuses() {
        val (_, dart) = Dart.start()
        val beforeInit = dart.auth(mapOf("navTitle" to "x"))
        assertEquals(500, beforeInit.getInt("code"))
        assertEquals("cf_login.sdkNotInitialized", beforeInit.getJSONObject("error").getString("code"))

        dart.call("cf_login_sso", "sso:init")
        // privacyFrame is given an Int, and a cast in the plugin fails; the plugin then answers
        // code 500 with the exception type instead of throwing.
        val badConfig = dart.auth(mapOf("privacyFrame" to 3))
        assertEquals(500, badConfig.getInt("code"))
        assertEquals("ClassCastException", badConfig.getJSONObject("error").getString("exception_type"))

        // Without a secret the SDK answers through onTokenFailed.
        val android = ManifestConfig.sharedInstance.getManifestJson()!!.getJSONObject("sso").getJSONObject("android")
        // The manifest JSON is shared by every test, so the value is saved here and put back in
        // finally.
        val secret = android.getString("auth")
        try {
            android.put("auth", "")
            // init runs again so that the empty value is the one the SDK is set up with.
            dart.call("cf_login_sso", "sso:init")
            val refused = dart.auth(null)
            assertEquals(500, refused.getInt("code"))
            assertEquals("600017", refused.getJSONObject("error").getString("sdk_code"))
        } finally {
            android.put("auth", secret)
        }
    }
}
