/*
 * Subclasses get the application context from the engine binding and the current activity from the
 * ActivityAware callbacks; they still implement onMethodCall.
 */
package plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/** Base of the app's plug-ins: keeps the application context and the attached activity, if any. */
abstract class FlutterBasePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * This is lateinit, so reading it before onAttachedToEngine throws.
     */
    lateinit var context: Context
    /**
     * Null whenever no activity is attached, including between a config-change detach and the
     * reattach.
     */
    var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
    }

    /**
     * Nothing is released on detach, so context stays set.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
