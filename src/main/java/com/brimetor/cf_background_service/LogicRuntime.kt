package com.brimetor.cf_background_service

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Owns the headless Flutter engine used to host logic isolate code.
 *
 * The runtime keeps a method channel for logic-side RPC APIs such as readiness,
 * shutdown and UI dispatch, and delivers messages to the logic isolate.
 * It also maintains a pending queue for UI->logic calls that arrive before the
 * logic entrypoint has announced readiness.
 */
internal object LogicRuntime : MethodChannel.MethodCallHandler {
    /**
     * The generation tags each queued message, so drainPending drops messages that were queued for
     * an earlier start.
     */
    private data class PendingLogicMessage(
        val generation: Long,
        val payload: Map<String, Any?>,
    )

    /**
     * Moves IDLE -> STARTING -> READY. STOPPING lasts only inside stop(), which always leaves the
     * state at IDLE.
     */
    private enum class RuntimeState {
        IDLE,
        STARTING,
        READY,
        STOPPING,
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var flutterEngine: FlutterEngine? = null
    private var methodChannel: MethodChannel? = null
    private var state: RuntimeState = RuntimeState.IDLE
    private var activeGeneration: Long? = null
    private var generationCounter: Long = 0L
    private val pendingQueue = ArrayDeque<PendingLogicMessage>()
    private const val MAX_QUEUE_SIZE = 200

    @Synchronized
    fun start(context: Context, callbackHandle: Long) {
        // No-op if already running.
        if (state != RuntimeState.IDLE) return
        state = RuntimeState.STARTING
        // The counter grows on every start, so a generation never repeats. It goes to the
        // entrypoint as the second argument, and the isolate must echo it in ready and stopSelf.
        val generation = generationCounter + 1
        generationCounter = generation
        activeGeneration = generation
        // Drops messages left over from the previous run so they reach no new isolate.
        pendingQueue.clear()

        try {
            val loader = FlutterInjector.instance().flutterLoader() // Flutter loader used to resolve app bundle assets for the logic isolate.
            if (!loader.initialized()) {
                loader.startInitialization(context.applicationContext) // Initializes Flutter runtime before creating/running a new headless engine.
            }
            loader.ensureInitializationComplete(context.applicationContext, null) // Waits for loader initialization to finish before engine is created.

            val appContext = context.applicationContext // Application context used to create the headless FlutterEngine.
            val engine = FlutterEngine( // Headless Flutter engine that executes the cf_logic entrypoint in a background isolate.
                appContext,
                null, // No extra Dart VM arguments.
                false, // Plugins are not registered automatically; PluginAttacher handles registration.
            )
            flutterEngine = engine

            PluginAttacher.attach(engine)

            val channel = MethodChannel( // Logic-side method channel used for RPC APIs (ready/stopSelf/sendData).
                engine.dartExecutor.binaryMessenger,
                "cf_background_service/logic/method",
            )
            channel.setMethodCallHandler(this)
            methodChannel = channel

            val executor = engine.dartExecutor // DartExecutor that runs the selected cfLogicEntrypoint in the headless engine.
            val entrypoint = DartExecutor.DartEntrypoint( // Dart entrypoint target used to boot logic isolate from bundled package asset.
                loader.findAppBundlePath(),
                "package:cf_background_service/runtime/cf_logic_entrypoint.dart",
                "cfLogicEntrypoint",
            )
            executor.executeDartEntrypoint(
                entrypoint,
                listOf(callbackHandle.toString(), generation.toString()),
            )
        } catch (t: Throwable) {
            // Any failure in loader setup, engine creation or entrypoint launch tears down partial
            // state back to IDLE. The exception is swallowed, so callers see the failure only
            // through isRunning().
            stop()
        }
    }

    @Synchronized
    fun stop(expectedGeneration: Long? = null): Boolean {
        // A stop for an older generation is ignored and returns false. A null generation stops
        // unconditionally.
        if (expectedGeneration != null && expectedGeneration != activeGeneration) {
            return false
        }
        state = RuntimeState.STOPPING
        activeGeneration = null
        // The handler is detached before destroy, so the dying channel cannot deliver calls to
        // this object.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        // A failing destroy is ignored so the state still resets to IDLE.
        runCatching { flutterEngine?.destroy() }
        flutterEngine = null
        pendingQueue.clear()
        state = RuntimeState.IDLE
        return true
    }

    @Synchronized
    fun isRunning(): Boolean = state != RuntimeState.IDLE

    @Synchronized
    fun isReady(): Boolean = state == RuntimeState.READY

    @Synchronized
    fun isActiveChannel(channel: MethodChannel, generation: Long): Boolean {
        // Posted deliveries re-check this at run time, so anything posted before a stop or restart
        // is dropped.
        return state == RuntimeState.READY && activeGeneration == generation && methodChannel === channel
    }

    fun enqueue(
        generation: Long,
        payload: Map<String, Any?>,
    ): LogicMessageSendResult {
        // Not synchronized itself; callers hold the lock. At 200 items the new message is
        // rejected, unlike the UI queue, which evicts the oldest.
        if (pendingQueue.size >= MAX_QUEUE_SIZE) {
            return LogicMessageSendResult.QUEUE_FULL
        }
        pendingQueue.addLast(PendingLogicMessage(generation, payload))
        return LogicMessageSendResult.QUEUED
    }

