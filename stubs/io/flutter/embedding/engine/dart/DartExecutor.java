// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs no Dart: it records the entry point and arguments so the Dart side (tests, console) can act on them. */
public class DartExecutor {
    private final DartMessenger messenger;
    private volatile DartEntrypoint lastEntrypoint;
    private volatile List<String> lastEntrypointArgs;

    public DartExecutor(DartMessenger messenger) {
        this.messenger = messenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executeDartEntrypoint(entrypoint, null);
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint, List<String> args) {
        lastEntrypointArgs = args == null ? null : Collections.unmodifiableList(new ArrayList<>(args));
        lastEntrypoint = entrypoint;
    }

    /** The entry point last passed to executeDartEntrypoint, or null. */
    public DartEntrypoint getLastEntrypoint() {
        return lastEntrypoint;
    }

    /** The arguments last passed to executeDartEntrypoint, or null. */
    public List<String> getLastEntrypointArgs() {
        return lastEntrypointArgs;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this(pathToBundle, null, dartEntrypointFunctionName);
        }

        @Override
        public String toString() {
            return "DartEntrypoint(" + pathToBundle + ", " + dartEntrypointLibrary + ", " + dartEntrypointFunctionName + ")";
        }
    }
}
