/*
 * Connects the Flutter UI to a background logic runtime. It exposes a method channel (configure,
 * start, stop, sendData, isServiceRunning) and an event channel whose listeners receive payloads
 * passed to forwardPayload. On engine attach it registers one endpoint under a random per-instance
 * session id, with forwardPayload for inbound payloads and LogicRuntime.send for outbound ones,
 * and it unregisters that endpoint on detach. Activity attach and detach callbacks and a lifecycle
 * observer keep the endpoint's channelReady flag and lifecycle state current, and they call
 * flushPending when the UI becomes reachable. onAttachedToEngine must run first because it
 * initializes the lateinit fields, and every access to the shared sink map is synchronized on it.
 */
package com.brimetor.cf_background_service

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class CfBackgroundServicePlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware {
    private lateinit var appContext: Context
    private lateinit var mainMethodChannel: MethodChannel
    private lateinit var mainEventChannel: EventChannel
    private var lifecycle: Lifecycle? = null
    /**
     * A new id per plugin instance, so each engine attachment gets its own endpoint in the
     * registry.
     */
    private val sessionId = UUID.randomUUID().toString()
    /**
     * EventSink calls must happen on the platform main thread, so forwardPayload posts each
     * delivery through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the onListen arguments, which may be null; a second listen with equal arguments
     * replaces the earlier sink.
     */
    private val eventSinks = mutableMapOf<Any?, EventChannel.EventSink>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext

        mainMethodChannel = MethodChannel(binding.binaryMessenger, "cf_background_service/main/method")
        mainMethodChannel.setMethodCallHandler(this)

        mainEventChannel = EventChannel(binding.binaryMessenger, "cf_background_service/main/event")
        mainEventChannel.setStreamHandler(this)
        UiEndpointRegistry.registerEndpoint(
            sessionId,
            ::forwardPayload,
            { payload -> LogicRuntime.send(payload) }
        )
        // The endpoint starts as not ready and INITIALIZED until an activity attaches.
        UiEndpointRegistry.updateEndpointState(
            sessionId = sessionId,
            channelReady = false,
            lifecycleState = Lifecycle.State.INITIALIZED
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        mainMethodChannel.setMethodCallHandler(null)
        mainEventChannel.setStreamHandler(null)
        // Once cleared, forwardPayload has no sinks and posts nothing.
        synchronized(eventSinks) {
            eventSinks.clear()
        }
        // The state is marked DESTROYED before the endpoint is removed from the registry.
        UiEndpointRegistry.updateEndpointState(
            sessionId = sessionId,
            channelReady = false,
            lifecycleState = Lifecycle.State.DESTROYED
        )
        UiEndpointRegistry.unregisterEndpoint(sessionId)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Reports CREATED first; attachLifecycle then overwrites it with the activity's real state
        // if it finds a lifecycle.
        UiEndpointRegistry.updateEndpointState(
            sessionId = sessionId,
            channelReady = true,
            lifecycleState = Lifecycle.State.CREATED
        )
        attachLifecycle(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The observer is removed first, so callbacks from the old activity stop changing the
        // state; channelReady stays false until reattach.
        detachLifecycle()
        UiEndpointRegistry.updateEndpointState(
            sessionId = sessionId,
            channelReady = false,
            lifecycleState = Lifecycle.State.CREATED
        )
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        UiEndpointRegistry.updateEndpointState(
            sessionId = sessionId,
            channelReady = true,
            lifecycleState = Lifecycle.State.CREATED
        )
        attachLifecycle(binding)
    }

    override fun onDetachedFromActivity() {
        detachLifecycle()
        UiEndpointRegistry.updateEndpointState(
            sessionId = sessionId,
            channelReady = false,
            lifecycleState = Lifecycle.State.CREATED
        )
    }

    /**
     * Every branch answers result exactly once and then returns.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "configure" -> {
                // Arguments that are not a map are treated as empty, so configure then answers
                // false for the missing handle.
                val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                // Any Number is accepted, because the Dart side may deliver an Integer or a Long.
                val handle = (args["callbackHandle"] as? Number)?.toLong()
                // autoStart defaults to true when it is absent or not a Boolean.
                val autoStart = (args["autoStart"] as? Boolean) ?: true
                if (handle == null) {
                    result.success(false)
                    return
                }

                // While the engine runs the stored callback is kept; only report whether it matches.
                if (LogicRuntime.isRunning()) {
                    // For example, with stored handle 42 a request for 42 answers true and one for
                    // 43 answers false; in both cases nothing is saved.
                    result.success(CallbackHandleStore.getCallbackHandle(appContext) == handle)
                    return
                }

                // onFailure is inline, so this return leaves onMethodCall after answering false.
                runCatching {
                    CallbackHandleStore.saveCallbackHandle(appContext, handle)
                }.onFailure {
                    result.success(false)
                    return
                }

                // With autoStart false, the call answers true after saving without starting the
                // service.
                if (autoStart && !startService()) {
                    result.success(false)
                    return
                }

                result.success(true)
            }

            "start" -> {
                result.success(startService())
            }

            "stop" -> {
                result.success(stopService())
            }

            "sendData" -> {
                val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                val method = args["method"] as? String
                // If args is not a map, payload stays null and is sent as null.
                val payloadMap = args["args"] as? Map<*, *>
                // Keys are passed on as strings.
                val payload = payloadMap?.toMap()?.mapKeys { it.key.toString() }
                // A missing or blank method is rejected before anything is sent.
                if (method.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                // The envelope targets the logic side with a ttlMs of 30 000 ms (30 s) next to a
                // wall-clock createdAtMs.
                val sendResult = UiEndpointRegistry.sendToLogic(
                    endpointId = sessionId,
                    envelope = mapOf(
                        "target" to "logic",
                        "method" to method,
                        "requireUiReady" to false,
                        "ttlMs" to 30_000,
                        "payload" to payload,
                        "createdAtMs" to System.currentTimeMillis()
                    )
                )
                // Replies with the string form of the outcome, e.g. QUEUED becomes "queued".
                result.success(sendResult.channelValue)
            }

            "isServiceRunning" -> {
                // Reports LogicRuntime.isReady, whereas configure checks isRunning.
                result.success(LogicRuntime.isReady())
            }

            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // A null sink is ignored. After storing a new sink, flushPending is called so the new
        // listener can receive anything held back.
        if (events == null) {
            return
        }
        synchronized(eventSinks) {
            eventSinks[arguments] = events
        }
        UiEndpointRegistry.flushPending()
    }

    override fun onCancel(arguments: Any?) {
        synchronized(eventSinks) {
            eventSinks.remove(arguments)
        }
    }

    /**
     * The lock is held only while posting, not during delivery. Each sink gets its own task, and
     * runCatching keeps one failing sink from throwing on the main looper.
     */
    private fun forwardPayload(payload: Map<String, Any?>) {
        synchronized(eventSinks) {
            eventSinks.values.forEach { sink ->
                mainHandler.post {
                    runCatching { sink.success(payload) }
                }
            }
        }
    }

    /**
     * Returns true once startService returns without throwing, even though its returned
     * ComponentName is not checked. Any exception, such as a disallowed background start, gives
     * false.
     */
    private fun startService(): Boolean {
        val intent = Intent(appContext, LogicEngineService::class.java)
        return runCatching {
            appContext.startService(intent)
            true
        }.getOrElse { false }
    }

    /**
     * The runtime is stopped before the service. The result is stopService's Boolean, or false if
     * either call throws.
     */
    private fun stopService(): Boolean {
        val intent = Intent(appContext, LogicEngineService::class.java)
        return runCatching {
            LogicRuntime.stop()
            appContext.stopService(intent)
        }.getOrElse { false }
    }

    private fun attachLifecycle(binding: ActivityPluginBinding) {
        // Without a lifecycle the method returns early, so the state the caller set remains and no
        // flush happens.
        val lifecycle = ActivityLifecycleFinder.findLifecycle(binding) ?: return
        this.lifecycle = lifecycle
        // An androidx observer added to a lifecycle that is already started is brought up to its
        // current state, so onStart and onResume may fire right away.
        lifecycle.addObserver(lifecycleObserver)
        UiEndpointRegistry.updateEndpointState(
            sessionId = sessionId,
            channelReady = true,
            lifecycleState = lifecycle.currentState
        )
        UiEndpointRegistry.flushPending()
    }

    private fun detachLifecycle() {
        lifecycle?.removeObserver(lifecycleObserver)
        lifecycle = null
    }

    /**
     * onPause reports STARTED and onStop reports CREATED, matching the androidx states after those
     * events. channelReady stays true while attached, and only onStart and onResume flush.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            UiEndpointRegistry.updateEndpointState(
                sessionId = sessionId,
                channelReady = true,
                lifecycleState = Lifecycle.State.STARTED
            )
            UiEndpointRegistry.flushPending()
        }

        override fun onResume(owner: LifecycleOwner) {
            UiEndpointRegistry.updateEndpointState(
                sessionId = sessionId,
                channelReady = true,
                lifecycleState = Lifecycle.State.RESUMED
            )
            UiEndpointRegistry.flushPending()
        }

        override fun onPause(owner: LifecycleOwner) {
            UiEndpointRegistry.updateEndpointState(
                sessionId = sessionId,
                channelReady = true,
                lifecycleState = Lifecycle.State.STARTED
            )
        }

        override fun onStop(owner: LifecycleOwner) {
            UiEndpointRegistry.updateEndpointState(
                sessionId = sessionId,
                channelReady = true,
                lifecycleState = Lifecycle.State.CREATED
            )
        }
    }
}
