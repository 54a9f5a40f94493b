/*
 * Turns technical events into JSON records, hands them to a DataReporter that buffers them in
 * files, and posts batches passed to upload over OkHttp. track drops calls from non-main processes
 * and blank names, caches calls made before the analysis helper is initialized as pending calls,
 * and otherwise builds a TEvent and pushes its UTF-8 JSON bytes. upload checks the report URL and
 * data, then runs postEvents on an IO coroutine, which wraps the batch in an events object,
 * optionally encrypts it, and reports success or failure for the batch key back to the reporter.
 * The HTTP client and the reporter are built lazily on first use, so the reporter's directory and
 * settings are only set up the first time track reaches push or postEvents reports a result.
 */
package top.brimetor.cf_base_analysis.tech

import android.content.Context
import com.dorrolia.datareporter.DataReporter
import com.dorrolia.datareporter.IReport
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import logging.Logger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import top.brimetor.cf_base_analysis.encrypt
import top.brimetor.cf_base_analysis.toUtf8Bytes
import top.brimetor.cf_base_analysis.CFAnalysisHelper
import top.brimetor.cf_base_analysis.PendingCall
import top.brimetor.cf_base_analysis.PendingCallCache

/**
 * 默认的技术事件跟踪实现类
 *
 * 负责处理技术事件的跟踪、存储和上报。实现了[IReport]接口用于数据上报，
 * 以及[EventTracker]接口用于事件跟踪。
 *
 * 特性：
 * - 自动管理数据上报器的生命周期
 * - 支持数据加密
 * - 实现了重试机制和错误处理
 *
 * @property reportUrlGetter 获取上报地址的函数
 * @property useAesGetter 获取是否使用AES加密的函数
 */
