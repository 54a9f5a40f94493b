/*
 * Wraps a Flutter Result so only the first success or error call replies and later calls return
 * early. The reply is posted to the main looper, so subclasses can finish their work on the shared
 * eight-thread executor.
 */
package async.reply

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class ReplyOnce(private var result: Result?) {

    private var replied = false

    fun success(value: Any?) {
        if (replied) return
        replied = true
        val r = result
        result = null
        mainHandler.post { r?.success(value) }
    }

    fun error(code: String, message: String? = null, details: Any? = null) {
        if (replied) return
        replied = true
        val r = result
        result = null
        mainHandler.post { r?.error(code, message, details) }
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
        val executor: ExecutorService =
            Executors.newFixedThreadPool(8)
    }
}
