/*
 * Checks the report method of CfAsJuliangPlatformPlugin in two setups. With MainActivity attached,
 * BDConvert is initialised with the activity and sends the launch event itself. On a bare engine
 * with no activity, init gets null and the plugin calls sendLaunchEvent. BDConvert.calls records
 * each call and is cleared before each test.
 */
package com.example.cf_as_juliang_platform

import android.os.Looper
import com.bytedance.ads.convert.BDConvert
import com.elsatra.pata.Dart
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(com.elsatra.pata.AppTestRunner::class)
class CfAsJuliangPlatformPluginTest {
    @Before
    fun clear() = BDConvert.calls.clear()

    @Test
    fun reportInitsBDConvertWithTheActivity() {
        val (_, dart) = Dart.start()
        assertEquals("Android 15", dart.call("cf_as_juliang_platform", "getPlatformVersion"))
        assertEquals("", dart.call("cf_as_juliang_platform", "report"))
        // Runs the work posted to the main looper before the recorded calls are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("init enableLog=true enableIPFetch=false autoSendLaunchEvent=true activity=MainActivity"), BDConvert.calls)
    }

    @Test
    fun withoutActivityReportInitsAndSendsTheLaunchEvent() {
        // No activity is attached here, and the plugin is added by hand.
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(CfAsJuliangPlatformPlugin())
        assertEquals("", Dart(engine.dartExecutor.binaryMessenger as DartMessenger).call("cf_as_juliang_platform", "report"))
        assertEquals(listOf("init enableLog=true enableIPFetch=false autoSendLaunchEvent=false activity=null", "sendLaunchEvent"), BDConvert.calls)
    }
}
