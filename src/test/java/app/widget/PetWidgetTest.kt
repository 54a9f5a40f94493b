/*
 * Tests the pet home-screen widget: its channel methods, the views and alarms kept by
 * AppWidgetManager, and the frame cache cut from a sprite sheet. A MockWebServer serves the widget
 * detail JSON, a 16×16 sheet and an avatar, and serve points the manifest's api url at it.
 * freshStores makes the widget objects use the single MMKV store held here, so the test reads what
 * they write. The tests follow a pinned widget from creation to removal, the refresh schedule and
 * lifecycle broadcasts, and the frame cutting and cache keys.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.ImageView
import android.widget.ViewFlipper
import app.config.ManifestConfig
import app.widget.pet.PetWidgetUpdater
import com.elsatra.pata.Dart
import com.elsatra.pata.MainActivity
import com.elsatra.pata.R
import com.elsatra.pata.appwidget.pet.small.PataPetSmallWidgetProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pet.widget.data.PetWidgetData
import storage.CfBaseMmkvPlugin
import widget.cache.WidgetFrameCache

@RunWith(com.elsatra.pata.AppTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class PetWidgetTest {
    private val server = MockWebServer()
    private val manifest = ManifestConfig.sharedInstance.getManifestJson()!!
    private val savedApi = manifest.getJSONObject("api").getString("url")
    private val app = RuntimeEnvironment.getApplication()
    private val store = CfBaseMmkvPlugin.getMmkv("pata.widget.store")
    private val provider = ComponentName(app, PataPetSmallWidgetProvider::class.java)
    /**
     * The shadow provides pin support and placed widgets, and returns the views last set for each
     * id.
     */
    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Builds an opaque PNG whose pixel at (x, y) has red x*16 and blue y*16, so pixel (8, 8) of a
     * 16×16 sheet is rgb(128, 0, 128).
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply {
            for (x in 0 until w) for (y in 0 until h) setRGB(x, y, 0xFF000000.toInt() or (x * 16 shl 16) or (y * 16))
        }, "png", it)
    }.toByteArray()

    /**
     * The sprite has 4 frames in 2 columns of 8×8 tiles over the 16×16 sheet. subject_id contains
     * a space, which comes back as %20 in the tap deep link.
     */
    private fun detail(id: Int) = JSONObject("""{"id":$id,"type":"personal_status","subject_id":"s 1","name":"Mochi",
        "avatar":"${server.url("/avatar.png")}","sprite":{"image":"${server.url("/sheet.png")}","version":2,
        "extra":{"columns":2,"fps":4,"frame_count":4,"sprite_width":16,"sprite_height":16,"tile_width":8,"tile_height":8}},
        "current_status":{"id":3,"gradient_background":["#FF8800","#FFFFFF"],"text":"Happy","text_color":"#333333","status_desc":"napping"}}""")

    private fun serve() {
        server.dispatcher = object : Dispatcher() {
            // Routes by path: the detail path answers an envelope holding detail() for the
            // requested widget_id, the two images come back as PNG, and any other path gets 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/api/user/widgets/detail" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                    JSONObject().put("code", 200).put("msg", "ok").put("data", detail(request.requestUrl!!.queryParameter("widget_id")!!.toInt())).toString())
                "/sheet.png" -> MockResponse().setBody(Buffer().write(png(16, 16)))
                "/avatar.png" -> MockResponse().setBody(Buffer().write(png(10, 10)))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The api url becomes the server root, so the detail call arrives as
        // "/api/user/widgets/detail".
        manifest.getJSONObject("api").put("url", server.url("/").toString())
    }

    private fun idleUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Polls for up to ten real seconds, running main-looper tasks between sleeps; the final
        // assert fails the test when the condition never held.
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(what())
    }

    /** The widget objects keep their MMKV store for the process's life; each test's App is a new process. */
    @org.junit.Before
    fun freshStores() {
        for (owner in listOf(PataWidgetBridge::class.java, PetWidgetUpdater::class.java)) {
            // store$delegate is the field behind a by-lazy property. When it is the synchronized
            // lazy, writing its _value makes the property return the test's store.
            val lazy = owner.getDeclaredField("store\$delegate").apply { isAccessible = true }.get(null)
            if (lazy.javaClass.name.contains("SynchronizedLazy")) lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, store)
        }
        // Cleared so that the fetcher does not keep a store from an earlier test.
        com.elsatra.pata.appwidget.network.PataWidgetDetailFetcher::class.java.getDeclaredField("mmkv").apply { isAccessible = true }
            .set(com.elsatra.pata.appwidget.network.PataWidgetDetailFetcher, null)
    }

    @After
    fun tearDown() {
        manifest.getJSONObject("api").put("url", savedApi)
        server.shutdown()
    }

    @Test
    fun createPinUpdateServeFramesAndRemove() {
        serve()
        val (_, dart) = Dart.start()
        val statuses = mutableListOf<Any?>()
        dart.messenger.setDartListener(object : io.flutter.embedding.engine.dart.DartMessenger.DartListener {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: io.flutter.plugin.common.MethodChannel.Result) {
                // Only createWidgetStatus calls are kept, and the pin flow reports "success"
                // through them.
                if (method == "createWidgetStatus") statuses += arguments
            }
            override fun onEvent(channel: String, kind: String, value: Any?) {}
        })
        manager.setRequestPinAppWidgetSupported(true)
        val args = """{"widget_id":7,"type":"personal_status"}"""
        assertEquals(true, dart.call("app.pata/widget", "createWidget", args))
        idleUntil { statuses == listOf("success") }
        // single() also checks that the pin placed exactly one widget, which is bound to server
        // widget 7.
        val appWidgetId = AppWidgetManager.getInstance(app).getAppWidgetIds(provider).single()
        assertEquals(7, PetWidgetUpdater.getBinding(appWidgetId))
        // The pin callback refreshes widget 7: detail cached, frames cut, views rendered.
        idleUntil { (manager.getViewFor(appWidgetId)?.findViewById<ViewFlipper>(R.id.pata_pet_frame_flipper)?.childCount ?: 0) == 4 }
        server.takeRequest().requestUrl!!.let { assertEquals("/api/user/widgets/detail" to "7", it.encodedPath to it.queryParameter("widget_id")) }
        // The detail is cached under detailKey(7) as the JSON received.
        assertEquals("Mochi", JSONObject(store.decodeString(WidgetCacheKeys.detailKey(7), "")!!).getString("name"))
        val data = PetWidgetData.parse(detail(7))!!
        // Frames are stored per sprite key and frame width, here 8, one file per frame numbered
        // with three digits.
        val frameDir = WidgetFrameCache.getFrameDir(app, data.spriteKey, 8)
        assertEquals(listOf("000.png", "001.png", "002.png", "003.png"), frameDir.list()!!.sorted())
        // Each frame is one tile wide, 8 pixels, not the whole 16-pixel sheet.
        assertEquals(8, android.graphics.BitmapFactory.decodeFile(File(frameDir, "003.png").path).width)
        val uri = PetWidgetUpdater.buildFrameUri(app, data, 3, 8)
        // The frame uri resolves through the app's content provider to the same bytes as the file,
        // and its query reports the file name as DISPLAY_NAME.
        app.contentResolver.openInputStream(uri)!!.use { assertEquals(File(frameDir, "003.png").length(), it.readBytes().size.toLong()) }
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("003.png", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
        }
        // A tap opens MainActivity with the deep link.
        manager.getViewFor(appWidgetId)!!.findViewById<android.view.View>(R.id.pata_pet_widget_root)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), started.component)
        assertEquals(Intent.ACTION_MAIN, started.action)
        // The deep link sits in the url query parameter: "s 1" is encoded as s%201, and the start
        // source is widget.
        assertEquals("/pata_widget/pata_widget_click?subject_id=s%201&pata_start_source=widget", started.data!!.getQueryParameter("url"))

        // widgetkit:update, with the class and without one, fetches widget 7 again.
        for (clz in listOf(PataPetSmallWidgetProvider::class.java.name, null)) {
            assertEquals(true, dart.call("fplugin.base/channel", "widgetkit:update", mapOf("clz" to clz)))
            var fetched = false
            // Each poll drains the recorded requests, waiting 10 ms per take until takeRequest
            // returns null; fetched stays true once a detail request for widget 7 has been seen.
            idleUntil { fetched = fetched || generateSequence { server.takeRequest(10, java.util.concurrent.TimeUnit.MILLISECONDS) }
                .any { it.requestUrl!!.let { url -> url.encodedPath == "/api/user/widgets/detail" && url.queryParameter("widget_id") == "7" } }
                // The refresh thread ends before the widget is removed, so it cannot cache the detail again.
                fetched && Thread.getAllStackTraces().keys.none { it.name == "PataWidgetRefresh" } }
        }

        // Removing the widget clears the cached detail and the binding, and re-renders the view
        // without the frame flipper.
        assertEquals(true, dart.call("app.pata/widget", "removeWidget", args))
        assertNull(store.decodeString(WidgetCacheKeys.detailKey(7), null))
        assertEquals(0, PetWidgetUpdater.getBinding(appWidgetId))
        assertNull(manager.getViewFor(appWidgetId)!!.findViewById<ViewFlipper>(R.id.pata_pet_frame_flipper))
    }

    @Test
    fun refreshScheduleLifecycleWidgetKitAndRules() {
        val (_, dart) = Dart.start()
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        // The interval is stored and a repeating alarm is set: 15 minutes gives 900000 ms.
        assertEquals(true, dart.call("app.pata/widget", "syncWidgetRefreshConfig", """{"interval_minutes":15}"""))
        assertEquals(15, store.decodeInt("pata_widget_refresh_interval_minutes", 0))
        assertEquals(15 * 60_000L, alarms.scheduledAlarms.single().interval)
        // Non-JSON config, an unknown widget type and widget_id 0 are each refused with false.
        assertEquals(false, dart.call("app.pata/widget", "syncWidgetRefreshConfig", "not json"))
        assertEquals(false, dart.call("app.pata/widget", "createWidget", """{"widget_id":7,"type":"other"}"""))
        assertEquals(false, dart.call("app.pata/widget", "updateWidget", """{"widget_id":0,"type":"personal_status"}"""))

        // A placed widget with nothing cached shows the default layout; createWidget then binds it without pinning.
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = this@PetWidgetTest.provider })
        // A placed widget with no cached detail gets the default layout, which has no frame
        // flipper.
        val appWidgetId = manager.createWidget(PataPetSmallWidgetProvider::class.java, R.layout.pata_pet_small_widget_default)
        assertNull(manager.getViewFor(appWidgetId).findViewById<ViewFlipper>(R.id.pata_pet_frame_flipper))
        assertEquals(true, dart.call("app.pata/widget", "createWidget", """{"widget_id":9,"type":"personal_status"}"""))
        assertEquals(9, PetWidgetUpdater.getBinding(appWidgetId))
        // Binding also stores the request's id and type under key(9).
        assertEquals("""{"id":9,"type":"personal_status"}""", store.decodeString(WidgetCacheKeys.key(9), ""))
        // widgetkit:usage lists one entry per provider class, with its placed ids.
        val usage = dart.call("fplugin.base/channel", "widgetkit:usage") as List<*>
        val entry = usage.single() as Map<*, *>
        assertEquals(PataPetSmallWidgetProvider::class.java.name, entry["clz"])
        assertEquals(listOf(appWidgetId), (entry["ids"] as IntArray).toList())
        assertEquals(true, dart.call("fplugin.base/channel", "widgetkit:update", mapOf("clz" to null)))

        // The last widget removed: bindings dropped, alarm cancelled.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        // ACTION_APPWIDGET_DELETED for the id, then DISABLED for the provider, the pair sent when
        // the last widget goes.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, PetWidgetUpdater.getBinding(appWidgetId))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun framesAreCutByTileAndKeyedBySheet() {
        val sheet = File(app.cacheDir, "sheet.png").apply { writeBytes(png(16, 16)) }
        @Suppress("DEPRECATION") val decoder = android.graphics.BitmapRegionDecoder.newInstance(sheet.path, false)!!
        // Only columns, frame count and tile size are given; on the 16×16 sheet, frames 0 to 3
        // fill two rows of two.
        val data = PetWidgetData.parse(JSONObject("""{"id":1,"type":"personal_status","sprite":{"image":"http://x/s.png","version":1,
            "extra":{"columns":2,"frame_count":5,"tile_width":8,"tile_height":8}}}"""))!!
        val out = File(app.cacheDir, "f.png")
        // With two columns, frame 3 is in the second row and the second column, so its tile starts
        // at (8, 8).
        WidgetFrameCache.writeFrame(decoder, data, 3, out)
        val frame = android.graphics.BitmapFactory.decodeFile(out.path)
        assertEquals(8 to 8, frame.width to frame.height)
        // The frame's top-left pixel is sheet pixel (8, 8), red 128 and blue 128; or-ing in full
        // alpha hides any alpha difference.
        assertEquals(android.graphics.Color.rgb(8 * 16, 0, 8 * 16), frame.getPixel(0, 0) or 0xFF000000.toInt())
        // Frame 4 lies below the 2x2 sheet.
        assertTrue(runCatching { WidgetFrameCache.writeFrame(decoder, data, 4, out) }.exceptionOrNull() is java.io.FileNotFoundException)
        // An empty image url yields an empty cache key.
        assertEquals("", WidgetFrameCache.computeSpriteCacheKey("", data.sprite.extra.toJson(), 1))
        // Changing only the sprite version changes spriteKey, so each version gets its own frame
        // directory.
        assertFalse(data.spriteKey == data.copy(sprite = data.sprite.copy(version = 2)).spriteKey)
        // detailKey and key produce the same string for one widget id.
        assertEquals(WidgetCacheKeys.detailKey(5), WidgetCacheKeys.key(5))
    }
}
