package top.brimetor.cf_net_extension

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import org.littleshoot.proxy.HttpProxyServer
import org.littleshoot.proxy.impl.DefaultHttpProxyServer
import top.brimetor.cf_base_log.CfBaseLogger

/**
 * Runs the WebView's local HTTP proxy in process: LittleProxy on 127.0.0.1 (a free port), resolving upstream hosts
 * with [DefaultHostResolver]. The listener hears about it on the main thread.
 */
class ProxyManager(context: Context) {
    interface ProxyListener {
        fun onStatusChanged(status: FeatureToggle?)
        fun onAddressChanged(address: String?)
        fun onRunningChanged(isRunning: Boolean)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: ProxyListener? = null
    @Volatile
    private var server: HttpProxyServer? = null

    fun setListener(listener: ProxyListener?) {
        this.listener = listener
    }

    /** Starts the proxy unless it runs already (off the main thread), then reports address and running state. */
    fun startProxy() {
        Thread {
            val running = try {
                synchronized(this) {
                    server ?: DefaultHttpProxyServer.bootstrap()
                        .withAddress(InetSocketAddress("127.0.0.1", 0))
                        .withServerResolver(DefaultHostResolver())
                        .start().also { server = it }
                }
                true
            } catch (e: Exception) {
                CfBaseLogger.getInstance().logErrorWithTag("ProxyManager", "proxy start failed: $e")
                false
            }
            mainHandler.post {
                if (running) listener?.onAddressChanged("${getProxyHost()}:${getProxyPort()}")
                listener?.onStatusChanged(FeatureToggle(running))
                listener?.onRunningChanged(running)
            }
        }.start()
    }

    /** Stops the proxy and reports it stopped. */
    fun stopProxy() {
        val runningServer = synchronized(this) { server.also { server = null } } ?: return
        Thread { runningServer.stop() }.start()
        mainHandler.post {
            listener?.onStatusChanged(FeatureToggle(false))
            listener?.onRunningChanged(false)
        }
    }

    fun getProxyHost(): String = server?.listenAddress?.hostString ?: "127.0.0.1"

    fun getProxyPort(): Int = server?.listenAddress?.port ?: 0
}
