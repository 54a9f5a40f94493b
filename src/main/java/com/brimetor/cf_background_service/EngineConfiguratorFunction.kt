package com.brimetor.cf_background_service

import io.flutter.embedding.engine.FlutterEngine

/**
 * Wraps EngineConfigurator as a FlutterEngine function and passes the engine on unchanged.
 */
internal class EngineConfiguratorFunction(
  private val receiver: EngineConfigurator
) : (FlutterEngine) -> Unit {

    override fun invoke(p1: FlutterEngine) {

        receiver.configure(flutterEngine = p1)
    }
}
