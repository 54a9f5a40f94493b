package com.elsatra.pata.console

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.ads.AdEventListener
import app.ads.AdSessionHolder
import com.elsatra.pata.MainActivity
import com.google.gson.Gson
import com.torrotra.sdk.ling.ic.bh.custom_ad.CustomReport
import com.torrotra.sdk.ling.ic.bh.custom_ad.http.CustomAdPosResult
import com.torrotra.sdk.ling.ic.bh.exception.BHAdError
import com.torrotra.sdk.ling.ic.bh.h5.VideoPlayActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The example console: plays the Dart side of every channel. Boots the app under Robolectric, then reads
 * `<channel> <method> [json-args]` lines and prints each reply, every native-to-Dart call and event, and does the
 * system's part Robolectric leaves undone (starting the app's own activities and services). Host actions:
 * `!listen <channel> [json]`, `!cancel <channel>`, `!install <package>`, `!intent <component> [json-extras]`,
 * `!lifecycle pause|resume|stop|start|destroy`, `!launcher` (a launcher that pins widgets and lists
 * the app's widget providers), `!widgets` (each placed widget's views), `!capture` (the user takes a screenshot),
 * `!brand <name>` (the device brand), `!sleep <ms>` (time passes on
 * the system clock), `!rewardvideo <json>` (the ad SDK starts the reward video screen), `!click <view-id-name>`,
 * `!dialog positive|negative`, `!back` (the user taps the foreground activity). `@logic <line>` sends the line to
 * the newest other engine (the background logic engine); each engine's Dart entry point prints as `<> engine N runs ...`.
 */
