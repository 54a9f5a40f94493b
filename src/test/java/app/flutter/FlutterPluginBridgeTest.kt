/*
 * Drives FlutterPluginBridge's method channel from a simulated Dart side and checks both its
 * replies and its side effects. Dart.start returns an activity with a Flutter engine, plus a Dart
 * helper. The helper's call returns the reply, writing errors as "error <code> <message>" and
 * unhandled methods as "notImplemented". engineWithBridge builds extra engines whose Dart side
 * records the calls that native code sends. freshProcess runs before each test and resets
 * AppLifecycleDetector's static state.
 */
package app.flutter

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.core.content.FileProvider
import app.lifecycle.AppLifecycleDetector
import app.privacy.PrivacyManager
import app.process.ProcessUtils
import app.upgrade.InstallResult
import app.upgrade.InstallResultBus
import app.upgrade.InstallResultStore
import com.elsatra.pata.Dart
import com.elsatra.pata.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineConnectionRegistry
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import top.brimetor.App
import top.brimetor.base.privacy.PrivacyInitiator
import top.brimetor.cf_upgrade.appupdate.util.InstallResultReceiver

/**
 * The channel name used by every call in these tests.
 */
private const val CH = "fplugin.base/channel"

@RunWith(com.elsatra.pata.AppTestRunner::class)
class FlutterPluginBridgeTest {
    /**
     * Read on each use, because each test runs with a new App.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    /** Robolectric gives each test a new App but keeps statics: start the detector as a new process has it. */
    @Before
    fun freshProcess() {
        val c = AppLifecycleDetector::class.java
        // Reads a private static field of the detector by reflection; the cast is unchecked.
        fun <T> field(name: String) = c.getDeclaredField(name).apply { isAccessible = true }.get(null) as T
        field<AtomicBoolean>("initialized").set(false)
        field<AtomicBoolean>("isForeground").set(false)
        field<AtomicInteger>("startedCounter").set(0)
        field<MutableSet<*>>("activityHashes").clear()
        field<MutableSet<*>>("engineChannels").clear()
        ReflectionHelpers.setStaticField(c, "pendingPaused", null)
        // The old instance is unregistered before initialize, so only one detector listens to this
        // App's callbacks.
        app.unregisterActivityLifecycleCallbacks(field("instance"))
        AppLifecycleDetector.initialize(app)
    }

