/*
 * Exercises the audit methods of the `cf_upload` channel against CIService, whose `requests` list
 * records each request the plugin builds. Replies come from an audit listener on a worker thread,
 * so `send()` returns a function that waits on a latch for up to 5 s, and `await()` calls it at
 * once. The tests cover image score replies, checks in flight together, batches, base64 text, bad
 * input rejected before any request, the score and frame helpers, expired credentials and an
 * engine with no activity.
 */
package telvadex

import android.os.Looper
import com.elsatra.pata.Dart
import com.elsatra.pata.MainActivity
import com.tencent.cos.xml.CIService
import com.tencent.cos.xml.model.ci.audit.PostImagesAuditRequest
import com.tencent.cos.xml.model.ci.audit.PostTextAuditRequest
import com.tencent.cos.xml.model.tag.audit.bean.ImageAuditJobsDetail
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import moderation.ImageAuditScores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(com.elsatra.pata.AppTestRunner::class)
class CosAuditorTest {
    /**
     * The large expiredTime is treated as still valid; tests override it with 1000 or 0 to get
     * expired or unusable credentials.
     */
    private val creds = mapOf("bucketName" to "b-1", "bucketRegion" to "ap-guangzhou", "secretId" to "id",
        "secretKey" to "key", "token" to "tok", "expiredTime" to 2_000_000_000)
    /**
     * The error text expected whenever arguments are incomplete or no context is available.
     */
    private val unusable = "invalid arguments or no context"

    /** Calls cf_upload; the function it gives waits for the reply the audit listener sends from its worker thread. */
    private fun Dart.send(method: String, args: Map<String, Any?>): () -> Any? {
        var reply: Any? = "no reply"
        val done = CountDownLatch(1)
        messenger.callMethod("cf_upload", MethodCall(method, args), object : MethodChannel.Result {
            // The reply is written on the worker thread and read after await; countDown and await
            // order that write before the read.
            override fun success(result: Any?) { reply = result; done.countDown() }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code"; done.countDown() }
            override fun notImplemented() { reply = "notImplemented"; done.countDown() }
        })
        // If no reply comes within 5 s, the function returns "no reply" and the assertion fails.
        return { done.await(5, TimeUnit.SECONDS); reply }
    }

    private fun Dart.await(method: String, args: Map<String, Any?>) = send(method, args)()

    @Before
    fun clear() = CIService.requests.clear()

    @Test
    fun startCheckAnswersTheImageScore() {
        val (_, dart) = Dart.start()
        assertEquals(mapOf("score" to 0, "result" to "0", "url" to "img/cat.png", "error" to ""),
            dart.await("upload:start_check", creds + ("data" to "img/cat.png")))
        // A dot in the folder name: the id is still the name between the folder and the extension.
        assertEquals(mapOf("score" to 0, "result" to "0", "url" to "v1.2/cat.png", "error" to ""),
            dart.await("upload:start_check", creds + ("data" to "v1.2/cat.png")))
        // The dataId is the file name with the folder and extension removed, even when the folder
        // name has a dot.
        assertEquals("cat", (CIService.requests.last() as PostImagesAuditRequest).images.single().dataId)
    }

    @Test
    fun checksInFlightTogetherEachGetTheirOwnAnswer() {
        val (_, dart) = Dart.start()
        // Each failure callback prints its stack trace before it answers: holding System.err keeps both calls in flight.
        val replies = synchronized(System.err) {
            listOf("a.png", "b.png").map { dart.send("upload:start_check", creds + ("data" to it) + ("expiredTime" to 1000)) }
        }
        // Each reply carries its own url, which shows that the two answers were not swapped.
        assertEquals(listOf("a.png", "b.png"), replies.map { (it() as? Map<*, *>)?.get("url") })
    }

