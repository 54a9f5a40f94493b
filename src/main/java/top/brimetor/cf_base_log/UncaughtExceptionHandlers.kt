package top.brimetor.cf_base_log

/**
 * 默认未捕获异常处理器：
 * 1) handleUncaught：记录未捕获异常，再交给原有 handler
 * 2) installUncaughtHandler：保存原有默认 handler，安装新 handler 并链式回调
 */
object UncaughtExceptionHandlers {

    /**
     * 处理未捕获的线程异常：
     * - 使用传入的 logger 通过 infoWithTag 记录堆栈
     * - 随后调用原有的默认处理器（可能 null）
     */
    fun handleUncaught(logger: CfBaseLogger, defaultHandler: Thread.UncaughtExceptionHandler?, t: Thread, ex: Throwable) {
        // The crash is logged before delegating, because the chained handler may end the process.
        logger.infoWithTag("JavaException", "unhandled exception in Thread ${t.name}:\n${ex.stackTraceToString()}")
        // 链式回调，保留默认处理
        defaultHandler?.uncaughtException(t, ex)
    }

    /**
     * 安装默认的未捕获异常处理器：
     * - 捕获并保存当前默认 handler（可能为 null）
     * - 设置自定义 handler，内部调用 handleUncaught 记录日志，并链式回传 defaultHandler
     */
    @JvmStatic
    fun installUncaughtHandler(logger: CfBaseLogger) {
        // The previous handler is captured once, at install time. Installing twice chains onto the
        // first install, so each crash is logged twice.
        val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, ex ->
            handleUncaught(logger, defaultHandler, t, ex)
        }
    }
}
