package com.brimetor.cf_background_service

import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers plugins on the headless engine and keeps cf_background_service
 * itself out of the headless plugin registry.
 */
internal object PluginAttacher {
    private val registrationTracker = PluginRegistrationTracker()

    /**
     * Registers plugins that logic-side code depends on before executing entrypoint.
     */
    fun attach(engine: FlutterEngine) {
        try {
            // The removal runs in finally even if registration throws. That exception still
            // propagates to start(), which then stops the runtime.
            registrationTracker.attach(engine, engine.plugins)
        } finally {
            // Remove this plugin from the headless engine if it was registered there.
            if (engine.plugins.has(CfBackgroundServicePlugin::class.java)) {
                engine.plugins.remove(CfBackgroundServicePlugin::class.java)
            }
        }
    }
}