    @Test
    fun startCheckBatchAnswersEachKey() {
        val (_, dart) = Dart.start()
        val reply = dart.await("upload:start_check_batch", creds + ("data" to arrayListOf("img/a.png", "img/b.gif"))) as Map<*, *>
        assertEquals(listOf("img/a.png", "img/b.gif"), (reply["result"] as List<*>).map { (it as Map<*, *>)["url"] })
        // The requestId of the batch job as reported by CIService.
        assertEquals("req-0", reply["requestId"])
        assertEquals("", reply["error"])
    }

    @Test
    fun checkTxtSendsBase64TextAndAnswersTheJob() {
        val (_, dart) = Dart.start()
        val reply = dart.await("upload:check_txt", creds + ("data" to "你好\nhi")) as Map<*, *>
        assertEquals("0", reply["result"])
        assertTrue((reply["jobId"] as String).isNotEmpty())
        val sent = (CIService.requests.single() as PostTextAuditRequest).content
        // content is the UTF-8 text encoded as base64; decoding it gives back the newline and the
        // non-ASCII characters.
        assertEquals("你好\nhi", String(java.util.Base64.getDecoder().decode(sent), Charsets.UTF_8))
    }

    @Test
    fun incompleteOrExpiredRequestsStartNoAuditAndAreAnswered() {
        val (_, dart) = Dart.start()
        // An expiredTime of 0, an empty token, and no data at all are each answered with the
        // unusable error.
        for (bad in listOf(creds + ("data" to "k.png") + ("expiredTime" to 0), creds + ("data" to "k.png") + ("token" to ""), creds)) {
            assertEquals(unusable, (dart.call("cf_upload", "upload:start_check", bad) as Map<*, *>)["error"])
        }
        // An empty batch and empty text are answered with the unusable error as well.
        assertEquals(mapOf("jobId" to "", "error" to unusable),
            dart.call("cf_upload", "upload:start_check_batch", creds + ("data" to arrayListOf<String>())))
        assertEquals(mapOf("result" to "-1", "jobId" to "", "error" to unusable), dart.call("cf_upload", "upload:check_txt", creds + ("data" to "")))
        // None of the bad requests reached CIService.
        assertTrue(CIService.requests.isEmpty())
    }

    @Test
    fun scoresFramesExpiredCredentialsAndDetachedActivity() {
        val job = ImageAuditJobsDetail().apply {
            score = 10
            pornInfo = ImageAuditJobsDetail.Info().apply { score = 80 }
            adsInfo = ImageAuditJobsDetail.Info().apply { score = 30 }
        }
        // maxScore picks the highest score on the job: 80 beats the job's 10 and the ads score of
        // 30.
        assertEquals(80, ImageAuditScores.maxScore(job))
        // For a gif, dataId keeps the last folder (dir/sub/x.gif gives sub/x), and frames are
        // sampled with interval 2 and at most 5 frames; a png gets 0 and 0.
        CosAuditor.buildImageInput("dir/sub/x.gif").run { assertEquals(listOf("sub/x", 2, 5), listOf(dataId, interval, maxFrames)) }
        CosAuditor.buildImageInput("img/cat.png").run { assertEquals(listOf("cat", 0, 0), listOf(dataId, interval, maxFrames)) }

        // The activity is built directly so the test can drive its lifecycle to destroy.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = Dart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger)
        assertEquals(mapOf("score" to 0, "result" to "-1", "url" to "k.png", "error" to "ExpiredToken"),
            dart.await("upload:start_check", creds + ("data" to "k.png") + ("expiredTime" to 1000)))
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        CIService.requests.clear()
        // A new engine holding only this plugin has never had an activity, so start_check is
        // answered at once with the unusable error and sends no request.
        val bare = FlutterEngine(controller.get().application).also { it.plugins.add(TelvaDexPlugin()) }
        assertEquals(mapOf("score" to 0, "result" to "-1", "url" to "k.png", "error" to unusable),
            Dart(bare.dartExecutor.binaryMessenger as DartMessenger).call("cf_upload", "upload:start_check", creds + ("data" to "k.png")))
        assertTrue(CIService.requests.isEmpty())
    }
}
