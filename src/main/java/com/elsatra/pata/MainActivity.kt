package com.elsatra.pata

import android.content.Intent
import android.os.Bundle
import app.push2.PushPlugin
import app.screenshot.ScreenshotEventHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

/** The launcher activity: hosts the Flutter engine and joins every plug-in and engine-level handler to it. */
class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushPlugin.handleOfflineBundle(intent?.extras)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        PushPlugin.handleOnlineBundle(intent.extras)
    }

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
