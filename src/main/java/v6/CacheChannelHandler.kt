/*
 * Exposes the on-device file cache to Dart over a method channel. Each call's category and
 * identifier are read on the platform thread, the cache work runs on a shared cached thread pool,
 * and the outcome goes back to the main looper through postSuccess, postError or
 * postNotImplemented. The hop back is needed because Flutter expects a MethodChannel.Result to be
 * answered on the platform thread. registerChannel must run for an engine before Dart calls any
 * method on it.
 */
package v6

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

object CacheChannelHandler {
    /**
     * Installing a handler replaces any earlier handler for this channel name on the engine's
     * messenger; the given context is captured and used by every later cache call.
     */
    fun registerChannel(context: Context, flutterEngine: FlutterEngine) {
        val methodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app.pata/native_file_cache")
        methodChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            val category = call.argument<String>("category").orEmpty()
            val identifier = call.argument<String>("identifier").orEmpty()
            // File and network work runs off the main thread; replies are posted back to it.
            executor.execute {
                try {
                    // Each branch replies exactly once. "getFile" and "fetch" reply null when no
                    // file exists or the download fails, while "resolvePath" returns the path even
                    // when nothing is stored there yet.
                    when (call.method) {
                        "resolvePath" -> {
                            val file = FileCache.resolveFile(context, identifier, category)
                            postSuccess(result, file.absolutePath)
                        }
                        "getFile" -> {
                            val file = FileCache.getCachedFile(context, identifier, category)
                            postSuccess(result, file?.absolutePath)
                        }
                        "fetch" -> {
                            // An absent flag means false, so an already cached file is returned
                            // without a network request.
                            val overwrite = call.argument<Boolean>("overwrite") ?: false
                            val file =
                                FileCache.fetchFile(context, identifier, category, overwrite)
                            postSuccess(result, file?.absolutePath)
                        }
                        "clearIdentifier" -> {
                            FileCache.clearIdentifier(context, identifier, category)
                            postSuccess(result, null)
                        }
                        "categorySize" -> {
                            postSuccess(result, FileCache.categorySize(context, category))
                        }
                        "totalSize" -> {
                            postSuccess(result, FileCache.totalSize(context))
                        }
                        "clearCategory" -> {
                            FileCache.clearCategory(context, category)
                            postSuccess(result, null)
                        }
                        "clearAll" -> {
                            FileCache.clearAll(context)
                            postSuccess(result, null)
                        }
                        else -> postNotImplemented(result)
                    }
                } catch (e: Exception) {
                    postError(result, e)
                }
            }
        }
    }

    /**
     * Lazy, so no threads exist until the first call; the cached pool adds threads for concurrent
     * requests and reuses idle ones.
     */
    private val executor by lazy { Executors.newCachedThreadPool() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * The value must be encodable by the channel's codec; the branches above pass only strings,
     * Longs or null.
     */
    private fun postSuccess(result: MethodChannel.Result, value: Any?) {
        mainHandler.post { replySuccess(result, value) }
    }

    private fun postError(result: MethodChannel.Result, e: Exception) {
        mainHandler.post { replyError(result, e) }
    }

    private fun postNotImplemented(result: MethodChannel.Result) {
        mainHandler.post { replyNotImplemented(result) }
    }

    private fun replySuccess(result: MethodChannel.Result, value: Any?) {
        result.success(value)
    }

    private fun replyError(result: MethodChannel.Result, e: Exception) {
        // The error code is fixed, the message is the exception's message and may be null, and no
        // details are sent.
        result.error("native_file_cache_error", e.message, null)
    }

    private fun replyNotImplemented(result: MethodChannel.Result) {
        result.notImplemented()
    }
}
