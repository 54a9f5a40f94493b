package com.brimetor.cf_background_service

import io.flutter.embedding.engine.FlutterEngine

/** Configures the headless logic engine (adds the plug-ins logic-side Dart needs). */
fun interface EngineConfigurator {
    fun configure(flutterEngine: FlutterEngine)
}
