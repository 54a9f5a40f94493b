package com.elsatra.pata

import app.screenshot.ScreenshotEventHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

/** The launcher activity: hosts the Flutter engine and joins every plug-in and engine-level handler to it. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        ScreenshotEventHandler.attachToEngine(this, flutterEngine)
        v6.CacheChannelHandler.registerChannel(applicationContext, flutterEngine)
        app.widget.PataWidgetBridge.register(this, flutterEngine)
    }

    override fun onStart() {
        super.onStart()
        ScreenshotEventHandler.onActivityStart(this)
    }

    override fun onStop() {
        ScreenshotEventHandler.onActivityStop(this)
        super.onStop()
    }
}
