/*
 * Drives the cf_base_analysis method channel and the DataReporter queue under Robolectric, with a
 * MockWebServer as the receiving end. The first test rewrites the manifest's report URLs to the
 * server and starts the app through Dart.start. It then checks four things: tracked events are
 * held until analysis:init, events are posted AES-encrypted to /events, user properties go to
 * /users one record at a time with a resend after the dispatcher's single 500, and tech events go
 * to /tt unencrypted. The other two tests feed a DataReporter directly and record what its IReport
 * receives, answering each batch by its trace id.
 */
package top.brimetor.cf_base_analysis

import android.os.Looper
import app.config.ManifestConfig
import com.dorrolia.datareporter.DataReporter
import com.dorrolia.datareporter.IReport
import com.elsatra.pata.Dart
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.CfBaseMmkvPlugin

@RunWith(com.elsatra.pata.AppTestRunner::class)
class AnalysisTest {
    /**
     * Started at construction so its URL exists before the test writes it into the manifest; each
     * test instance has its own server, shut down in stop.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    init { // the first user-properties post fails, every other post is answered 200
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            // Per dispatcher, so within one test only the first /users post gets a 500; that one
            // failure is what makes the vip sequence read true, true, false.
            var usersFailed = false
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/users") && !usersFailed) MockResponse().setResponseCode(500).also { usersFailed = true }
                else MockResponse()
        }
    }

    /** The next post to path (posts to other paths are passed over). */
    private fun post(path: String): Pair<RecordedRequest, String> {
        // Skips posts to other paths until one matches; takeRequest gives null after 10 seconds,
        // and the !! turns a missing post into a failure rather than an endless loop.
        while (true) {
            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            if (request.requestUrl!!.encodedPath == path) return request to request.body.readUtf8()
        }
    }

    private fun decrypt(body: String): JSONObject {
        // The same 16 key bytes serve as key and IV for CBC with PKCS5 padding; the MIME decoder
        // accepts line breaks inside the Base64 body.
        val key = "YOUR_AES_KEY_16B".toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
        return JSONObject(String(cipher.doFinal(Base64.getMimeDecoder().decode(body))))
    }

