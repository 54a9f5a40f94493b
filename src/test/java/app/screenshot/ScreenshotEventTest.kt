/*
 * Checks the screenshot events sent on the EVENTS stream from two sources: Console.screenCaptured,
 * whose events carry source screen_capture_callback, and the media-store observer, fed by
 * FakeMediaStore. Each test zeroes the handler's throttle times, sets up MainActivity, collects
 * every map sent on EVENTS and opens the stream with listen. Events come only after agreePrivacy,
 * only on a stream opened after consent, and at most once per throttle window. The media-store
 * test also covers the missing-permission event and readLatestScreenshotBytes.
 */
package app.screenshot

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import com.elsatra.pata.Dart
import com.elsatra.pata.MainActivity
import com.elsatra.pata.console.Console
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val EVENTS = "app.pata/screenshot_event"

@RunWith(com.elsatra.pata.AppTestRunner::class)
class ScreenshotEventTest {
    @org.junit.Before
    fun freshProcess() = listOf("lastEventElapsedMs", "lastEventTimestamp").forEach { // a new process's throttle state
        // The fields belong to the ScreenshotEventHandler object, which is passed as the receiver;
        // zeroing them keeps an earlier test's event from throttling this one.
        ScreenshotEventHandler::class.java.getDeclaredField(it).apply { isAccessible = true }.setLong(ScreenshotEventHandler, 0L)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val events = mutableListOf<Map<*, *>>()

    private fun start(): DartMessenger {
        val messenger = controller.setup().get().flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger
        messenger.setDartListener(object : DartMessenger.DartListener {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {}
            override fun onEvent(channel: String, kind: String, value: Any?) {
                if (channel == EVENTS) events += value as Map<*, *>
            }
        })
        return messenger
    }

    /** Lets time pass on the system clock, then waits (real time, for worker threads) until [until] holds. */
    private fun idle(ms: Long = 0, waitMs: Long = 0, until: () -> Boolean = { false }) {
        // For example, idle(600, 2000) { events.size == 1 } moves the looper clock 600 ms, then
        // polls every 20 ms, running queued tasks, until an event arrives or two real seconds
        // pass. With waitMs 0 only the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val end = System.currentTimeMillis() + waitMs
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun screenCaptureSendsOneEventOnceConsentedAndStartedWithinTheThrottle() {
        val messenger = start()
        val dart = Dart(messenger)
        messenger.listen(EVENTS, null)
        idle(1000)
        Console.screenCaptured(controller.get())
        assertEquals(true, dart.call("fplugin.base/channel", "agreePrivacy"))
        // Consent is read when listening starts (onListen or onStart), so a stream opened before it stays quiet.
        Console.screenCaptured(controller.get())
        idle()
        // Neither capture produced an event, including the one made after consent on the stream
        // opened before it.
        assertEquals(listOf<Any>(), events)

        messenger.listen(EVENTS, null)
        Console.screenCaptured(controller.get())
        // The second capture falls inside the throttle window of the first, so only one event
        // results.
        Console.screenCaptured(controller.get())
        idle()
        assertEquals(1, events.size)
        // The timestamp is removed before comparing because it differs on each run; a callback
        // event has no uri or display name.
        assertEquals(
            mapOf("platform" to "android", "source" to "screen_capture_callback", "uri" to null, "displayName" to null),
            events[0] - "timestamp",
        )
        idle(1000)
        // A second later, with the activity paused and stopped, a capture adds no event.
        controller.pause().stop()
        Console.screenCaptured(controller.get())
        idle()
        assertEquals(1, events.size)
        messenger.cancel(EVENTS, null)
    }

    @Test
    fun mediaStoreScreenshotSendsItsBytesOrAsksForThePermission() {
        // The media-store path is the one below API 34; the runtime stays SDK 35, as on every machine here.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 33)
        // finally puts SDK_INT back to 35 even when an assertion fails, so later tests see the
        // runtime's level.
        try { mediaStorePath() } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    private fun mediaStorePath() {
        // "media" is the media store's authority, so resolver calls on Media.EXTERNAL_CONTENT_URI
        // reach FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val messenger = start()
        assertEquals(true, Dart(messenger).call("fplugin.base/channel", "agreePrivacy"))
        messenger.listen(EVENTS, null)
        idle(1000)

        // Without READ_MEDIA_IMAGES, a screenshot only yields a permission-required event carrying
        // its uri.
        val first = FakeMediaStore.insert("Screenshot_1.png", byteArrayOf(1))
        // The observer's work runs off the main thread, hence the real-time wait after the clock
        // moves.
        idle(600, 2000) { events.size == 1 }
        assertEquals(mapOf("source" to "media_store_permission_required", "uri" to first.toString()), events[0].filterKeys { it == "source" || it == "uri" })

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        idle(1000)
        // With the permission granted, the event carries the uri, the display name and the bytes
        // read back through openFile.
        val second = FakeMediaStore.insert("Screenshot_2.png", byteArrayOf(2, 2))
        idle(600, 3000) { events.size == 2 }
        assertEquals("media_store_observer", events[1]["source"])
        assertEquals(second.toString(), events[1]["uri"])
        assertEquals("Screenshot_2.png", events[1]["displayName"])
        assertArrayEquals(byteArrayOf(2, 2), events[1]["image"] as ByteArray)

        // The newest image is no screenshot: no event, and without a uri nothing is read.
        idle(1000)
        FakeMediaStore.insert("IMG_3.jpg", byteArrayOf(3))
        idle(600, 2500)
        assertEquals(2, events.size)
        assertNull(read(messenger, emptyMap<String, Any>()))
        assertArrayEquals(byteArrayOf(2, 2), read(messenger, mapOf("uri" to second.toString())) as ByteArray)
    }

    private fun read(messenger: DartMessenger, args: Map<String, Any>): Any? {
        // "no reply" means no answer yet, so a null success can be told apart from it. error and
        // notImplemented become strings that fail the assertions visibly.
        var reply: Any? = "no reply"
        messenger.callMethod("app.pata/screenshot", MethodCall("readLatestScreenshotBytes", args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        idle(0, 3000) { reply != "no reply" }
        return reply
    }
}

/** The system's media store (images only), as far as the screenshot reader uses it. */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // openFile reads the bytes from the file column, which holds the real cache path; _data is
        // not read here.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, datetaken INTEGER, date_added INTEGER, _data TEXT, relative_path TEXT, file TEXT, is_pending INTEGER, owner_package_name TEXT, is_trashed INTEGER)")
        return true
    }

    /**
     * Only an id at the end of the uri filters rows; any selection in args is ignored. Each sort
     * column is sorted descending with _id DESC after it, and a limit applies only when above
     * zero. For example, sort columns [date_added] with limit 1 give "date_added DESC, _id DESC"
     * and limit "1".
     */
    override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val order = args?.getStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS)?.joinToString { "$it DESC" }
        return db.query("images", projection, id?.let { "_id = ?" }, id?.let { arrayOf(it.toString()) }, null, null,
            order?.let { "$it, _id DESC" }, args?.getInt(android.content.ContentResolver.QUERY_ARG_LIMIT)?.takeIf { it > 0 }?.toString())
    }

    /**
     * The older overload drops the selection and sort order and goes through the Bundle form.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = query(uri, p, null, null)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values))
        // This change notification on the new row's uri is what reaches the app's media-store
        // observer.
        context!!.contentResolver.notifyChange(item, null)
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("file"), null, null).use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "image/png"
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /** Another app (the system screenshot tool) saves an image now. */
        fun insert(name: String, bytes: ByteArray): Uri {
            val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }
            val now = System.currentTimeMillis()
            // datetaken is in milliseconds and date_added in seconds, as the media store defines
            // them, and owner_package_name names the system UI as the saving app.
            return RuntimeEnvironment.getApplication().contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_display_name", name); put("datetaken", now); put("date_added", now / 1000); put("_data", "/storage/emulated/0/Pictures/$name"); put("file", file.path)
                put("relative_path", "Pictures/"); put("owner_package_name", "com.android.systemui")
            })!!
        }
    }
}
