// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * One engine: its own DartMessenger, DartExecutor and plug-in registry. Several may live at once.
 * Plug-ins are never registered automatically; the app adds them (GeneratedPluginRegistrant, PluginAttacher).
 */
public class FlutterEngine {
    private final DartMessenger messenger = new DartMessenger();
    private final DartExecutor dartExecutor = new DartExecutor(messenger);
    private final FlutterEngineConnectionRegistry plugins;
    private boolean destroyed;

    /** Stand-in hook: the Dart side (tests, console) hears of every engine made, e.g. a service's headless one. */
    public static volatile java.util.function.Consumer<FlutterEngine> onCreated;

    public FlutterEngine(Context context) {
        this(context, null, true);
    }

    public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        plugins = new FlutterEngineConnectionRegistry(new FlutterPlugin.FlutterPluginBinding(appContext, this, messenger));
        java.util.function.Consumer<FlutterEngine> listener = onCreated;
        if (listener != null) {
            listener.accept(this);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches the plug-ins from the activity (if any), then calls onDetachedFromEngine on each; later calls do nothing. */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        plugins.destroy();
    }
}