    /** The Dart side of a bare engine: records native calls. */
    private fun engineWithBridge(calls: MutableList<String>) = FlutterEngine(app).also { engine ->
        (engine.dartExecutor.binaryMessenger as DartMessenger).setDartListener(object : DartMessenger.DartListener {
            // Records each native-to-Dart call as "method arguments". No reply is sent back.
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
                calls.add("$method $arguments")
            }
            override fun onEvent(channel: String, kind: String, value: Any?) {}
        })
        engine.plugins.add(FlutterPluginBridge())
    }

    @Test
    fun consentIsSavedRunsTheInitiatorsAndIsReadBackAfterARestart() {
        val seen = mutableListOf<String>()
        val initiator = object : PrivacyInitiator {
            override val order = 1
            // Only the main process qualifies, which the push-process check below relies on.
            override fun shouldInit(process: String, isMainProcess: Boolean) = isMainProcess
            override fun onPrivacyAgreed(app: App, agree: Boolean) { seen.add("agreed $agree") }
            override fun init(app: App) { seen.add("init") }
        }
        val m = module { single<PrivacyInitiator> { initiator } }
        loadKoinModules(m)
        try {
            val (_, dart) = Dart.start()
            assertEquals(false, dart.call(CH, "isAgreePrivacy"))
            // initOK answers true but runs no initiator while consent is missing.
            assertEquals(true, dart.call(CH, "initOK"))
            assertEquals(listOf<String>(), seen)
            assertEquals(true, dart.call(CH, "agreePrivacy"))
            // Agreeing calls onPrivacyAgreed(true) first and then init.
            assertEquals(listOf("agreed true", "init"), seen)
            // A non-main process with consent runs no initiator, because shouldInit is false, so
            // the count stays at 2.
            PrivacyManager.onProcessStart(app, "com.elsatra.pata:push", false)
            assertEquals(2, seen.size)
            // A restart: the in-memory preferences are dropped (as Robolectric does between tests); the file stays.
            ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
            val (_, dart2) = Dart.start()
            // The cache is gone, so true can only come from the preferences file on disk.
            assertEquals(true, dart2.call(CH, "isAgreePrivacy"))
        } finally {
            // Unloaded so the initiator does not leak into other tests.
            unloadKoinModules(m)
        }
    }

    @Test
    fun oaidCertIsStoredAndABlankOneSkipped() {
        val (_, dart) = Dart.start()
        val prefs = app.getSharedPreferences("oaid", 0)
        assertEquals(true, dart.call(CH, "updateOAIDCert", "cert-1"))
        // A blank or null cert is still answered true, but the stored value stays "cert-1".
        assertEquals(true, dart.call(CH, "updateOAIDCert", " "))
        assertEquals(true, dart.call(CH, "updateOAIDCert", null))
        assertEquals("cert-1", prefs.getString("cert", null))
    }

    @Test
    fun joinGroupStartsTheUriWithNewTaskAndAnswersFalseOnBadArgumentOrFailure() {
        val (_, dart) = Dart.start()
        assertEquals(true, dart.call(CH, "joinGroup", "mqqapi://card/show_pslcard?uin=1"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("mqqapi://card/show_pslcard?uin=1", started.dataString)
        // The activity is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // An argument that is not a String is answered false without starting anything.
        assertEquals(false, dart.call(CH, "joinGroup", mapOf("uri" to "x")))
        shadowOf(app).checkActivities(true) // no app handles the URI: startActivity throws
        assertEquals(false, dart.call(CH, "joinGroup", "mqqapi://card/show_pslcard?uin=1"))
    }

    @Test
    fun useDurationGrowsFromTheFirstForeground() {
        val (_, dart) = Dart.start()
        val first = dart.call(CH, "app_use_duration") as Long
        // The 5 ms wait ensures the second reading can be larger.
        Thread.sleep(5)
        assertTrue(dart.call(CH, "app_use_duration") as Long > first)
    }

    @Test
    fun pathsAnswerFilesDirAndACreatedSharedDir() {
        val (_, dart) = Dart.start()
        assertEquals(app.filesDir.absolutePath, dart.call(CH, "path:document"))
        val shared = File(app.filesDir, "shared")
        // Deleted first, so the check below shows that the call itself creates the directory.
        shared.delete()
        assertEquals(shared.absolutePath, dart.call(CH, "path:shared"))
        assertTrue(shared.isDirectory)
        assertEquals("notImplemented", dart.call(CH, "path:cache"))
        assertEquals("notImplemented", dart.call(CH, "nosuch"))
    }

    @Test
    fun permissionChecksAndAnswersARequestWhenTheSettingsPageReturns() {
        val (activity, dart) = Dart.start()
        val camera = mapOf("permission" to Manifest.permission.CAMERA)
        assertEquals(false, dart.call(CH, "permission:check", camera))
        var reply: Any? = null
        (activity.flutterEngine!!.dartExecutor.binaryMessenger as DartMessenger).callMethod(CH,
            io.flutter.plugin.common.MethodCall("permission:request", camera), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = code }
                override fun notImplemented() { reply = "notImplemented" }
            })
        // The request opens this app's settings page and waits for it to return; there is no reply
        // until then.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("package:com.elsatra.pata", request.intent.dataString)
        assertEquals(null, reply)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The reply is true even with RESULT_CANCELED, because the permission is checked again
        // when the page returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, reply)
        assertEquals(true, dart.call(CH, "permission:check", camera))
        // Request code 1 is not claimed by the plugin.
        assertFalse(permission.PermissionPlugin.instance.onActivityResult(1, Activity.RESULT_OK, null))
        assertEquals("error invalid_argument expects {\"permission\": String}", dart.call(CH, "permission:check", "x"))
        assertEquals("notImplemented", dart.call(CH, "permission:open", camera))
        // An engine with no activity attached
        val bare = Dart(engineWithBridge(mutableListOf()).dartExecutor.binaryMessenger as DartMessenger)
        // With no activity attached, permission calls fail with "activity not found".
        assertEquals("error activity not found activity not found", bare.call(CH, "permission:check", camera))
    }

    @Test
    fun lifecycleEventsReachEveryEngineAndAnEarlyOneIsReplayedOnAttach() {
        val plain = Robolectric.buildActivity(Activity::class.java).setup() // foreground before any engine
        val early = mutableListOf<String>()
        val engine = engineWithBridge(early)
        (engine.plugins as FlutterEngineConnectionRegistry).attachToActivity(plain.get(), null)
        // Attaching to an activity replays the current state, false, because an activity was
        // already in the foreground.
        assertEquals(listOf("lifecycle_detector false"), early)
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        val calls = mutableListOf<String>()
        engineWithBridge(calls) // a third engine, never attached to an activity, is told too
        main.start().resume()
        // Stopping plain sends nothing, because main is still started.
        plain.pause().stop()
        assertEquals(listOf("lifecycle_detector false"), early)
        main.pause().stop()
        assertEquals(listOf("lifecycle_detector false", "lifecycle_detector true"), early)
        // The unattached engine gets no replay, only the later change to true once every activity
        // has stopped.
        assertEquals(listOf("lifecycle_detector true"), calls)
        main.restart()
        // Coming back to the foreground sends false to every engine.
        assertEquals(listOf("lifecycle_detector true", "lifecycle_detector false"), calls)
    }

    @Test
    fun installResultIsStoredPostedAndAPendingOneStartsTheConfirmPage() {
        val posted = mutableListOf<InstallResult>()
        InstallResultBus.addListener { posted.add(it) }
        val receiver = ComponentName(app, InstallResultReceiver::class.java)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        app.sendBroadcast(Intent().setComponent(receiver)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "confirm").putExtra(Intent.EXTRA_INTENT, confirm))
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val expected = InstallResult(PackageInstaller.STATUS_PENDING_USER_ACTION, "confirm")
        assertEquals(listOf(expected), posted)
        assertEquals(expected, InstallResultStore.getResult(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The confirm intent is started from outside an activity, with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        app.sendBroadcast(Intent().setComponent(receiver))
        shadowOf(Looper.getMainLooper()).idle()
        // A broadcast with no extras is stored as STATUS_FAILURE with a null message.
        assertEquals(InstallResult(PackageInstaller.STATUS_FAILURE, null), InstallResultStore.getResult(app))
    }

    @Test
    fun fileProviderSharesTheLogZipAndShareCachesOnly() {
        val authority = "com.elsatra.pata.fileprovider"
        val zip = File(app.getExternalFilesDir(null), "logs.zip")
        // The external files root maps to "external_files", and the cache's "share-cache" folder
        // maps to "share_cache".
        assertEquals("content://$authority/external_files/logs.zip", FileProvider.getUriForFile(app, authority, zip).toString())
        val shot = File(app.cacheDir, "share-cache/a.jpg")
        assertEquals("content://$authority/share_cache/a.jpg", FileProvider.getUriForFile(app, authority, shot).toString())
        // A file under filesDir matches no configured path, so getUriForFile throws.
        assertTrue(runCatching { FileProvider.getUriForFile(app, authority, File(app.filesDir, "x")) }.isFailure)
    }

    @Test
    fun mainProcessIsNamedAfterThePackage() {
        assertEquals("com.elsatra.pata", App.getCurrentProcessName())
        assertTrue(ProcessUtils.isMainProcess(app))
    }
}
