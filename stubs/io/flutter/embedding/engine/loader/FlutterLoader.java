// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Loads nothing; it keeps the started/initialized state the callers check. */
public class FlutterLoader {
    private volatile boolean started;
    private volatile boolean initialized;

    public boolean initialized() {
        return initialized;
    }

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
