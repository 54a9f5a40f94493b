/*
 * Drives the `cf_ali_pay` method channel through a started Dart harness under Robolectric, and
 * registers the `com.eg.android.AlipayGphone` package on the shadow package manager only when a
 * test needs the app to be present. PayTask runs off the main thread, so the helpers collect
 * replies into lists and idle the main looper until a reply arrives. `PayTask.answerNext` is used
 * to set the result of a coming PayTask, and `PayTask.orders` is read to see which order data each
 * launch received. The tests cover the not-installed code, the mapping from status to code,
 * telemetry span keys, waits released by orderId or by engine teardown, and calls made with no
 * activity attached.
 */
package pub.brimetor.top.cf_ali_pay

import android.content.pm.PackageInfo
import android.os.Looper
import app.config.ManifestConfig
import com.alipay.sdk.app.PayTask
import com.elsatra.pata.Dart
import io.flutter.embedding.engine.FlutterEngineConnectionRegistry
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(com.elsatra.pata.AppTestRunner::class)
class AliPayTest {
    /**
     * Registering a PackageInfo under this name is what makes the plugin's installed check pass;
     * until it runs, pay answers code -4 and isInstalled answers false.
     */
    private fun installAlipay() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })

    /** Calls `cf_ali_pay` and collects every reply (a second reply to one call would show as a second entry). */
    private fun Dart.pay(method: String, args: Any?, replies: MutableList<Any?>) =
        messenger.callMethod("cf_ali_pay", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            // Error replies are flattened into one string so a test can match the code and details
            // with startsWith.
            override fun error(code: String, message: String?, details: Any?) { replies += "error $code $details" }
            override fun notImplemented() { replies += "notImplemented" }
        })

    /** Idles the main looper (PayTask runs on Dispatchers.IO) until [done], then a little more for late replies. */
    private fun idleUntil(done: () -> Boolean) {
        // The 3000 ms cap means a missing reply ends the loop, and the caller's size or single()
        // check then fails instead of hanging.
        val end = System.currentTimeMillis() + 3000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // After done() turns true, 20 more rounds of about 10 ms give a duplicate reply time to
        // land, so the single() and size checks can catch it.
        repeat(20) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun payOnce(dart: Dart, answer: Map<String, String>? = null): Map<*, *> {
        // With a null answer nothing is queued; the first test shows that such a pay replies with
        // status 6001 and code -2.
        answer?.let { PayTask.answerNext(it) }
        val replies = mutableListOf<Any?>()
        dart.pay("pay:pay", mapOf("orderId" to "o-1", "data" to "signed"), replies)
        idleUntil { replies.isNotEmpty() }
        // A call must be answered exactly once; two replies would fail here.
        assertEquals(1, replies.size)
        return replies[0] as Map<*, *>
    }

    @Test
    fun payWithoutAlipayIsMinus4AndWithItTheStandInCancelsWithSpanKeys() {
        // The collector is pointed at this server so the telemetry-enabled pay below has somewhere
        // to export; the server is given one response.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("{}")); start() }
        ManifestConfig.sharedInstance.getManifestJson()!!.getJSONObject("cf_opentelemetry")
            .put("collector_end_point", server.url("/v1/traces").toString())
        val (_, dart) = Dart.start()
        // The count is taken first so the check after the -4 reply proves that no PayTask was
        // launched while the package was missing.
        val before = PayTask.orders.size
        assertEquals(-4, payOnce(dart)["code"])
        assertEquals(before, PayTask.orders.size) // no PayTask without Alipay
        installAlipay()
        val replies = mutableListOf<Any?>()
        // Passing telemetryEnabled true makes the reply carry cfTelemetrySpanKeys, which are
        // checked below in the order the steps ran.
        dart.pay("pay:pay", mapOf("orderId" to "o-1", "data" to "signed", "telemetryEnabled" to true), replies)
        idleUntil { replies.isNotEmpty() }
        val reply = replies.single() as Map<*, *>
        assertEquals(listOf(false, -2, "6001"), listOf(reply["success"], reply["code"], reply["status"]))
        assertEquals("signed", PayTask.orders.last())
        assertEquals(listOf("pay.alipay.invoke", "pay.alipay.check_installed", "pay.alipay.launch_pay_task",
            "pay.alipay.await_result", "pay.alipay.parse_result"), reply["cfTelemetrySpanKeys"])
        server.shutdown()
    }

    @Test
    fun isInstalledAnswersThePackageCheckAndTelemetryUploadIsAcked() {
        val (_, dart) = Dart.start()
        // The package is not registered yet, so installed is false.
        assertEquals(false, (dart.call("cf_ali_pay", "pay:isInstalled", emptyMap<String, Any>()) as Map<*, *>)["installed"])
        installAlipay()
        assertEquals(mapOf("installed" to true, "cfTelemetrySpanKeys" to emptyList<String>()),
            dart.call("cf_ali_pay", "pay:isInstalled", emptyMap<String, Any>()))
        // telemetryUpload answers success with a null result.
        assertEquals(null, dart.call("cf_ali_pay", "pay:telemetryUpload", emptyMap<String, Any>()))
    }

    @Test
    fun onlyResultStatus9000IsPaid() {
        val (_, dart) = Dart.start()
        installAlipay()
        // Traced through the assertion below: 9000 gives 0, 6001 gives -2, 6004 and 8000 both give
        // -100000, and 4000 gives -3.
        val codes = listOf("9000", "6001", "6004", "8000", "4000").map { payOnce(dart, mapOf("resultStatus" to it))["code"] }
        assertEquals(listOf(0, -2, -100000, -100000, -3), codes)
        assertEquals(true, payOnce(dart, mapOf("resultStatus" to "9000"))["success"])
        // A result with no resultStatus at all is answered like 4000, with success false and code
        // -3.
        assertEquals(listOf(false, -3), payOnce(dart, emptyMap()).let { listOf(it["success"], it["code"]) })
    }

    @Test
    fun aReleasedOrReplacedWaitIsAnsweredUnknownAndItsLateResultDropped() {
        val (activity, dart) = Dart.start()
        installAlipay()
        val first = mutableListOf<Any?>()
        val second = mutableListOf<Any?>()
        dart.pay("pay:pay", mapOf("orderId" to "o-1", "data" to "a"), first)
        // The second pay arrives while the first is still waiting, and it takes over the wait held
        // for o-1.
        dart.pay("pay:pay", mapOf("orderId" to "o-2", "data" to "b"), second) // replaces o-1
        PayTask.answerNext(mapOf("resultStatus" to "9000"))
        // Releasing an orderId that has no wait still answers null and leaves o-2 waiting.
        assertEquals(listOf(null), mutableListOf<Any?>().also { dart.pay("pay:releaseWait", mapOf("orderId" to "other"), it) })
        // Releasing o-2 answers it -100000 at once; the 9000 result that comes later finds no wait
        // and is dropped, so each list ends with exactly one entry.
        assertEquals(listOf(null), mutableListOf<Any?>().also { dart.pay("pay:releaseWait", mapOf("orderId" to "o-2"), it) })
        // Waiting until both PayTasks have run, with data a then b, gives any late result the
        // chance to show up as a second reply.
        idleUntil { PayTask.orders.takeLast(2) == listOf("a", "b") }
        assertEquals(listOf(-100000), first.map { (it as Map<*, *>)["code"] })
        assertEquals(listOf(-100000), second.map { (it as Map<*, *>)["code"] })

        val third = mutableListOf<Any?>()
        dart.pay("pay:pay", mapOf("orderId" to "o-3", "data" to "c"), third)
        // Destroying the engine detaches the plugin, and its dispose releases the o-3 wait, so
        // third is answered -100000 before its PayTask result arrives.
        activity.flutterEngine!!.destroy() // as MainActivity.onDestroy: detach, and dispose releases the wait
        idleUntil { PayTask.orders.last() == "c" }
        assertEquals(listOf(-100000), third.map { (it as Map<*, *>)["code"] })
    }

    @Test
    fun withoutAnActivityPayIsAnErrorAndIsInstalledAFailedResult() {
        val (activity, dart) = Dart.start()
        (activity.flutterEngine!!.plugins as FlutterEngineConnectionRegistry).detachFromActivity()
        val replies = mutableListOf<Any?>()
        dart.pay("pay:pay", mapOf("orderId" to "o-1", "data" to "a"), replies)
        // Without an activity, pay is answered at once through error, and the details map begins
        // with success=false and code=0.
        assertTrue((replies.single() as String).startsWith("error error {success=false, code=0"))
        // isInstalled, by contrast, answers success with a map that reports failure rather than an
        // error.
        assertEquals(listOf(false, 0), (dart.call("cf_ali_pay", "pay:isInstalled") as Map<*, *>).let { listOf(it["success"], it["code"]) })
    }
}
