/*
 * Tests the native file cache behind the app.pata/native_file_cache channel, and HttpDownloader,
 * against a MockWebServer. The first test fetches through the channel, then checks where the file
 * lands, its content, its reuse, the sizes and clearAll. The second calls HttpDownloader directly:
 * it checks that a Content-MD5 mismatch is rejected, that a COS download passes only with a CRC64
 * header and gets the manifest's referer, and that a 404 gives null. The manifest's COS url and
 * the HostMapping entry are shared state, so they are restored in finally.
 */
package v6

import android.os.Looper
import app.config.ManifestConfig
import com.elsatra.pata.Dart
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import network.HostMapping
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(com.elsatra.pata.AppTestRunner::class)
class FileCacheTest {
    private val server = MockWebServer()
    /**
     * Base64 of the raw MD5 digest, the form Content-MD5 headers carry.
     */
    private val md5 = { s: String -> Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.toByteArray())) }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** Calls the channel and runs the main looper until the reply arrives. */
    private fun Dart.await(method: String, args: Map<String, Any>? = null): Any? {
        // The sentinel tells "not answered yet" apart from a real null reply, such as clearAll's
        // or a getFile miss.
        var reply: Any? = "no reply"
        messenger.callMethod("app.pata/native_file_cache", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = null }
        })
        // Idles the main looper for up to 5 s, because the reply can arrive after callMethod
        // returns; on timeout the sentinel is returned and the assertion fails.
        val end = System.currentTimeMillis() + 5000
        while (reply == "no reply" && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return reply
    }

    @Test
    fun nativeFileCacheFetchesCountsAndClears() {
        val (activity, dart) = Dart.start()
        server.enqueue(MockResponse().setBody("png-bytes").setHeader("Content-MD5", md5("png-bytes")))
        val args = mapOf("category" to "image", "identifier" to server.url("/a.png").toString())

        val path = dart.await("fetch", args) as String
        // The file lands under cacheDir/pata_cache/image/ and keeps the identifier's .png
        // extension.
        assertTrue(path.startsWith(File(activity.cacheDir, "pata_cache/image/").path) && path.endsWith(".png"))
        assertEquals("png-bytes", File(path).readText())
        assertEquals(path, dart.await("getFile", args))
        assertEquals(path, dart.await("fetch", args)) // cached: no second download
        assertEquals(1, server.requestCount)
        // 9 is the length of "png-bytes"; categorySize for image matches because it is the only
        // cached file.
        assertEquals(9L, dart.await("totalSize"))
        assertEquals(9L, dart.await("categorySize", mapOf("category" to "image")))
        assertNull(dart.await("clearAll"))
        assertEquals(0L, dart.await("totalSize"))
        assertNull(dart.await("getFile", args))
    }

    @Test
    fun downloadsAreCheckedAndCosHostsAreMapped() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val cos = ManifestConfig.sharedInstance.getManifestJson()!!.getJSONObject("cos")
        val saved = cos.getString("url")
        cos.put("url", "http://cdn.test:${server.port}")
        HostMapping.getInstance().put("cdn.test", "127.0.0.1")
        try {
            // Responses are served in call order: a wrong MD5 for /bad, a CRC64 header for c.txt,
            // no checksum for /unchecked, and a 404 for /missing.
            server.enqueue(MockResponse().setBody("abc").setHeader("Content-MD5", md5("other")))
            server.enqueue(MockResponse().setBody("123456789").setHeader("x-cos-hash-crc64ecma", "11051210869376104954"))
            server.enqueue(MockResponse().setBody("123456789"))
            server.enqueue(MockResponse().setResponseCode(404))

            val bad = File(dir, "bad.bin")
            assertNull(HttpDownloader.downloadTo(server.url("/bad").toString(), bad))
            // A rejected body leaves neither the target file nor its .tmp file behind.
            assertFalse(bad.exists() || File(dir, "bad.bin.tmp").exists())
            val good = HttpDownloader.downloadTo("http://cdn.test:${server.port}/c.txt", File(dir, "c.txt"))
            assertEquals("123456789", good!!.readText())
            // The first request taken is /bad; the second is the COS download, which must carry
            // the manifest's referer.
            assertEquals(cos.getString("referer"), server.takeRequest().let { server.takeRequest() }.getHeader("Referer"))
            // From the COS host, a body with no checksum header is not accepted.
            assertNull(HttpDownloader.downloadTo("http://cdn.test:${server.port}/unchecked", File(dir, "u.txt")))
            assertNull(HttpDownloader.downloadTo(server.url("/missing").toString(), File(dir, "m.txt")))
        } finally {
            cos.put("url", saved)
            HostMapping.getInstance().clear()
        }
    }
}