internal class DefaultTEventTracker(
    reportUrlGetter: () -> String?,
    useAesGetter: () -> Boolean,
) : IReport, EventTracker, CoroutineScope by MainScope() {

    /** 获取上报地址的函数引用 */
    private val reportUrlProvider = reportUrlGetter

    /** 获取是否使用AES加密的函数引用 */
    private val useAesProvider = useAesGetter

    /** 获取上报地址 */
    private val reportUrl: String? get() = reportUrlProvider.invoke()

    /** 是否使用AES加密 */
    private val isAesEnabled: Boolean get() = useAesProvider.invoke()

    /**
     * 事件跟踪方法
     *
     * 检查调用进程、事件有效性和分析组件初始化状态，
     * 然后将事件数据推送到数据上报器进行处理
     *
     * @param event 事件名称
     * @param data 事件数据
     *
     * 注意事项：
     * 1. 只在主进程中跟踪事件
     * 2. 事件名称不能为空
     * 3. 分析组件未初始化时缓存事件
     */
    override fun track(event: String, data: Map<String, Any>) {
        if (!CFAnalysisHelper.instance.isMainProcess()) {
            Logger.tag("DefaultTEventReporter").info("skip tech track in non-main process, event=%s", event)
            return
        }
        if (event.trim().isBlank()) {
            Logger.tag("DefaultTEventReporter").info("empty event name, skip track.")
            return
        }
        // data.toMap() stores a copy, so later changes to the caller's map do not alter the cached
        // call, and the timestamp records when the event was first tracked.
        if (!CFAnalysisHelper.instance.isInitialized()) {
            PendingCallCache.cachePending(
                call = PendingCall.TrackT(event, data.toMap(), System.currentTimeMillis())
            )
            Logger.tag("DefaultTEventReporter").info("analysis not ready, cache trackT event=%s", event)
            return
        }

        // 从依赖容器获取Context
        val context: Context = CFAnalysisHelper.getContext()
        // Each call consumes one global sequence number from SeqIdManager.nextTtSeqId, even if the
        // event is then rejected below.
        val eventEntity = TEvent.Factory.createEvent(context, event, data)
        // Rejects a blank name or a negative seqID; createEvent always replaces the base
        // template's -1.
        if (eventEntity.isInvalid()) {
            Logger.tag("DefaultTEventReporter").info("invalid event, skip track.")
            return
        }
        // 将事件数据转换为字节数组并推送到上报器
        reporter.push(eventEntity.toJsonString().toUtf8Bytes())
    }

    /**
     * 数据上传方法
     *
     * 处理数据上传的核心逻辑，包括数据加密和HTTP请求发送
     *
     * @param key 数据上传的标识
     * @param data 要上传的数据数组
     *
     * 注意事项：
     * 1. 检查URL是否有效
     * 2. 检查数据是否为空
     * 3. 在协程中异步执行上传操作
     */
    override fun upload(key: Long, data: Array<ByteArray>) {
        // The URL provider is invoked on every upload, so a changed URL applies to the next batch;
        // the local copy keeps the checked value for the coroutine.
        val url = reportUrl
        if (url.isNullOrBlank()) {
            Logger.tag("DefaultTEventReporter").info("reportUrl is null or blank, skip upload")
            return
        }
        // A skipped batch returns without calling uploadSucess or uploadFailed for its key.
        if (data.isNullOrEmpty()) {
            Logger.tag("DefaultTEventReporter").info("data is null or empty, skip upload")
            return
        }
        // 在IO线程中异步执行上传操作
        launch(Dispatchers.IO) {
            // postEvents blocks on execute(), which is why it runs on Dispatchers.IO inside this
            // object's MainScope rather than on the caller's thread.
            postEvents(url, data, key)
        }
    }

    /**
     * 批量数据上传方法
     *
     * 将数据批量上传到指定URL，包含加密和错误处理
     *
     * @param url 上传地址
     * @param data 要上传的数据数组
     * @param key 数据上传的标识
     *
     * 处理流程：
     * 1. 将事件数据转换为JSON格式
     * 2. 根据配置选择是否进行AES加密
     * 3. 构建HTTP请求
     * 4. 发送请求并处理响应
     * 5. 处理成功和失败的情况
     */
    private fun postEvents(url: String, data: Array<ByteArray>, key: Long) {
        // The body is encrypted only when the provider returns true, and the AESEnable header
        // tells the server which form it receives. The provider is read once for both.
        val aes = isAesEnabled
        // Two stored events become {"events":[{...},{...}]}, and with AES on, that whole text is
        // encrypted as one string rather than each event separately.
        val bodyText = if (aes) {
            EventBatchJson.toEventsJson(data = data).encrypt()
        } else {
            EventBatchJson.toEventsJson(data = data)
        }
        // The content type stays JSON even when the body is encrypted text; only the AESEnable
        // header tells the two forms apart.
        val request = Request.Builder()
            .header(name = "AESEnable", value = if (aes) "YES" else "NO")
            .url(url.toHttpUrl())
            .post(bodyText.toRequestBody("application/json;charset=UTF-8".toMediaType()))
            .build()
        try {
            // execute() is synchronous and use closes the response on every path; any 2xx code
            // counts as success, and every other code marks the key as failed.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    reporter?.uploadSucess(key)
                    Logger.tag("DefaultTEventReporter")
                        .info("report success, url: $url, key: $key, code: ${response.code}")
                } else {
                    reporter?.uploadFailed(key)
                    Logger.tag("DefaultTEventReporter")
                        .info("report failed, url: $url, key: $key, code: ${response.code}")
                }
            }
        } catch (e: Throwable) {
            // Connection errors, timeouts from the client limits and any other Throwable thrown
            // inside the try all mark this batch key as failed.
            reporter?.uploadFailed(key)
            Logger.tag("DefaultTEventReporter")
                .error(e, "report failed, url: $url, data: $data, key: $key")
        }
    }

    /**
     * HTTP客户端实例
     * 用于发送HTTP请求
     */
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    /**
     * 数据上报器实例
     * 用于数据的存储和上报管理
     */
    private val reporter: DataReporter by lazy { createReporter() }

    /**
     * createReporter is an extension on the tracker, so from inside the companion it can still
     * pass the tracker instance itself to DataReporter.
     */
    private companion object {
        /**
         * 创建OkHttp客户端
         *
         * 配置HTTP客户端的超时时间
         *
         * @return 配置好的OkHttp客户端
         */
        private fun createHttpClient(): OkHttpClient {
            // Connect, read and the whole call are capped at 3, 10 and 15 seconds, so one upload
            // holds an IO thread for about 15 seconds at most.
            return OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS) // 连接超时
                .readTimeout(10, TimeUnit.SECONDS)   // 读取超时
                .callTimeout(15, TimeUnit.SECONDS)   // 调用超时
                .build()
        }

        /**
         * 创建数据上报器
         *
         * 配置并初始化数据上报器，事件文件存放在应用files目录下的t_events中
         *
         * @return 配置好的数据上报器
         */
        private fun DefaultTEventTracker.createReporter(): DataReporter {
            // 从依赖容器获取Context
            val context: Context = CFAnalysisHelper.getContext()
            // Event files live under filesDir/t_events; mkdirs runs only when the directory is
            // missing.
            val dir = File(context.filesDir, "t_events")
            if (!dir.exists()) dir.mkdirs()
            // The package name fills two of the arguments, and this tracker, the IReport
            // implementation, is passed as the last one.
            val report = DataReporter.makeDataReporter(context.packageName, dir.absolutePath, context.packageName, this)

            // 30L * 24 * 60 * 60L = 2,592,000, the number of seconds in 30 days; the L suffixes
            // keep the product a Long.
            report.setExpiredTime(30L * 24 * 60 * 60L)
            report.setReportCount(50)
            report.setReportingInterval(1_000L)
            // 1024 * 1024 = 1,048,576.
            report.setFileMaxSize(1024 * 1024)
            report.setRetryInterval(3)
            // start() is called only after every setter has been applied.
            report.start()
            return report
        }
    }
}
