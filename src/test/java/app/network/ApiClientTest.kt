/*
 * Runs the app's API client against two MockWebServer instances, one at the manifest's "api" url
 * and one at its "push" url, and checks what reaches each server and what each call returns. setUp
 * rewrites both urls in the shared manifest and resets ApiManager by reflection so that it
 * initialises again with a new RetrofitClient. It then builds the Api service; tearDown writes the
 * saved urls back. The tests cover the data added to every call, routing by header, per-session
 * tokens, cf-kit replies and a signed, encrypted exchange.
 */
package app.network

import app.config.ManifestConfig
import bridge.DefaultTokenBridgeListener
import bridge.TokenBridgeListener
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Tag
import storage.CfBaseMmkvPlugin
import top.brimetor.cf_net.response.ApiResponse

@RunWith(com.elsatra.pata.AppTestRunner::class)
class ApiClientTest {
    interface Api {
        @GET("v1/hello?x=1") suspend fun hello(): ApiResponse<Map<String, Any>>
        @Headers("businessType: push") @POST("devices/report") suspend fun report(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any>
        @GET("kit") suspend fun kit(): ApiResponse<Any>
        @Headers("useAes: true") @POST("secret") suspend fun secret(@Body body: Map<String, @JvmSuppressWildcards Any>, @Tag keys: Any): ApiResponse<Map<String, Any>>
    }

    private val server = MockWebServer()
    private val push = MockWebServer()
    private val manifest = ManifestConfig.sharedInstance.getManifestJson()!!
    /**
     * Captured when the instance is built, before setUp overwrites the urls; JUnit builds one
     * instance per test, so each test restores what it found.
     */
    private val saved = listOf("api", "push").associateWith { manifest.getJSONObject(it).getString("url") }
    private lateinit var api: Api

    @Before
    fun setUp() {
        manifest.getJSONObject("api").put("url", server.url("/base/").toString())
        manifest.getJSONObject("push").put("url", push.url("/p").toString())
        // ApiManager is first-init-wins and the sandbox keeps statics: start it afresh.
        val c = ApiManager::class.java
        // The flag is static, hence the null receiver; once it is false, init below runs in full
        // again.
        c.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        ApiManager.init(RuntimeEnvironment.getApplication())
        val lazy = c.getDeclaredField("serviceFactoryLazy").apply { isAccessible = true }.get(null)
        // The lazy's backing _value is replaced with a new RetrofitClient, so getService builds
        // from the urls set above and not from a factory made for an earlier test.
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, net.RetrofitClient())
        api = ApiManager.getService(Api::class.java)
    }

    @After
    fun tearDown() {
        saved.forEach { (k, v) -> manifest.getJSONObject(k).put("url", v) }
        server.shutdown(); push.shutdown()
    }

