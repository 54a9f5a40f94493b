/*
 * Boots MainActivity under Robolectric and checks from the Dart side that the App started Koin
 * with the application as its Context and that three plugin channels answer. Dart.call sends a
 * MethodCall through the engine's DartMessenger and returns what the Result callback has stored by
 * the time callMethod returns.
 */
package com.elsatra.pata

import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import android.content.Context

/** The Dart side's view of an engine: calls a channel and keeps the reply. */
class Dart(val messenger: DartMessenger) {
    fun call(channel: String, method: String, args: Any? = null): Any? {
        // This stays the return value when the handler has not answered before callMethod returns,
        // so a later reply is lost.
        var reply: Any? = "no reply"
        messenger.callMethod(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Errors and notImplemented become strings, so one assertEquals covers every outcome.
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code $message" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    companion object {
        fun start(): Pair<MainActivity, Dart> {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return activity to Dart(activity.flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger)
        }
    }
}

@RunWith(com.elsatra.pata.AppTestRunner::class)
class StartTest {

    @Test
    fun appStartsKoinAndMainActivityRegistersThePlugins() {
        val (_, dart) = Dart.start()
        assertSame(RuntimeEnvironment.getApplication(), GlobalContext.get().get<Context>())
        assertSame(GlobalContext.get(), app.koin2.KoinManager.get())
        // For every channel, getPlatformVersion must return the fixed version text and an unknown
        // method must fall through to notImplemented.
        for (channel in listOf("cf_base_plugin_interface", "cf_net", "cf_login_apple")) {
            assertEquals("Android 15", dart.call(channel, "getPlatformVersion"))
            assertEquals("notImplemented", dart.call(channel, "nosuch"))
        }
    }
}