    /** A reply that comes later on the main thread (the device-info sync). */
    private fun Dart.await(channel: String, method: String, args: Any?): Any? {
        // The "no reply" sentinel tells an unanswered call apart from a success whose result is
        // null.
        var reply: Any? = "no reply"
        messenger.callMethod(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Up to 300 rounds of 10 ms sleep plus a main-looper idle, about 3 seconds, so a reply
        // posted to the main thread gets to run; after that the sentinel is returned.
        repeat(300) { if (reply == "no reply") { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        return reply
    }

    @Test
    fun analysisChannelCachesUntilInitThenPostsEventsUserPropertiesAndTechEvents() {
        ManifestConfig.sharedInstance.getManifestJson()!!.getJSONObject("cf_base_analysis").apply {
            getJSONObject("shushu").put("event_url", server.url("/events").toString()).put("user_url", server.url("/users").toString())
            getJSONObject("tt").put("report_url", server.url("/tt").toString())
        }
        val (_, dart) = Dart.start()
        // A fixed __timestamp__ lets the record's timestamp be compared exactly.
        val ts = 1765000000000L
        assertEquals(true, dart.call("cf_base_analysis", "analysis:track",
            mapOf("user_id" to "u1", "ev" to "open", "arg" to mapOf("page" to "home", "__timestamp__" to ts))))
        // A 1.5 second silence shows the tracked event was held rather than posted.
        assertNull(server.takeRequest(1500, TimeUnit.MILLISECONDS)) // cached until analysis:init
        assertEquals(true, dart.call("cf_base_analysis", "analysis:init"))
        // This event has no user_id; only record 0 of the batch, the held "open" event with
        // __seq_id 1, is checked below.
        assertEquals(true, dart.call("cf_base_analysis", "analysis:event", mapOf("ev" to "anon", "arg" to mapOf("a" to 1))))

        val (events, eventBody) = post("/events")
        assertEquals("/events" to "YES", events.requestUrl!!.encodedPath to events.getHeader("AESEnable"))
        val record = decrypt(eventBody).getJSONArray("datas").getJSONObject(0)
        assertEquals(listOf("pata", "u1", ts, "open", "home", 1),
            listOf(record["biz"], record["account_id"], record["timestamp"], record.getJSONObject("event")["name"],
                record.getJSONObject("event").getJSONObject("properties")["page"], record.getJSONObject("event").getJSONObject("properties")["__seq_id"]))

        // Two userSet records are queued: vip true, then vip false.
        for (vip in listOf(true, false)) assertEquals(true, dart.call("cf_base_analysis", "analysis:userSet",
            mapOf("user_id" to "u1", "arg" to mapOf("vip" to vip, "__timestamp__" to ts))))
        // one record at a time: the first is sent again after its failure, the second only after the first's 2xx
        val vips = (1..3).map { decrypt(post("/users").second).getJSONArray("datas").getJSONObject(0).getJSONObject("properties")["vip"] }
        assertEquals(listOf(true, true, false), vips)
        // The userSet queue persists in this MMKV store; polling up to 100 × 20 ms until it reads
        // "[]" shows the queue empties once the last record gets its 2xx.
        val queue = CfBaseMmkvPlugin.mmkvWithId("__userSet_data_store")
        repeat(100) { if (queue.decodeString("data_list_queue_key", "") != "[]") Thread.sleep(20) }
        assertEquals("[]", queue.decodeString("data_list_queue_key", ""))

        assertEquals(true, dart.call("cf_base_analysis", "analysis:userId_set", mapOf("user_id" to "u9")))
        assertEquals(true, dart.call("cf_base_analysis", "analysis:trackT", mapOf("ev" to "cold_start", "arg" to mapOf("ms" to 120))))
        val (tech, techBody) = post("/tt")
        assertEquals("/tt" to "NO", tech.requestUrl!!.encodedPath to tech.getHeader("AESEnable"))
        // The sequence starts from the body already read and pulls further /tt posts only as
        // needed; first stops at the batch holding cold_start, passing over other events in the
        // same or earlier batches.
        val event = generateSequence(techBody) { post("/tt").second }.map { JSONObject(it).getJSONArray("events") } // app_start comes too
            .flatMap { events -> (0 until events.length()).map(events::getJSONObject) }.first { it["event"] == "cold_start" }
        assertEquals(listOf("cold_start", "u9", "120"), listOf(event["event"], event["user_id"], event.getJSONObject("payload")["ms"]))

        // await is used because syncDeviceInfo answers later on the main thread, not within the
        // call.
        assertEquals(true, dart.await("cf_base_deviceinfo", "syncDeviceInfo", mapOf<String, Any>()))
        // The distinct ID must equal the stored device ID and be 32 characters long.
        val deviceId = dart.call("cf_base_analysis", "analysis:distinctID_get") as String
        assertEquals(deviceId, top.brimetor.cf_base_deviceinfo.DeviceInfo.getStoredDeviceId())
        assertEquals(32, deviceId.length)
    }

    /**
     * Records every upload as its trace id and the bodies as strings; next returns null once ms
     * passes with nothing uploaded.
     */
    private class Uploads : IReport {
        val batches = LinkedBlockingQueue<Pair<Long, List<String>>>()
        override fun upload(traceId: Long, body: Array<ByteArray>) { batches.put(traceId to body.map { String(it) }) }
        fun next(ms: Long = 3000) = batches.poll(ms, TimeUnit.MILLISECONDS)
    }

    /**
     * setReportCount(2) caps a batch at two records, as the a, b then c trace below shows.
     */
    private fun reporter(dir: File, uploads: Uploads) = DataReporter.makeDataReporter("id", dir.path, "k", uploads).apply {
        setReportCount(2); setReportingInterval(20); setRetryInterval(1)
    }

    @Test
    fun dataReporterSendsPersistedBatchesOneAtATimeRetriesFailuresAndDropsExpiredRecords() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "q")
        // This reporter is never started, so its three records only reach the folder; the started
        // reporter on the same folder finds them there.
        reporter(dir, Uploads()).apply { listOf("a", "b", "c").forEach { push(it.toByteArray()) } } // never started
        val uploads = Uploads()
        val reporter = reporter(dir, uploads).apply { start() }
        val (k1, first) = uploads.next()!!
        assertEquals(listOf("a", "b"), first)
        // No second batch is sent while the first is unanswered.
        assertNull(uploads.next(300)) // one batch in flight
        reporter.uploadFailed(k1)
        // After uploadFailed nothing comes for 700 ms, then the same a, b batch is sent again
        // under a new trace id.
        assertNull(uploads.next(700)) // waits the retry interval
        val (k2, again) = uploads.next()!!
        assertEquals(listOf("a", "b"), again)
        // Only the success of the resent batch lets c go out.
        reporter.uploadSucess(k2)
        val (k3, last) = uploads.next()!!
        assertEquals(listOf("c"), last)
        reporter.uploadSucess(k3)
        assertNull(uploads.next(300))

        val expiring = Uploads()
        reporter(File(dir.parentFile, "e"), expiring).apply {
            // With an expiry of 1, "old" has aged past it during the 1.1 second sleep, so only
            // "new" is uploaded.
            setExpiredTime(1)
            push("old".toByteArray()); Thread.sleep(1100); push("new".toByteArray()); start()
        }
        assertEquals(listOf("new"), expiring.next()!!.second)
    }

    @Test
    fun dataReporterSendsASlowlyAnsweredBatchOnce() {
        val uploads = Uploads()
        val reporter = reporter(File(RuntimeEnvironment.getApplication().filesDir, "s"), uploads).apply { push("a".toByteArray()); start() }
        val (key, batch) = uploads.next()!!
        // After reaWaken, no resend comes within 1.5 s, and the late success produces no further
        // upload.
        reporter.reaWaken() // the app goes to the background
        assertNull(uploads.next(1500)) // the answer comes later than the retry interval
        reporter.uploadSucess(key)
        assertEquals(listOf("a") to null, batch to uploads.next(300))
    }
}