    @Test
    fun sendsDeviceQueryRequestIdTokenAndRoutesByBusinessType() {
        // The client reads the token from this session store and key and sends it as "Bearer
        // tok1".
        CfBaseMmkvPlugin.open(DefaultTokenBridgeListener.SESSION_ID).encode(DefaultTokenBridgeListener.TOKEN_KEY, "tok1")
        server.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok","data":{"id":7}}"""))
        push.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok"}"""))

        val hello = runBlocking { api.hello() }
        assertTrue(hello.successful())
        // The reply's 7 is read back as 7.0 because the untyped map holds JSON numbers as Double.
        assertEquals(7.0, hello.data!!["id"])
        val req = server.takeRequest()
        assertEquals("/base/v1/hello", req.requestUrl!!.encodedPath)
        assertEquals("1", req.requestUrl!!.queryParameter("x"))
        assertNotNull(req.requestUrl!!.queryParameter("deviceid"))
        assertEquals("android", req.requestUrl!!.queryParameter("os"))
        assertTrue(req.getHeader("X-Request-ID")!!.matches(Regex("[0-9a-f]{32}")))
        assertEquals("Bearer tok1", req.getHeader("Authorization"))

        // The businessType: push header routes report to the push server under its "/p" path, not
        // to the api server.
        assertTrue(runBlocking { api.report(mapOf("push_token" to "pt")) }.successful())
        val report = push.takeRequest()
        assertEquals("/p/devices/report", report.requestUrl!!.encodedPath)
        assertEquals("""{"push_token":"pt"}""", report.body.readUtf8())
    }

    @Test
    fun tokenIsReadFromTheStoreOfTheCurrentSession() {
        var session = "user_a"
        // The listener reads the mutable session variable on every call. Switching it between
        // requests therefore shows that the client looks up the store each time instead of keeping
        // the first token.
        ApiManager.getClientConfig().tokenBridgeListener = object : TokenBridgeListener {
            override fun getSessionId() = session
            override fun getTokenKey() = "token"
        }
        CfBaseMmkvPlugin.open("user_a").encode("token", "ta")
        CfBaseMmkvPlugin.open("user_b").encode("token", "tb")
        repeat(2) { server.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok","data":{}}""")) }

        runBlocking { api.hello() }
        session = "user_b"
        runBlocking { api.hello() }
        assertEquals("Bearer ta", server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer tb", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun cfKitRepliesBecomeTheEnvelopeEvenWithAnEmptyErrorBody() {
        val kit = "application/vnd.cf-kit.v1+json"
        server.enqueue(MockResponse().setHeader("Content-Type", kit).setBody("""{"a":1}"""))
        // A 401 with an empty body still yields an envelope, with code 401 and msg "Client Error".
        server.enqueue(MockResponse().setHeader("Content-Type", kit).setResponseCode(401))
        // An error body with err_code and message supplies the envelope's code and msg, here 1002
        // and "denied".
        server.enqueue(MockResponse().setHeader("Content-Type", kit).setResponseCode(403).setBody("""{"err_code":1002,"message":"denied"}"""))

        val ok = runBlocking { api.kit() }
        // A 200 body without envelope fields becomes data as a whole, under code 200, with 1 read
        // as 1.0.
        assertEquals(200, ok.code); assertEquals(mapOf("a" to 1.0), ok.data)
        val unauthorized = runBlocking { api.kit() }
        assertEquals(401, unauthorized.code); assertEquals("Client Error", unauthorized.msg)
        val denied = runBlocking { api.kit() }
        assertEquals(1002, denied.code); assertEquals("denied", denied.msg)
    }

    @Test
    fun encryptedRoundTripWithTheRequestsOwnKeyRefusesAReplySignedByAnotherKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // The dispatcher reads this var on each request, so reassigning it below changes the key
        // that signs the next reply.
        var signer = keys.private
        val pem = "-----BEGIN PUBLIC KEY-----\n${Base64.getEncoder().encodeToString(keys.public.encoded)}\n-----END PUBLIC KEY-----"
        // AES/CBC uses the key string's bytes as both key and IV, so the helper only works when
        // that string is 16 bytes long.
        fun aes(mode: Int, key: String, data: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(key.toByteArray())); doFinal(data)
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The dispatcher decrypts the client's AES key with the RSA private key and
                // decrypts the body with it. It then echoes the plaintext as data in an envelope
                // encrypted with the same key and signs the result.
                val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
                val key = String(rsa.doFinal(Base64.getDecoder().decode(request.getHeader("X-Encryption-Key"))))
                val plain = String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(request.body.readUtf8())))
                val reply = aes(Cipher.ENCRYPT_MODE, key, """{"code":200,"msg":"ok","data":$plain}""".toByteArray())
                val body = Base64.getEncoder().encodeToString(reply)
                // The signature covers the Base64 text of the body, not the raw cipher bytes.
                val sign = Signature.getInstance("SHA256withRSA").run { initSign(signer); update(body.toByteArray()); sign() }
                return MockResponse().setHeader("X-Encryption-Sign", Base64.getEncoder().encodeToString(sign)).setBody(body)
            }
        }
        val r = runBlocking { api.secret(mapOf("q" to "hi"), mapOf("rsaPubKey" to pem)) }
        assertEquals(mapOf("q" to "hi"), r.data)
        assertEquals("YES", server.takeRequest().getHeader("AESEnable"))
        signer = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private
        // Once the reply is signed by a key that does not match pem, the client's failed check
        // surfaces as an IOException from the call.
        assertThrows(IOException::class.java) { runBlocking { api.secret(mapOf("q" to "hi"), mapOf("rsaPubKey" to pem)) } }
    }
}
