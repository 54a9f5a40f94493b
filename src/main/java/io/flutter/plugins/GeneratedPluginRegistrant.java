package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers every plug-in of the app with an engine, as Flutter's tooling writes it. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new app.basePlugin.BasePlugin());
    flutterEngine.getPlugins().add(new app.network.CfNetPlugin());
    flutterEngine.getPlugins().add(new app.auth.AppleLoginPlugin());
    flutterEngine.getPlugins().add(new top.brimetor.cf_base_log.CfBaseLogPlugin());
  }
}
