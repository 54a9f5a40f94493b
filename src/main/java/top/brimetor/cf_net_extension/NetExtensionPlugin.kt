/*
 * Registers the "cf_net_extension" method channel and ties the running state of a ProxyManager to
 * the WebView proxy override. A "startWebProxy" call asks the manager to start. When the manager
 * reports running, applyProxy sends WebView HTTP and HTTPS traffic to the manager's host:port.
 * When it reports stopped, or the engine detaches, clearProxy removes the override. Completion
 * callbacks from ProxyController are posted to the main thread through MainThreadExecutor.
 * proxyManager is only created in onAttachedToEngine, so it is null until then.
 */
package top.brimetor.cf_net_extension

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import top.brimetor.cf_base_log.CfBaseLogger
import java.util.concurrent.Executor

/** CfNetExtensionPlugin */
class NetExtensionPlugin : FlutterPlugin, MethodCallHandler, ProxyManager.ProxyListener {
    /**
     * onDetachedFromEngine reads channel, so detaching before attaching throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private var proxyManager: ProxyManager? = null
    /**
     * Passed to ProxyController so that the completion callbacks run on the main looper.
     */
    private val mainExecutor = MainThreadExecutor()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_net_extension")
        channel.setMethodCallHandler(this)
        proxyManager = ProxyManager(flutterPluginBinding.applicationContext)
        // With this listener set, the manager's onRunningChanged calls are what apply or clear the
        // WebView override.
        proxyManager?.setListener(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        proxyManager?.stopProxy()
        // Clears the override directly, without waiting for a running-state callback from the
        // manager.
        clearProxy()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            // For example, "Android 14" when the device release string is "14".
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "startWebProxy") {
            // Returns true once the start is requested, before any proxy is applied. The override is
            // set later, when onRunningChanged reports true.
            proxyManager?.startProxy()
            result.success(true)
        } else {
            // Any other method name is reported back to Dart as not implemented.
            result.notImplemented()
        }
    }

    override fun onStatusChanged(status: FeatureToggle?) {
        // Logs the word "null" when status itself is null.
        infoLog("Proxy status updated: ${status?.enabled ?: "null"}")
    }

    override fun onAddressChanged(address: String?) {
        infoLog("Proxy address changed: $address")
    }

    override fun onRunningChanged(isRunning: Boolean) {
        if (isRunning) {
            applyProxy()
        } else {
            clearProxy()
        }
    }

    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    private fun applyProxy() {
        // When the WebView has no proxy override support, the code only logs the WebView package
        // and version and sets nothing. The package can be read only from API 26 (O), so older
        // devices log null.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            val webViewPackage: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebView.getCurrentWebViewPackage()
            } else {
                null
            }
            warnLog("WebView proxy override not supported\uff0c webview: ${webViewPackage?.packageName}, ver: ${webViewPackage?.versionName}")
            return
        }
        val manager = proxyManager
        if (manager == null) {
            warnLog("Proxy manager not initialized")
            return
        }

        val proxyAddress = "${manager.getProxyHost()}:${manager.getProxyPort()}"
        infoLog("Configuring WebView proxy: $proxyAddress")
        // Rules are tried in order. http and https URLs go to the proxy, and the final direct rule
        // for "*" sends any other scheme straight to the network.
        try {
            // Build proxy configuration matching HTTP/HTTPS proxy settings
            val proxyConfig = ProxyConfig.Builder()
                .addProxyRule(proxyAddress, ProxyConfig.MATCH_HTTP)
                .addProxyRule(proxyAddress, ProxyConfig.MATCH_HTTPS)
                .addDirect("*")
                .build()

            // The callback runs on the main thread after the new override takes effect; it only
            // logs.
            ProxyController.getInstance().setProxyOverride(proxyConfig, mainExecutor) {
                onProxyConfigured(proxyAddress)
            }
        } catch (e: Exception) {
            // Any exception while building or setting the override is logged, and no override is
            // set by this call.
            errorLog("Failed to configure WebView proxy: ${e.toString()}")
        }
    }

    private fun clearProxy() {
        infoLog("Clearing WebView proxy configuration")
        // On a WebView without override support there is nothing to clear, so this only logs.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            warnLog("WebView proxy override not supported")
            return
        }

        try {
            // The listener is posted to the main thread once the override has been removed.
            ProxyController.getInstance().clearProxyOverride(mainExecutor) {
                onProxyCleared()
            }
        } catch (e: Exception) {
            errorLog("Failed to clear WebView proxy: $e")
        }
    }

    companion object {
        private const val TAG = "CfNetExtensionPlugin"

        private val infoLog: (String) -> Unit = { message ->
            CfBaseLogger.getInstance().logInfoWithTag(TAG, message)
        }

        private val warnLog: (String) -> Unit = { message ->
            CfBaseLogger.getInstance().logWarningWithTag(TAG, message)
        }

        private val errorLog: (String) -> Unit = { message ->
            CfBaseLogger.getInstance().logErrorWithTag(TAG, message)
        }

        /**
         * These callbacks live in the companion object and do nothing but log.
         */
        private val onProxyConfigured: (String) -> Unit = { proxyAddress ->
            infoLog("WebView proxy configured successfully: $proxyAddress")
        }

        private val onProxyCleared: () -> Unit = {
            infoLog("WebView proxy configuration cleared")
        }
    }
}
