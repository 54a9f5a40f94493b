/*
 * Tests the background-service plug-in, whose UI side talks over the main method and event
 * channels and whose logic side runs in a separate FlutterEngine created by LogicEngineService. A
 * test configures from the UI with a callback handle, which asks for a service start. startLogic
 * then builds that service from the recorded intent, wraps the engine it made (caught through
 * FlutterEngine.onCreated) in a Dart handle, and reads the generation from the entrypoint
 * arguments. Messages flow only after the logic side calls ready with the matching generation, and
 * until then they wait in queues. LogicRuntime and UiEndpointRegistry are process-wide, so @Before
 * stops the runtime and empties the registry, and @After stops it again.
 */
package com.brimetor.cf_background_service

import android.os.Looper
import com.elsatra.pata.Dart
import com.elsatra.pata.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.function.Consumer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(com.elsatra.pata.AppTestRunner::class)
class BackgroundServiceTest {
    private val main = "cf_background_service/main/method"
    private val logicChannel = "cf_background_service/logic/method"
    /**
     * Every FlutterEngine created during the test, in order; the newest one is taken as the logic
     * engine.
     */
    private val engines = mutableListOf<FlutterEngine>()
    /**
     * Envelopes delivered to the logic side through onReceiveData.
     */
    private val toLogic = mutableListOf<Map<*, *>>()
    /**
     * Envelopes emitted on the UI event channel.
     */
    private val toUi = mutableListOf<Map<*, *>>()

