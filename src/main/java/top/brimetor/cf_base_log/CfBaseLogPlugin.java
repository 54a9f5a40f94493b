/*
 * Bridges Flutter method calls to the shared CfBaseLogger singleton and streams upload progress
 * back over an event channel. onAttachedToEngine registers this class as the method-call handler
 * and an UploadStateHandler for the state stream. onMethodCall dispatches by method name: it
 * replies at once for logging and setup, returns a generated id for uploads, and replies from a
 * callback for mail. Upload status updates are built into maps and posted to the main thread,
 * where lastState keeps the latest one and eventSink, while a listener exists, receives it.
 */
package top.brimetor.cf_base_log;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CfBaseLogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel methodChannel;
    public EventChannel stateChannel;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public EventChannel.EventSink eventSink;
    /**
     * Latest upload state map, read and written only inside main-thread posts here and in
     * UploadStateHandler, so a listener that subscribes late can replay it.
     */
    public Map lastState;

    /**
     * These static accessors let UploadStateHandler reach the plugin's cached state, handler and
     * sink.
     */
    public static Map getLastState(CfBaseLogPlugin plugin) {
        return plugin.lastState;
    }

    public static Handler getMainHandler(CfBaseLogPlugin plugin) {
        return plugin.mainHandler;
    }

    public static void setEventSink(CfBaseLogPlugin plugin, EventChannel.EventSink sink) {
        plugin.eventSink = sink;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "cf_base_log");
        methodChannel.setMethodCallHandler(this);

        stateChannel = new EventChannel(binding.getBinaryMessenger(), "cf_base_log/upload_state");
        stateChannel.setStreamHandler(new UploadStateHandler(this));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        if (stateChannel != null) {
            stateChannel.setStreamHandler(null);
        }
        // Posted rather than run inline, so the reset goes through the main-thread queue after any
        // state updates already queued there.
        mainHandler.post(() -> {
            this.eventSink = null;
            this.lastState = null;
        });
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "cflog":
                LogBridge.logObject(call.arguments());
                result.success(null);
                break;
            case "setup_cflog":
                // Device info is set only when the arguments arrive as a HashMap; otherwise the
                // call still succeeds and nothing changes.
                if (call.arguments instanceof HashMap) {
                    HashMap<String, Object> args = (HashMap<String, Object>) call.arguments;
                    // 获取deviceId
                    String deviceId = (String) args.get("deviceID");
                    String biz = (String) args.get("biz");
                    CfBaseLogger.getInstance().setDeviceInfo(deviceId,biz);
                }
                result.success(null);
                break;
            case "uploadLog":
                // Non-map arguments leave this empty map in place, so both flags below default to
                // false.
                HashMap<String, Object> options = new HashMap<>();
                if(call.arguments instanceof HashMap){
                    options = (HashMap<String, Object>) call.arguments;
                }
                // A random UUID with its four dashes removed leaves 32 hex characters; it is
                // returned to Dart at once and tagged on every state event and on the final
                // result, so callers can match them.
                final String uploadId = UUID.randomUUID().toString().replace("-", "");
                // 获取是否需要异步回调结果
                final boolean needAsyncResult = options.get("needAsyncResult") instanceof Boolean
                        ? (boolean)options.get("needAsyncResult") : false;
                // 获取是否由MQ触发
                final boolean fromMQ = options.get("fromMQ") instanceof Boolean
                        ? (boolean)options.get("fromMQ") : false;

                // 启动上传流程
                CfBaseLogger.getInstance().uploadLog(options, (status) -> {
                    // Each progress message from the upload becomes a state event that carries
                    // this upload's id.
                    sendUploadState(uploadId, status,fromMQ);
                }, new Function1<Boolean,Void>() {
                    @Override
                    public Void invoke(@NonNull Boolean success) {
                        // 异步返回最终结果
                        if (needAsyncResult) {
                            // The final outcome goes to Dart as a separate uploadLogResult call,
                            // and only when requested, because result.success is already used for
                            // the id.
                            HashMap<String, Object> resultMap = new HashMap<>();
                            resultMap.put("uploadId", uploadId);
                            resultMap.put("success", success);
                            methodChannel.invokeMethod("uploadLogResult", resultMap);
                        }
                        return null;
                    }
                });

                // 立即返回uploadId
                result.success(uploadId);
                break;
            // The arguments pass unchanged to LogBridge.logObject, exactly as for cflog.
            case "cflogWithLevel":
                LogBridge.logObject(call.arguments());
                result.success(null);
                break;
            case "sendWithMail":
                // The Dart call stays pending until sendEmail invokes this callback with the
                // outcome.
                CfBaseLogger.getInstance().sendEmail((HashMap<String, Object>) call.arguments, new Function1<Boolean,Void>() {
                    @Override
                    public Void invoke(@NonNull Boolean success) {
                        result.success(success);
                        return null;
                    }
                });
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Adds the current time in milliseconds to the map, then posts the cache update and the
     * emission to the main thread, where Flutter channel messages must be sent.
     */
    public final void sendUploadState(String id, String status, boolean fromMQ) {
        HashMap<String, Object> state = new HashMap<>();

        state.put("uploadId", id);
        state.put("status", status);
        state.put("fromMQ", fromMQ);
        state.put("timestamp", System.currentTimeMillis()); // 添加时间戳

        mainHandler.post(() -> {
            lastState = state;
            if (eventSink != null) {
                eventSink.success(state);
            }
        });
    }
}
