/*
 * Drives the cf_share channel for WeChat, QQ, Xiaohongshu and Douyin under Robolectric. Share
 * answers are JSON strings with code and msg, and several arrive only after the vendor's entry
 * activity runs. ask therefore returns a getter for the reply, wait idles the main looper, and
 * vendorAnswers runs the activity the share started. A vendor app counts as installed once its
 * package is registered with the shadow package manager. The SDK classes' recorded requests and
 * notes are cleared before each test so every test starts empty.
 */
package top.brimetor.cf_share

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.ShareToContact
import com.elsatra.pata.Dart
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xingin.xhssharesdk.core.XhsShareSdk
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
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
import top.brimetor.cf_share.douyin.DouYinEntryActivity
import top.brimetor.cf_wechat.WXEntryActivity

@RunWith(com.elsatra.pata.AppTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An 8 × 8 PNG written to the cache; its path serves as the local image in every test.
     */
    private val image = File(app.cacheDir, "a.png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    @Before
    fun clearStandIns() {
        WXAPIFactory.requests.clear()
        XhsShareSdk.notes.clear()
        DouYinOpenApiFactory.requests.clear()
    }

    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls `cf_share` and returns the reply as it stands after [wait] (the answer may come later). */
    private fun Dart.ask(method: String, args: Any?): () -> Any? {
        // null stands for no answer yet, so callers wait until the getter returns something else.
        var reply: Any? = null
        messenger.callMethod("cf_share", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code $message" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return { reply }
    }

    /**
     * Up to 300 checks, idling the main looper and sleeping 10 ms between them.
     */
    private fun wait(done: () -> Boolean) = repeat(300) { if (!done()) { idle(); Thread.sleep(10) } }

    /** The share answer: `code msg` of the JSON string, once it has come. */
    private fun Dart.share(method: String, args: Any?): String {
        val reply = ask(method, args)
        wait { reply() != null }
        // Turns a reply such as {"code":2,...} into "2 " followed by its msg.
        return JSONObject(reply() as String).let { "${it.getInt("code")} ${it.getString("msg")}" }
    }

    /** The system's part when the vendor app answers: runs the activity it started. */
    private fun vendorAnswers(activity: Class<out android.app.Activity>) {
        // Waits for the share to start an activity, then builds the entry activity with that same
        // intent.
        wait { shadowOf(app).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(activity, intent).setup()
        idle()
    }

    @Test
    fun wechatSharesAnswerWhenWechatDoes() {
        val (_, dart) = Dart.start()
        assertEquals("Android 15", dart.call("cf_share", "getPlatformVersion"))
        assertEquals("notImplemented", dart.call("cf_share", "nosuch"))
        assertEquals(true, dart.call("cf_share", "wechat:init"))
        // Empty arguments fail with code 2; with arguments but WeChat not installed the share
        // fails with code 4.
        assertEquals("2 参数为空", dart.share("wechat:chat_share", emptyMap<String, Any>()))
        assertEquals(false, dart.call("cf_share", "wechat:isInstalled"))
        assertEquals("4 分享失败", dart.share("wechat:chat_share", mapOf("type" to 0, "text" to "hi")))

        install("com.tencent.mm")
        val chat = dart.ask("wechat:chat_share", mapOf("type" to 0, "text" to "hi"))
        vendorAnswers(WXEntryActivity::class.java)
        assertEquals(0, JSONObject(chat() as String).getInt("code"))
        val circle = dart.ask("wechat:circle_share", mapOf("type" to 2, "webUrl" to "https://example.org/p", "title" to "T"))
        vendorAnswers(WXEntryActivity::class.java)
        assertEquals(0, JSONObject(circle() as String).getInt("code"))
        // chat_share sends to the session scene, circle_share to the timeline scene.
        val scenes = WXAPIFactory.requests.map { (it as SendMessageToWX.Req).scene }
        assertEquals(listOf(SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline), scenes)

        // An image from the web: the thumbnail and the image of two shares are fetched one after another over one connection.
        val server = MockWebServer().apply { repeat(4) { enqueue(MockResponse().setBody(Buffer().write(File(image).readBytes()))) } }
        // Each of the two image shares fetches the picture twice, and sequence numbers 0 to 3 show
        // all four requests went in turn over one connection.
        repeat(2) {
            val picture = dart.ask("wechat:chat_share", mapOf("type" to 1, "image" to server.url("/a.png").toString()))
            vendorAnswers(WXEntryActivity::class.java)
            assertEquals(0, JSONObject(picture() as String).getInt("code"))
        }
        assertEquals(listOf(0, 1, 2, 3), List(4) { server.takeRequest().sequenceNumber })
        server.shutdown()
    }

    @Test
    fun qqSharesAnswerThroughOnComplete() {
        val (_, dart) = Dart.start()
        assertEquals(true, dart.call("cf_share", "tencent:init"))
        assertEquals(false, dart.call("cf_share", "tencent:isInstalled"))
        // Without QQ installed the answer is code 1; once installed, shares answer code 0 and a
        // text message (type 0) gets code 3.
        assertEquals("1 QQ 未安装", dart.share("tencent:chat_share", mapOf("type" to 1, "image" to image)))
        install("com.tencent.mobileqq")
        assertEquals("0 分享成功", dart.share("tencent:chat_share", mapOf("type" to 1, "image" to image)))
        assertEquals("0 分享成功", dart.share("tencent:circle_share", mapOf("type" to 2, "webUrl" to "https://example.org/p")))
        assertEquals("3 不支持的消息类型", dart.share("tencent:chat_share", mapOf("type" to 0, "text" to "hi")))
    }

    @Test
    fun xiaohongshuNoteAnswersThroughTheShareCallback() {
        val (_, dart) = Dart.start()
        val init = dart.ask("red:init", null)
        wait { init() != null }
        assertEquals(true, init())
        // The next registration fails, and red:init reports it as a channel error carrying -100.
        XhsShareSdk.nextRegisterError = -100
        val refused = dart.ask("red:init", null)
        wait { refused() != null }
        assertEquals("error -100 register failed", refused())

        val note = mapOf("type" to 1, "title" to "T", "description" to "D", "images" to listOf(image))
        // Before installation the share answers code 3; after it, code 0 with an empty msg.
        assertEquals("3 小红书版本过低", dart.share("red:share", note))
        install("com.xingin.xhs")
        assertEquals(true, dart.call("cf_share", "red:isInstalled"))
        assertEquals("0 ", dart.share("red:share", note))
        val shared = XhsShareSdk.notes.single()
        assertEquals(listOf("T", "D", image), listOf(shared.title, shared.content, shared.imageInfo.images.single().url))
    }

    @Test
    fun douyinSharesAnswerThroughDouYinEntryActivity() {
        val (_, dart) = Dart.start()
        assertEquals(true, dart.call("cf_share", "douyin:init"))
        assertEquals(false, dart.call("cf_share", "douyin:isInstalled"))
        install(DouYinOpenApiFactory.PACKAGE)
        assertEquals(true, dart.call("cf_share", "douyin:isInstalled"))

        val publish = dart.ask("douyin:circle_share", mapOf("type" to 1, "images" to listOf(image)))
        wait { DouYinOpenApiFactory.requests.isNotEmpty() }
        idle()
        // The reply is still null after the request is sent; it comes only when
        // DouYinEntryActivity runs.
        assertNull(publish())
        val request = DouYinOpenApiFactory.requests.single() as Share.Request
        assertTrue(request.shareToPublish)
        val paths = (request.mMediaContent.mMediaObject as com.bytedance.sdk.open.aweme.base.ImageObject).mImagePaths
        // The local image is handed over as a content URI of the app's fileprovider.
        assertTrue(paths.single().startsWith("content://com.elsatra.pata.fileprovider/"))
        vendorAnswers(DouYinEntryActivity::class.java)
        assertEquals("0 ", JSONObject(publish() as String).let { "${it.getInt("code")} ${it.getString("msg")}" })

        // With error -2 the friend share answers code 4, and the msg is built from that code as
        // "code--2:cancel".
        DouYinOpenApiFactory.nextErrorCode = -2
        val card = dart.ask("douyin:friend_share", mapOf("type" to 2, "webUrl" to "https://example.org/p", "title" to "T"))
        vendorAnswers(DouYinEntryActivity::class.java)
        assertEquals("https://example.org/p", (DouYinOpenApiFactory.requests.last() as ShareToContact.Request).htmlObject.html)
        assertEquals(4, JSONObject(card() as String).getInt("code"))
        assertEquals("code--2:cancel", JSONObject(card() as String).getString("msg"))
        // A type 1 share without images answers code 2 at once, without starting any activity.
        assertEquals("2 参数异常，没有找到可分享的图片", dart.share("douyin:friend_share", mapOf("type" to 1, "text" to "no image")))
    }
}