    fun drainPending(generation: Long) {
        val channel = methodChannel ?: return
        // Empties the whole queue. Items from another generation or past their TTL are discarded,
        // not kept.
        while (pendingQueue.isNotEmpty()) {
            val item = pendingQueue.removeFirst()
            if (item.generation != generation) continue
            if (isExpired(item.payload)) continue
            postToChannel(channel, generation, item.payload)
        }
    }

    /**
     * A message without createdAtMs never expires; ttlMs defaults to 30 seconds.
     */
    private fun isExpired(payload: Map<String, Any?>): Boolean {
        // With createdAtMs 1000 and the default TTL, the item expires once now exceeds 31000; at
        // exactly 31000 it is still live.
        val createdAtMs = (payload["createdAtMs"] as? Number)?.toLong() ?: return false
        val ttlMs = (payload["ttlMs"] as? Number)?.toLong() ?: 30000L
        return System.currentTimeMillis() - createdAtMs > ttlMs
    }

    @Synchronized
    fun send(payload: Map<String, Any?>): LogicMessageSendResult {
        // activeGeneration is null exactly when no run is active.
        val generation = activeGeneration
            ?: return LogicMessageSendResult.NOT_RUNNING
        return when (state) {
            RuntimeState.READY -> {
                val channel = methodChannel
                    ?: return LogicMessageSendResult.CHANNEL_FAILED
                if (postToChannel(channel, generation, payload)) {
                    LogicMessageSendResult.ACCEPTED
                } else {
                    LogicMessageSendResult.CHANNEL_FAILED
                }
            }
            RuntimeState.STARTING -> {
                // Request calls are refused while starting instead of being queued.
                if (payload["method"] ==
                    "_cf_background_service.request"
                ) {
                    LogicMessageSendResult.NOT_RUNNING
                } else {
                    enqueue(generation, payload)
                }
            }
            else -> LogicMessageSendResult.NOT_RUNNING
        }
    }

    fun postToChannel(
        channel: MethodChannel,
        generation: Long,
        payload: Map<String, Any?>,
    ): Boolean {
        // The result only says whether the runnable reached the main looper, not whether Dart
        // received it. Errors from invokeMethod are swallowed.
        return mainHandler.post {
            if (!isActiveChannel(channel, generation)) return@post
            runCatching {
                channel.invokeMethod("onReceiveData", payload)
            }
        }
    }

    /**
     * Handles RPC method calls coming from the logic isolate:
     * - ready: mark logic isolate as ready and deliver queued messages.
     * - stopSelf: request service shutdown.
     * - sendData: forward message to UI endpoint.
     */
    @Synchronized
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ready" -> {
                val generation = extractGeneration(call.arguments)
                // A missing or mismatched generation is refused, so an isolate from an earlier
                // start cannot mark this run ready.
                if (generation == null || generation != activeGeneration) {
                    result.success(false)
                    return
                }
                when (state) {
                    RuntimeState.STARTING -> {
                        state = RuntimeState.READY
                        result.success(true)
                        // Queued items are posted in queue order after the reply is sent.
                        drainPending(generation)
                    }
                    // A repeated ready is acknowledged without draining again.
                    RuntimeState.READY -> {
                        result.success(true)
                    }
                    else -> {
                        result.success(false)
                    }
                }
            }
            "stopSelf" -> {
                val generation = extractGeneration(call.arguments)
                // Without a generation, stopSelf stops whichever run is active when the posted
                // stop executes.
                if (generation != null && generation != activeGeneration) {
                    result.success(false)
                    return
                }
                result.success(true)
                // Stopping is deferred so the reply is sent before the engine is destroyed. stop()
                // re-checks the generation, so a restart in between survives.
                mainHandler.post { stop(generation) }
            }
            "sendData" -> {
                // Forwards arbitrary method/payload from logic to UI endpoints.
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                val method = args["method"] as? String
                // Keys become strings. Non-map args give a null payload.
                val payload = (args["args"] as? Map<*, *>)
                    ?.entries
                    ?.associate { it.key.toString() to it.value }
                // This defaults to true here, while dispatchToUi treats a missing flag as false.
                val requireUiReady = args["requireUiReady"] as? Boolean
                    ?: true
                if (method.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                val envelope = mapOf(
                    "target" to "ui",
                    "method" to method,
                    "requireUiReady" to requireUiReady,
                    "ttlMs" to 30000,
                    "payload" to payload,
                    "createdAtMs" to System.currentTimeMillis(),
                )
                result.success(UiEndpointRegistry.sendToUi(envelope))
            }
            else -> result.notImplemented()
        }
    }

    private fun extractGeneration(arguments: Any?): Long? {
        // Any Number is accepted because a Dart int may arrive as Integer or Long.
        val args = arguments as? Map<String, Any?> ?: return null
        val generation = args["generation"] as? Number ?: return null
        return generation.toLong()
    }

}