    @Before
    fun reset() {
        // The runtime and the endpoint registry are process-wide; endpoints of other tests' activities must not answer here.
        LogicRuntime.stop()
        // Both fields are private and read by reflection; the when handles either shape, map or
        // collection.
        for (name in listOf("endpoints", "pendingMessages")) {
            when (val v = UiEndpointRegistry::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)) {
                is MutableMap<*, *> -> v.clear()
                is MutableCollection<*> -> v.clear()
            }
        }
        // Records each engine as it is created; clear() sets the hook back to null so that later
        // tests do not append to this list.
        FlutterEngine.onCreated = Consumer { engines += it }
    }

    @After
    fun clear() {
        FlutterEngine.onCreated = null
        LogicRuntime.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sorts incoming traffic: onReceiveData calls go to toLogic and events on the main event
     * channel go to toUi. The same listener is set on UI and logic handles.
     */
    private fun hear(dart: Dart) = dart.messenger.setDartListener(object : DartMessenger.DartListener {
        override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
            if (method == "onReceiveData") toLogic += arguments as Map<*, *>
        }

        override fun onEvent(channel: String, kind: String, value: Any?) {
            if (channel == "cf_background_service/main/event") toUi += value as Map<*, *>
        }
    })

    /** Configures from the UI side, starts the service the app asked for (as the system would) and plays the logic side. */
    private fun startLogic(ui: Dart, ready: Boolean = true): Pair<Dart, Long> {
        // Handle 42 makes configure answer true and ask for the service; Robolectric records the
        // start intent rather than running the service.
        assertEquals(true, ui.call(main, "configure", mapOf("callbackHandle" to 42)))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // startCommand with flags 0 and start id 1 is what creates the logic engine.
        Robolectric.buildService(LogicEngineService::class.java, intent).create().startCommand(0, 1)
        val logic = Dart(engines.last().dartExecutor.binaryMessenger as DartMessenger).also { hear(it) }
        // The entrypoint args are the handle and the generation as strings, so ["42", "17"] gives
        // generation 17.
        val generation = engines.last().dartExecutor.lastEntrypointArgs!![1].toLong()
        // With ready = false the caller sends ready itself, so that it can check behaviour before
        // the logic side is ready.
        if (ready) assertEquals(true, logic.call(logicChannel, "ready", mapOf("generation" to generation)))
        return logic to generation
    }

    @Test
    fun configureStartsTheLogicEngineThatTurnsReady() {
        val (_, ui) = Dart.start()
        // Without a callbackHandle, configure answers false even with autoStart.
        assertEquals(false, ui.call(main, "configure", mapOf("autoStart" to true)))
        val (logic, generation) = startLogic(ui, ready = false)
        val executor = engines.last().dartExecutor
        assertEquals("package:cf_background_service/runtime/cf_logic_entrypoint.dart", executor.lastEntrypoint.dartEntrypointLibrary)
        assertEquals("cfLogicEntrypoint", executor.lastEntrypoint.dartEntrypointFunctionName)
        assertEquals(listOf("42", "$generation"), executor.lastEntrypointArgs)
        // The logic engine must not carry this plug-in itself.
        assertFalse(engines.last().plugins.has(CfBackgroundServicePlugin::class.java))
        // The service counts as running only after a matching ready.
        assertEquals(false, ui.call(main, "isServiceRunning"))
        // A ready with the wrong generation is refused and does not mark the service running.
        assertEquals(false, logic.call(logicChannel, "ready", mapOf("generation" to generation + 1)))
        assertEquals(true, logic.call(logicChannel, "ready", mapOf("generation" to generation)))
        assertEquals(true, ui.call(main, "isServiceRunning"))
        // While running, configure only tells whether the handle is the stored one.
        assertEquals(false, ui.call(main, "configure", mapOf("callbackHandle" to 7)))
        assertEquals(true, ui.call(main, "start"))
        // Only the type of stop's answer is checked; isServiceRunning must be false afterwards.
        assertEquals(true, ui.call(main, "stop") is Boolean)
        assertEquals(false, ui.call(main, "isServiceRunning"))
    }

    @Test
    fun sendDataReachesTheLogicSide() {
        val (_, ui) = Dart.start()
        val data = mapOf("method" to "m", "args" to mapOf("a" to 1))
        // sendData answers with a status string: notRunning before configure, queued between start
        // and ready, accepted after ready.
        assertEquals("notRunning", ui.call(main, "sendData", data))
        val (logic, generation) = startLogic(ui, ready = false)
        assertEquals("queued", ui.call(main, "sendData", data))
        logic.call(logicChannel, "ready", mapOf("generation" to generation))
        assertEquals("accepted", ui.call(main, "sendData", data))
        idle()
        // Both messages arrive: the queued one is sent on ready and the accepted one right away.
        assertEquals(2, toLogic.size)
        val envelope = toLogic[1]
        // A message to logic gets target logic, requireUiReady false, a ttl of 30000 ms, and the
        // args as payload.
        assertEquals(listOf("logic", "m", false, 30000, mapOf("a" to 1)),
            listOf("target", "method", "requireUiReady", "ttlMs", "payload").map { envelope[it] })
        // A blank method is refused with false rather than with a status string.
        assertEquals(false, ui.call(main, "sendData", mapOf("method" to " ")))
    }

    @Test
    fun logicSendDataReachesTheUiEventChannel() {
        val (_, ui) = Dart.start()
        hear(ui)
        // Subscribes the UI to the event channel so that events can reach toUi.
        ui.messenger.listen("cf_background_service/main/event", null)
        val (logic, _) = startLogic(ui)
        assertEquals(true, logic.call(logicChannel, "sendData", mapOf("method" to "u", "args" to mapOf("x" to 2))))
        idle()
        assertEquals(listOf("ui", "u", true, mapOf("x" to 2)),
            listOf("target", "method", "requireUiReady", "payload").map { toUi.single()[it] })
        // A message without a method is refused.
        assertEquals(false, logic.call(logicChannel, "sendData", mapOf("args" to mapOf("x" to 2))))
    }

    @Test
    fun stopSelfDestroysTheLogicEngine() {
        val (_, ui) = Dart.start()
        val (logic, generation) = startLogic(ui)
        // stopSelf is refused for a wrong generation and accepted for the current one.
        assertEquals(false, logic.call(logicChannel, "stopSelf", mapOf("generation" to generation + 1)))
        assertEquals(true, logic.call(logicChannel, "stopSelf", mapOf("generation" to generation)))
        idle()
        assertEquals(false, ui.call(main, "isServiceRunning"))
        // Once stopped, the logic channel no longer handles ready, so it answers notImplemented.
        assertEquals("notImplemented", logic.call(logicChannel, "ready", mapOf("generation" to generation)))
    }

    @Test
    fun queuesKeepAtMost200LiveMessagesUntilTheOtherSideIsReady() {
        // UI to logic while the engine starts: 200 at most, the newest refused, expired ones dropped, requests refused.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val ui = Dart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger).also { hear(it) }
        val (logic, generation) = startLogic(ui, ready = false)
        // createdAtMs lies 30001 ms in the past, 1 ms beyond the 30000 ms ttl, so the message
        // expires before it can be delivered.
        val expired = mapOf("method" to "old", "createdAtMs" to System.currentTimeMillis() - 30_001)
        // The expired message still takes a slot: 1 plus the 199 below makes 200, so "late" is
        // refused with queueFull.
        assertEquals(LogicMessageSendResult.QUEUED, LogicRuntime.send(expired))
        repeat(199) { assertEquals("queued", ui.call(main, "sendData", mapOf("method" to "m$it"))) }
        assertEquals("queueFull", ui.call(main, "sendData", mapOf("method" to "late")))
        // Requests are not queued; while logic is not ready they answer notRunning.
        assertEquals("notRunning", ui.call(main, "sendData", mapOf("method" to "_cf_background_service.request")))
        logic.call(logicChannel, "ready", mapOf("generation" to generation))
        idle()
        // On ready the expired message is dropped, so delivery runs from m0 to m198; "late" never
        // entered the queue.
        assertEquals(listOf("m0", "m198"), listOf(toLogic.first()["method"], toLogic.last()["method"]))

        // Logic to UI while no UI is started: queued (the oldest evicted past 200), expired ones dropped, flushed on start.
        ui.messenger.listen("cf_background_service/main/event", null)
        // 100 messages, then the expired one, then 100 more make 201 entries, so the oldest, n0,
        // is evicted.
        repeat(100) { logic.call(logicChannel, "sendData", mapOf("method" to "n$it")) }
        assertEquals(true, UiEndpointRegistry.sendToUi(expired + mapOf("target" to "ui", "requireUiReady" to true)))
        repeat(100) { logic.call(logicChannel, "sendData", mapOf("method" to "n${it + 100}")) }
        // requireUiReady false skips the queue and is sent at once.
        assertEquals(true, logic.call(logicChannel, "sendData", mapOf("method" to "now", "requireUiReady" to false)))
        idle()
        assertEquals(listOf("now"), toUi.map { it["method"] })
        // Starting the activity makes the UI ready and flushes the queue after "now": n1 to n199
        // is 199 messages, so toUi holds 200 and n1 sits at index 1.
        controller.start()
        idle()
        assertEquals(listOf(200, "n1", "n199"), listOf(toUi.size, toUi[1]["method"], toUi.last()["method"]))

        // An endpoint whose logic call throws answers channelFailed.
        UiEndpointRegistry.registerEndpoint("broken", {}, { error("closed") })
        assertEquals(LogicMessageSendResult.CHANNEL_FAILED, UiEndpointRegistry.sendToLogic("broken", emptyMap()))
    }
}