@RunWith(com.elsatra.pata.AppTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // widget frames decode for real
class Console {
    private lateinit var controller: ActivityController<MainActivity>

    private val engines = mutableListOf<FlutterEngine>()
    private val shown = mutableSetOf<FlutterEngine>()
    private var target: DartMessenger? = null
    private var broadcasts = 0
    private var front: ActivityController<android.app.Activity>? = null // the newest other activity
    private val foreground get() = front?.get()?.takeUnless { it.isDestroyed } ?: controller.get()
    private val report = CustomReport()
    private var reported = 0
    private val messenger get() = target ?: controller.get().flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger

    @Test
    fun run() {
        FlutterEngine.onCreated = java.util.function.Consumer { engines += it; listen(it.dartExecutor.binaryMessenger as DartMessenger) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        generateSequence(::readLine).forEach { line ->
            println("> $line")
            runCatching { handle(line.trim()) }.onFailure { println("console error: $it") }
            settle()
        }
    }

    private fun listen(m: DartMessenger) = m.setDartListener(object : DartMessenger.DartListener {
        override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
            println("<= $channel $method ${json(arguments)}")
            result?.success(null)
        }

        override fun onEvent(channel: String, kind: String, value: Any?) = println("<~ $channel $kind ${json(value)}")
    })

    private fun handle(line: String) {
        if (line.isEmpty() || line.startsWith("#")) return
        if (line.startsWith("@logic ")) {
            target = engines.last().dartExecutor.binaryMessenger as DartMessenger
            try { handle(line.substringAfter(' ').trim()) } finally { target = null }
            return
        }
        val parts = line.split(" ", limit = 3)
        val args = parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
        when (parts[0]) {
            "!listen" -> messenger.listen(parts[1], args)
            "!cancel" -> messenger.cancel(parts[1], args)
            "!install" -> shadowOf(app.packageManager).installPackage(
                android.content.pm.PackageInfo().apply { packageName = parts[1] })
            "!intent" -> {
                val intent = Intent().setComponent(ComponentName.unflattenFromString(parts[1]))
                (args as? Map<*, *>)?.forEach { (k, v) -> intent.putExtra(k.toString(), v.toString()) }
                start(intent)
            }
            "!lifecycle" -> when (parts[1]) {
                "pause" -> controller.pause(); "resume" -> controller.resume(); "stop" -> { if (controller.get().lifecycle.currentState == androidx.lifecycle.Lifecycle.State.RESUMED) controller.pause(); controller.stop(); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) }
                "start" -> controller.restart(); "destroy" -> controller.pause().stop().destroy()
            }
            "!capture" -> screenCaptured(controller.get())
            "!brand" -> org.robolectric.shadows.ShadowBuild.setBrand(parts[1])
            "!rewardvideo" -> line.substringAfter(' ').let { ad -> rewardVideo(Gson().fromJson(ad, CustomAdPosResult::class.java)
                .apply { video = Gson().fromJson(ad, CustomAdPosResult.VideoBean::class.java) }) }
            "!click" -> foreground.let { it.findViewById<android.view.View>(it.resources.getIdentifier(parts[1], "id", it.packageName))!!.performClick() }
            "!dialog" -> ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(
                if (parts[1] == "positive") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE)?.performClick() ?: println("no dialog")
            "!back" -> foreground.onBackPressed()
            "!sleep" -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(parts[1].toLong()))
            "!launcher" -> shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).apply { setRequestPinAppWidgetSupported(true) }.let { m ->
                app.packageManager.queryBroadcastReceivers(Intent("android.appwidget.action.APPWIDGET_UPDATE").setPackage(app.packageName), 0)
                    .forEach { r -> m.addInstalledProvider(android.appwidget.AppWidgetProviderInfo().apply { provider = ComponentName(app, r.activityInfo.name) }) }
            }
            "!widgets" -> android.appwidget.AppWidgetManager.getInstance(app).let { m -> m.installedProviders.flatMap { m.getAppWidgetIds(it.provider).toList() } }
                .forEach { id -> println("<> widget $id ${describe(shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(id))}") }
            else -> call(parts[0], parts[1], args)
        }
    }

    /** The ad SDK's part (the ad, a play report and a listener in AdSessionHolder) and the system's (the video, 10 s long, and the surface). */
    private fun rewardVideo(ad: CustomAdPosResult) {
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ZERO) // frames must not move the clock the countdown reads
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.video.url), ShadowMediaPlayer.MediaInfo(10_000, 0))
        AdSessionHolder.getInstance().apply {
            setReport(this@Console.report)
            setAdPosResult(ad)
            setListener(object : AdEventListener {
                override fun onAdClick() = event("click")
                override fun onAdClose() = event("close")
                override fun onAdError(error: BHAdError) = event("error $error")
                override fun onAdExpose() = event("expose")
                override fun onAdReward() = event("reward")
            })
        }
        start(Intent(app, VideoPlayActivity::class.java))
        val holder = shadowOf(front!!.get().findViewById<android.view.SurfaceView>(cj.ly.icon.R.id.videoView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    private fun event(name: String) { reports(); println("<> ad $name") }
    private fun reports() { report.calls.drop(reported).forEach { println("<> ad report $it") }; reported = report.calls.size }

    private fun describe(v: android.view.View?): String = if (v is android.view.ViewGroup)
        "${v.javaClass.simpleName}(${(0 until v.childCount).joinToString(" ") { describe(v.getChildAt(it)) }})" else v?.javaClass?.simpleName.toString()

    private fun call(channel: String, method: String, args: Any?) {
        var done = false
        messenger.callMethod(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { done = true; println("success ${json(result)}") }
            override fun error(code: String, message: String?, details: Any?) { done = true; println("error $code $message ${json(details)}") }
            override fun notImplemented() { done = true; println("notImplemented") }
        })
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) { settle(); Thread.sleep(20) }
        if (!done) println("no reply")
    }

    /** Runs the main looper and starts the app's own activities and services, as the system would. */
    private fun settle() {
        repeat(3) {
            Thread.sleep(30) // lets work on background threads post its answers
            shadowOf(Looper.getMainLooper()).idle()
            val shadow: ShadowApplication = shadowOf(app)
            generateSequence { shadow.nextStartedActivity }.forEach { start(it) }
            generateSequence { shadow.nextStartedService }.forEach { start(it) }
            shadow.broadcastIntents.drop(broadcasts).forEach { println("<> broadcast ${it.action} ${json(it.extras?.let { e -> e.keySet().associateWith { k -> e.get(k) } })}") }
            broadcasts = shadow.broadcastIntents.size
            front?.takeIf { it.get().isFinishing && !it.get().isDestroyed }?.pause()?.stop()?.destroy() // the system ends a finished activity
        }
        reports()
        engines.filter { it.dartExecutor.lastEntrypoint != null && shown.add(it) }.forEach {
            println("<> engine ${engines.indexOf(it) + 1} runs ${it.dartExecutor.lastEntrypoint} ${json(it.dartExecutor.lastEntrypointArgs)}")
        }
    }

    private fun start(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        val cls = info?.targetActivity ?: intent.component?.className ?: info?.name // an activity-alias runs its target
        if (cls == null || intent.component?.packageName?.let { it != app.packageName } == true && info == null) {
            println("<> started ${intent.toUri(0)}"); return
        }
        val type = runCatching { Class.forName(cls) }.getOrNull()
        when {
            // A singleTop activity that is running gets the intent through onNewIntent.
            type == MainActivity::class.java && !controller.get().isDestroyed -> {
                println("<> new intent $cls")
                controller.newIntent(intent)
            }
            type != null && android.app.Activity::class.java.isAssignableFrom(type) -> {
                println("<> activity $cls")
                @Suppress("UNCHECKED_CAST")
                val started = Robolectric.buildActivity(type as Class<android.app.Activity>, intent).setup()
                @Suppress("UNCHECKED_CAST")
                if (type == MainActivity::class.java) controller = started as ActivityController<MainActivity> else front = started
            }
            type != null && android.app.Service::class.java.isAssignableFrom(type) -> {
                println("<> service $cls")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(type as Class<android.app.Service>, intent).create().startCommand(0, 1)
            }
            else -> println("<> started ${intent.toUri(0)}")
        }
    }

    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()

    companion object {
        fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }.toMutableMap()
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }.toMutableList()
            JSONObject.NULL -> null
            else -> v
        }

        /** The system's part of a screenshot (API 34+): tells the activity's registered screen-capture observer. */
        fun screenCaptured(activity: android.app.Activity) {
            val handler = ReflectionHelpers.getField<Any?>(activity, "mScreenCaptureCallbackHandler") ?: return
            ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(handler, "mObserver"), "onScreenCaptured")
        }

        fun json(v: Any?): String = when (v) {
            null -> "null"
            is String -> JSONObject.quote(v)
            is ByteArray -> "<${v.size} bytes>"
            else -> JSONObject.wrap(v)?.toString() ?: v.toString()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // Robolectric loads androidx.test classes from the parent of the context loader: give it exec's own loader.
            (Thread.currentThread().contextClassLoader as? java.net.URLClassLoader)?.let {
                Thread.currentThread().contextClassLoader = java.net.URLClassLoader(it.urLs, it)
            }
            val r = JUnitCore.runClasses(Console::class.java)
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
