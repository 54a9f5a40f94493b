/*
 * Checks that lines from Dart, from module code and from uncaught exceptions reach the file log,
 * and that Dart levels map to file levels. It also checks that uploads post each file over HTTPS
 * to a MockWebServer and then delete it, and that sendWithMail zips the logs into an ACTION_SEND
 * intent. serveLogs makes the JVM trust a new localhost certificate and points the manifest's
 * logger url at the server, both through the override property and by editing the already loaded
 * manifest. tearDown undoes both and clears the device info. CfBaseLogger is process-wide and
 * outlives each test, so newLogger rebuilds its logger for tests that need the current App.
 */
package top.brimetor.cf_base_log

import android.content.Intent
import android.net.Uri
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.util.Log
import app.config.ManifestConfig
import com.elsatra.pata.AppTestRunner
import com.elsatra.pata.Dart
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import logging.Logger
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class CfBaseLogTest {
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()!!
    private val server = MockWebServer()

    /** The folder of the file log the running logger writes (it lives as long as the process). */
    private fun logDir(): File = CfBaseLogger.getInstance().logger.let { l ->
        File(l.javaClass.getDeclaredField("logDir").apply { isAccessible = true }.get(l) as String)
    }

    /**
     * Joins the text of every plain file in the log folder, skipping subfolders.
     */
    private fun logText() = logDir().listFiles()!!.filter { it.isFile }.joinToString("") { it.readText() }

    /**
     * Idles the main looper every 20 ms until done holds or 20 seconds pass; it returns without
     * failing on timeout, so the asserts that follow report the outcome.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** An HTTPS MockWebServer the JVM trusts, named as the log server (at [path]) through the manifest override. */
    private fun serveLogs(path: String = "/", answer: (RecordedRequest) -> Int) {
        // A fresh certificate for localhost is put into a PKCS12 trust store with password "pw",
        // and the javax.net.ssl properties name that store as the JVM's trust store.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val store = File(app.cacheDir, "trust.p12")
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("log", cert.certificate) }
            .let { ks -> store.outputStream().use { ks.store(it, "pw".toCharArray()) } }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "pw")
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            // Every answer carries the body {"code":200}; only the status comes from answer, so
            // tests vary the status alone.
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(answer(request)).setBody("{\"code\":200}")
        }
        server.start()
        val logger = JSONObject().put("url", server.url(path).toString())
        val override = File(app.cacheDir, "manifest.json").apply { writeText(JSONObject().put("logger", logger).toString()) }
        System.setProperty(ManifestConfig.OVERRIDE_PROPERTY, override.path)
        // The manifest may already be loaded and cached, so the logger entry is also written into
        // it directly.
        ManifestConfig.getInstance().getManifestJson()!!.put("logger", logger) // when the manifest was read before
    }

    /** A new logger for this test's App (the process-wide one was made by an earlier test's App). */
    private fun newLogger() {
        // Clearing the logger makes LogBridge.init build a new one for this App.
        CfBaseLogger.getInstance().logger = null
        LogBridge.init(app)
    }

    /**
     * Collects what the plugin sends to Dart: arguments of uploadLogResult calls go into results
     * and events from the cf_base_log/upload_state stream go into states, after listen subscribes
     * to that stream.
     */
    private class DartSide(dart: Dart) {
        val states = CopyOnWriteArrayList<Map<*, *>>()
        val results = CopyOnWriteArrayList<Any?>()
        init {
            dart.messenger.setDartListener(object : DartMessenger.DartListener {
                override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
                    if (method == "uploadLogResult") results += arguments
                }
                override fun onEvent(channel: String, kind: String, value: Any?) { states += value as Map<*, *> }
            })
            dart.messenger.listen("cf_base_log/upload_state", null)
        }
    }

    /**
     * Read at construction and restored in tearDown, since serveLogs overwrites the logger entry.
     */
    private val previousLogger = ManifestConfig.getInstance().getManifestJson()!!.get("logger")

    @After
    fun tearDown() {
        server.shutdown()
        listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", ManifestConfig.OVERRIDE_PROPERTY).forEach { System.clearProperty(it) }
        ManifestConfig.getInstance().getManifestJson()!!.put("logger", previousLogger)
        CfBaseLogger.getInstance().setDeviceInfo(null, null)
    }

    @Test
    fun startLineDartLinesAndModuleLinesReachTheFileLog() {
        val (_, dart) = Dart.start()
        // The start line is written when the app starts, before any Dart call.
        assertTrue(logText().contains(" I [CFBase] 进程初始化创建了~\n"))
        assertNull(dart.call("cf_base_log", "cflog", "hello"))
        assertTrue(logText().contains(" I [cflog] hello\n"))
        CfBaseLogger.getInstance().logWarningWithTag("Net", "slow dns")
        CfBaseLogger.getInstance().logError("no tag given")
        // logError without a tag is written under the cflog tag.
        assertTrue(logText().contains(" W [Net] slow dns\n") && logText().contains(" E [cflog] no tag given\n"))
    }

    @Test
    fun dartLevelsAndTagsMapToFileLevels() {
        val (_, dart) = Dart.start()
        // 1000 maps to E, 950 to W, and 800, 700 and 100 to I; the tag " T " is written trimmed as
        // [T].
        for (level in listOf(1000, 950, 800, 700, 100)) {
            assertNull(dart.call("cf_base_log", "cflogWithLevel", hashMapOf("msg" to "at $level", "level" to level, "tag" to " T ")))
        }
        dart.call("cf_base_log", "cflogWithLevel", hashMapOf("msg" to "no level"))
        // A blank message at level 1000 must not produce an "E [cflog]" line.
        dart.call("cf_base_log", "cflog", hashMapOf("msg" to " ", "level" to 1000))
        val text = logText()
        for (line in listOf("E [T] at 1000", "W [T] at 950", "I [T] at 800", "I [T] at 700", "I [T] at 100", "I [cflog] no level")) {
            assertTrue(line, text.contains(" $line\n"))
        }
        assertFalse(text.contains("E [cflog]  \n"))
    }

    @Test
    fun uploadAndMailFailBeforeSetup() {
        val (_, dart) = Dart.start()
        val side = DartSide(dart)
        // Without setup_cflog the upload fails: one "failed" state, and a result carrying the
        // returned uploadId with success false.
        val id = dart.call("cf_base_log", "uploadLog", hashMapOf("needAsyncResult" to true))
        idleUntil { side.states.isNotEmpty() }
        assertEquals(listOf("failed"), side.states.map { it["status"] })
        assertEquals(listOf(mapOf("uploadId" to id, "success" to false)), side.results)
        assertEquals(false, dart.call("cf_base_log", "sendWithMail", hashMapOf("toRecipients" to listOf("dev@example.com"))))
    }

    @Test
    fun uploadPostsEachFileToTheLogServerAndDeletesIt() {
        val requests = CopyOnWriteArrayList<String>()
        // Each request is recorded as its path, a newline, then its body.
        serveLogs { requests += it.path + "\n" + it.body.readUtf8(); 200 }
        val (_, dart) = Dart.start()
        newLogger()
        logging.Logger.tag("Up").info("upload me")
        assertNull(dart.call("cf_base_log", "setup_cflog", hashMapOf("deviceID" to "D1", "biz" to "pata")))
        val side = DartSide(dart)
        val id = dart.call("cf_base_log", "uploadLog", hashMapOf("needAsyncResult" to true, "uid" to 7))
        idleUntil { side.results.isNotEmpty() }
        // States arrive as "uploading" then "success".
        assertEquals(listOf("uploading", "success"), side.states.map { it["status"] })
        assertEquals(listOf(mapOf("uploadId" to id, "success" to true)), side.results)
        assertEquals("日志上传成功", ShadowToast.getTextOfLatestToast())
        // The query is built from the setup_cflog arguments plus uid; every request body contains
        // app_log.
        assertTrue(requests.all { it.startsWith("/clog/upload?deviceid=D1&biz=pata&uid=7\n") && it.contains("app_log") })
        assertTrue(requests.any { it.contains("I [Up] upload me") })
        // After the upload only names starting with a dot are left in the log folder.
        assertEquals(emptyList<File>(), logDir().listFiles()!!.filter { !it.name.startsWith(".") })
        // A new listener receives exactly one state, "success", the outcome of the upload already
        // finished.
        DartSide(dart).also { idleUntil { it.states.isNotEmpty() } }.let { assertEquals("success", it.states.single()["status"]) }
    }

    @Test
    fun uploadWithNoLogFilesAnswersFalse() {
        val (_, dart) = Dart.start()
        val previous = CfBaseLogger.getInstance().logger
        val dir = File(app.cacheDir, "empty")
        // A LogImpl over empty folders gives the "noFiles" state; the finally block puts the
        // process-wide logger back.
        CfBaseLogger.getInstance().logger = LogImpl(app, "t", File(dir, "cache").path, File(dir, "log").path, null, null)
        try {
            dart.call("cf_base_log", "setup_cflog", hashMapOf("deviceID" to "D1", "biz" to "pata"))
            val side = DartSide(dart)
            val id = dart.call("cf_base_log", "uploadLog", hashMapOf("needAsyncResult" to true))
            idleUntil { side.results.isNotEmpty() }
            assertEquals(listOf("noFiles"), side.states.map { it["status"] })
            assertEquals(listOf(mapOf("uploadId" to id, "success" to false)), side.results)
        } finally {
            CfBaseLogger.getInstance().logger = previous
        }
    }

    @Test
    fun uploadKeepsALoggerUrlThatEndsInTheUploadPathAndReusesTheConnection() {
        // HTTP/1.1 keeps one request per exchange, so sequenceNumber counts the requests made on
        // each connection.
        server.protocols = listOf(Protocol.HTTP_1_1)
        val requests = CopyOnWriteArrayList<RecordedRequest>()
        // The logger url already ends in /clog/upload, and the expected request path below does
        // not repeat that segment.
        serveLogs("/logs/clog/upload") { requests += it; 200 }
        val dir = File(app.cacheDir, "url").apply { mkdirs() }
        val files = listOf("a", "b").map { File(dir, it).apply { writeText(it) } }.toTypedArray()
        assertTrue(runBlocking { DefaultUploader(File(dir, ".uploading").path).upload("pata", "D1", null, files) }.isSuccess)
        // the first answer was read and closed, so the second file goes over the same connection
        assertEquals(listOf(0, 1).map { "/logs/clog/upload?deviceid=D1&biz=pata" to it }, requests.map { it.path to it.sequenceNumber })
    }

    @Test
    fun sendWithMailZipsTheLogsAndStartsActionSend() {
        val (_, dart) = Dart.start()
        newLogger()
        logging.Logger.tag("Mail").info("mail me")
        dart.call("cf_base_log", "setup_cflog", hashMapOf("deviceID" to "D1", "biz" to "pata"))
        assertEquals(true, dart.call("cf_base_log", "sendWithMail", hashMapOf("toRecipients" to listOf("dev@example.com"))))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(listOf("dev@example.com"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith("biz:pata DID:D1"))
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The zip is shared through the app's fileprovider authority as logs.zip.
        assertTrue("$uri", "$uri".startsWith("content://com.elsatra.pata.fileprovider/") && "$uri".endsWith("/logs.zip"))
        ZipInputStream(File(app.getExternalFilesDir(null), "logs.zip").inputStream()).use { zip ->
            assertTrue(generateSequence { zip.nextEntry }.any { zip.readBytes().decodeToString().contains("I [Mail] mail me") })
        }
    }

    @Test
    fun uploadKeepsSevenDaysOfLogsSpendsFiveFailuresAndHonoursTheMarker() {
        val dir = File(app.cacheDir, "sel").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // Ages are set through lastModified at 86,400,000 ms per day.
        fun file(name: String, ageDays: Int) = File(dir, name).apply { writeText(name); setLastModified(now - ageDays * 86_400_000L) }
        val (newest, fresh, old, providerOld, providerNew) = listOf(file("a", 0), file("b", 1), file("c", 8), file("d", 8), file("e", 2))
        // Files 8 days old are dropped, fresh appears once though both lists hold it, and the
        // result runs newest first: a (0 days), b (1), e (2).
        assertEquals(listOf(newest, fresh, providerNew), LogUploadSelector.selectLogFiles(listOf(fresh, old, newest), listOf(providerOld, providerNew, fresh), now))
        assertFalse(old.exists()) // an expired own log is deleted, an expired provider file is only left out
        assertTrue(providerOld.exists())

        var code = 500
        serveLogs { code }
        val marker = File(dir, ".uploading")
        val uploader = DefaultUploader(marker.path)
        assertTrue(runBlocking { uploader.upload("pata", "D1", null, arrayOf(newest, fresh)) }.isFailure)
        // Two files against a server answering 500 give 5 requests in all, and both files stay in
        // place with no marker left behind.
        assertEquals(5, server.requestCount) // one budget of five failures for all files; the rest is kept
        assertTrue(newest.exists() && fresh.exists() && !marker.exists())
        code = 200
        // A fresh marker blocks the upload: it fails even with 200 answers, and no request is
        // made.
        marker.createNewFile()
        assertTrue(runBlocking { uploader.upload("pata", "D1", null, arrayOf(newest)) }.isFailure)
        // Aged 16 minutes, the marker no longer blocks, so two more requests bring the count from
        // 5 to 7 and both files are deleted.
        marker.setLastModified(now - 16 * 60_000L) // a marker older than 15 minutes no longer blocks
        assertTrue(runBlocking { uploader.upload("pata", "D1", null, arrayOf(newest, fresh)) }.isSuccess)
        assertEquals(7, server.requestCount)
        assertFalse(newest.exists() || fresh.exists())
    }

    @Test
    fun uncaughtExceptionIsLoggedBeforeThePreviousHandlerRuns() {
        Dart.start()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val logged = mutableListOf<Boolean>()
        // This handler records whether the log already held the exception text when it ran,
        // proving the logging handler writes first and then passes on.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> logged += logText().contains("boom 7") }
        try {
            UncaughtExceptionHandlers.installUncaughtHandler(CfBaseLogger.getInstance())
            Thread({ throw IllegalStateException("boom 7") }, "worker 7").apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(listOf(true), logged)
        assertTrue(logText().contains(" I [JavaException] unhandled exception in Thread worker 7:\njava.lang.IllegalStateException: boom 7"))
    }

    @Test
    fun debuggableRunsAlsoLogToLogcat() {
        Dart.start()
        // With the debuggable flag set, creating the initializer twice still leaves one DebugTree
        // and one LogTree.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        repeat(2) { TimberBridgeInitializer().create(app) }
        val debug = Logger.forest.trees().filterIsInstance<Logger.DebugTree>()
        try {
            assertEquals(1, debug.size)
            assertEquals(1, Logger.forest.trees().count { it is LogTree })
            Logger.tag("CFBase").info("进程初始化创建了~")
            ShadowLog.getLogsForTag("CFBase").last().let { assertEquals(Log.INFO to "进程初始化创建了~", it.type to it.msg) }
        } finally {
            // The DebugTree is uprooted so later tests in the process do not log to logcat.
            debug.forEach { Logger.forest.uproot(it) }
        }
    }
}
