/*
 * Answers Flutter path queries from the app's internal files directory: "path:document" returns
 * that directory and "path:shared" returns its "shared" subdirectory, created on demand by
 * getSharedDir; any other method is reported as not implemented.
 */
package app.storage

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import top.brimetor.App

/**
 * 共享存储管理器
 * 用于管理应用默认的共享存储路径
 *
 * 默认路径：files/shared
 */
object SharedStorage {

    /**
     * 获取共享存储目录，不存在时创建
     *
     * @return 共享存储目录的 File 对象
     */
    fun getSharedDir(): File {
        // The directory is resolved from App.getApp() on each call rather than cached.
        val sharedDir = File(App.getApp().filesDir, "shared")
        if (!sharedDir.exists()) {
            sharedDir.mkdirs()
        }
        return sharedDir
    }

    /**
     * 处理路径查询请求
     *
     * @param call MethodChannel 调用对象
     * @param result MethodChannel 结果回调
     */
    fun handlePathCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "path:document" -> {
                val filesDir = App.getApp().filesDir
                result.success(filesDir.absolutePath)
            }

            "path:shared" -> {
                result.success(getSharedDir().absolutePath)
            }

            else -> result.notImplemented()

        }

    }
}
