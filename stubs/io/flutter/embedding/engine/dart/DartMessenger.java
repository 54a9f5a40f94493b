// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One engine's messenger. It keeps the native handlers by channel name and passes values as they are
 * (no byte codec). Native code registers through MethodChannel/EventChannel; the Dart side (tests, the
 * console) uses {@link #callMethod}, {@link #listen}, {@link #cancel} and {@link #setDartListener}.
 */
public class DartMessenger implements BinaryMessenger {

    /** The Dart side: receives native invokeMethod calls and EventSink events. */
    public interface DartListener {
        /** A native MethodChannel.invokeMethod; reply through result (a no-op when native passed none). */
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result result);

        /** kind is "success" (value = the event), "error" (value = Map code/message/details) or "endOfStream" (value = null). */
        void onEvent(String channel, String kind, Object value);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, Sink> activeSinks = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    /** The implementation behind a BinaryMessenger; every messenger in this stand-in is a DartMessenger. */
    public static DartMessenger of(BinaryMessenger messenger) {
        if (messenger instanceof DartMessenger) {
            return (DartMessenger) messenger;
        }
        throw new IllegalArgumentException("not a stand-in engine messenger: " + messenger);
    }

    // ---- native side (used by MethodChannel / EventChannel) ----

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
            Sink old = activeSinks.remove(channel);
            if (old != null) {
                old.closed.set(true);
            }
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Native to Dart. Without a Dart listener a given result answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        DartListener listener = dartListener;
        if (listener == null) {
            if (result != null) {
                result.notImplemented();
            }
            return;
        }
        listener.onInvoke(channel, method, arguments, result != null ? result : NO_REPLY);
    }

    // ---- Dart side (tests, console) ----

    public void setDartListener(DartListener listener) {
        this.dartListener = listener;
    }

    /** True when a MethodCallHandler or a StreamHandler is registered on the channel. */
    public boolean hasHandler(String channel) {
        return methodHandlers.containsKey(channel) || streamHandlers.containsKey(channel);
    }

    /**
     * Calls the channel's handler. No handler: result.notImplemented(). A RuntimeException from the
     * handler before it replied becomes result.error("error", message, stack trace). A second reply throws
     * IllegalStateException.
     */
    public void callMethod(String channel, MethodCall call, MethodChannel.Result result) {
        OnceResult reply = new OnceResult(result != null ? result : NO_REPLY);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            if (reply.replied.get()) {
                throw e;
            }
            reply.error("error", e.getMessage(), stackTrace(e));
        }
    }

    /**
     * Starts listening on an EventChannel: calls StreamHandler.onListen with a sink whose events reach the
     * Dart listener's onEvent. An earlier active listen on the channel is cancelled first.
     * Returns null on success, else a Map code/message/details ("MissingPluginException" when no handler,
     * "error" when onListen threw).
     */
    public Object listen(String channel, Object args) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return errorMap("MissingPluginException", "No StreamHandler on channel " + channel, null);
        }
        Sink old = activeSinks.remove(channel);
        if (old != null) {
            old.closed.set(true);
            try {
                handler.onCancel(null);
            } catch (RuntimeException ignored) {
                // the new listen goes on, as in a real engine
            }
        }
        Sink sink = new Sink(channel);
        activeSinks.put(channel, sink);
        try {
            handler.onListen(args, sink);
            return null;
        } catch (RuntimeException e) {
            activeSinks.remove(channel, sink);
            sink.closed.set(true);
            return errorMap("error", e.getMessage(), stackTrace(e));
        }
    }

    /** Stops listening; later events from the old sink are dropped. Returns null on success, else an error Map. */
    public Object cancel(String channel, Object args) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        Sink sink = activeSinks.remove(channel);
        if (handler == null || sink == null) {
            return errorMap("error", "No active stream to cancel on channel " + channel, null);
        }
        sink.closed.set(true);
        try {
            handler.onCancel(args);
            return null;
        } catch (RuntimeException e) {
            return errorMap("error", e.getMessage(), stackTrace(e));
        }
    }

    // ---- helpers ----

    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override public void success(Object result) { }
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) { }
        @Override public void notImplemented() { }
    };

    private static Map<String, Object> errorMap(String code, String message, Object details) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("details", details);
        return map;
    }

    private static String stackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private static final class OnceResult implements MethodChannel.Result {
        final AtomicBoolean replied = new AtomicBoolean();
        private final MethodChannel.Result target;

        OnceResult(MethodChannel.Result target) {
            this.target = target;
        }

        private void claim() {
            if (!replied.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override public void success(Object result) { claim(); target.success(result); }
        @Override public void error(String code, String message, Object details) { claim(); target.error(code, message, details); }
        @Override public void notImplemented() { claim(); target.notImplemented(); }
    }

    private final class Sink implements EventChannel.EventSink {
        final AtomicBoolean closed = new AtomicBoolean();
        private final String channel;

        Sink(String channel) {
            this.channel = channel;
        }

        private void emit(String kind, Object value) {
            DartListener listener = dartListener;
            if (listener != null) {
                listener.onEvent(channel, kind, value);
            }
        }

        @Override public void success(Object event) {
            if (!closed.get()) emit("success", event);
        }

        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!closed.get()) emit("error", errorMap(errorCode, errorMessage, errorDetails));
        }

        @Override public void endOfStream() {
            if (closed.compareAndSet(false, true)) {
                activeSinks.remove(channel, this);
                emit("endOfStream", null);
            }
        }
    }
}
