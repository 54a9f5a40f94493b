// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.embedding.engine.plugins;

/** The plug-ins of one engine (implemented by FlutterEngineConnectionRegistry). */
public interface PluginRegistry {
    /** Attaches the plug-in to the engine (and to the activity, if one is attached); a second plug-in of the same class is ignored. */
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    void remove(Class<? extends FlutterPlugin> pluginClass);

    void removeAll();
}
