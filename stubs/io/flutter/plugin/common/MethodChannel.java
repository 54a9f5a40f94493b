// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartMessenger;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler for calls from the Dart side; null clears it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        DartMessenger.of(messenger).setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Sends a call to the Dart side; the answer (if any) comes back through callback. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        DartMessenger.of(messenger).invokeMethod(name, method, arguments, callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
