/*
 * Wraps an EngineConfigurator as a plain function of FlutterEngine that calls its configure
 * method.
 */
package com.brimetor.cf_background_service

import io.flutter.embedding.engine.FlutterEngine

internal class EngineConfiguratorFunction(
  private val configurator: EngineConfigurator
) : (FlutterEngine) -> Unit {

    override fun invoke(engine: FlutterEngine) {

        configurator.configure(flutterEngine = engine)
    }
}
