/*
 * Base for an analytics sink that stores events through a DataReporter and posts batches over
 * HTTP. start() creates the reporter in a folder per tag, reads the AES switch, observes the
 * process lifecycle so that foreground and background changes call reaWaken, and registers with
 * CFAnalysisHelper. upload receives stored byte records, has the subclass's encodeData build JSON,
 * optionally encrypts it and hands it to postReport on an IO coroutine. The result of each post
 * goes back to the reporter by key and, through CFAnalysisHelper, to providers with the same tag.
 */
package top.brimetor.cf_base_analysis

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorrolia.datareporter.DataReporter
import com.dorrolia.datareporter.IReport
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.closeQuietly
import org.json.JSONObject
import top.brimetor.cf_base_deviceinfo.DeviceInfo
import payload.PayloadProcessor
import app.config.ManifestConfig

abstract class AnalysisProvider : IReport,LifecycleEventObserver{

    private var reporter: DataReporter? = null
    /**
     * Set only in start(). It controls both the AESEnable header and whether upload encrypts the
     * body, so the two stay consistent.
     */
    private var aesEnabled = false
    /**
     * Created on the first post. Only the connect timeout is set, to 3 seconds; the other timeouts
     * keep the OkHttp defaults.
     */
    private val httpClientLazy = lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    val httpClient: OkHttpClient get() = httpClientLazy.value


    /**
     * execute() blocks the calling thread, which is why upload runs this on an IO coroutine.
     * rawData is the plain JSON used for query parameters, ids and the log line. reportData is the
     * body actually sent and may be encrypted. key names the batch for the reporter.
     */
    fun postReport(rawData: String, reportData: String, key: Long) {
        val requestBuilder = Request.Builder()
            .header("AESEnable", if (aesEnabled) "YES" else "NO")

        val urlBuilder = getUrl().toHttpUrl().newBuilder()
        collectProperties(rawData).forEach { (k, v) ->
            urlBuilder.addQueryParameter(k, v.toString())
        }

        val request = requestBuilder
            .url(urlBuilder.build())
            .post(reportData.toRequestBody("application/json;charset=UTF-8".toMediaType()))
            .build()

        Logger.tag(getTag())
            .info("开始上报数据: --> ${rawData.replace("\n", "")}, 公参：${request.url}")
        try {
            val res = httpClient.newCall(request).execute()
            // Any 2xx status counts as success. The ids are taken from the plain batch, not from
            // the possibly encrypted body.
            if (res.isSuccessful) {
                reporter?.uploadSucess(key)
                CFAnalysisHelper.notifyReportSuccess(parseIds(rawData), getTag())
            } else {
                reporter?.uploadFailed(key)
                CFAnalysisHelper.notifyReportFailed(getTag())
            }
            res.closeQuietly()
        } catch (e: Throwable) {
            reporter?.uploadFailed(key)
            CFAnalysisHelper.notifyReportFailed(getTag())
            Logger.tag(getTag())
                .error(e, "上报数据, 请求出现异常:${e.message + " ---- " + e.cause?.message}")
        }
    }

    /**
     * Collects the non-empty id of each object in datas, in order. A missing datas array or
     * non-object entries give fewer ids, or none, rather than an error.
     */
    fun parseIds(rawData: String): MutableList<CharSequence> = mutableListOf<CharSequence>().apply {
        val array = rawData.parseObject().optJSONArray("datas") ?: return@apply
        for (index in 0 until array.length()) {
            val id: CharSequence = array.optJSONObject(index)?.optString("id") ?: ""
            if (id.isNotEmpty()) {
                add(id)
            }
        }
    }
    open fun onReportFailed(){
        Logger.tag(getTag()).info("上报数据失败")
    }
    open fun onReportSuccess(ids: List<CharSequence>) {
        Logger.tag(getTag()).info("上报数据成功")
    }

    /**
     * Set first thing in start(), even if the setup after it throws. upload and onStateChanged do
     * nothing while it is false.
     */
    private var started = false

    open fun start() {
        try {
            started = true
            val context = CFAnalysisHelper.getContext()
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            // Each provider stores its data in its own folder named by its tag.
            val directory = File(context.filesDir, getTag())
            directory.mkdirs()
            reporter = DataReporter.makeDataReporter(
                context.packageName,
                directory.absolutePath,
                context.packageName,
                this,
            )

            val manifestConfig = ManifestConfig.sharedInstance

            aesEnabled = manifestConfig.getBoolean("cf_base_analysis/shushu/aes")

            reporter?.apply {
                setExpiredTime(2592000L)
                setReportCount(50)
                setReportingInterval(1000L)//1000ms上报一次;
                setFileMaxSize(1024 * 1024) //文件最大1M;
                setRetryInterval(3)
                start()
            }
        } catch (e: Throwable) {
            Logger.tag(getTag())
                .info("初始化:${getTag()}失败:${e.message}")
        }
        // Registration happens only if makeDataReporter returned. A later failure, such as reading
        // the AES flag, leaves the reporter set and the provider registered, with aesEnabled still
        // false and the reporter's settings and start() skipped.
        this.reporter?.let {
            CFAnalysisHelper.registerProvider(getTag(), this)
            reporter?.reaWaken()
        }
    }

    fun getReporter(): DataReporter? {
        return reporter
    }

    abstract fun getTag(): String

    fun encrypt(aesEncrypt: String): String? {
        return aesEncrypt.encrypt()
    }

    open fun onEvent(name: String, args: Map<String, Any?>?) {

    }

    open fun onUserProperties(userID: String, args: Map<String, Any?>) {

    }

    open fun onUserEvent(userID: String, name: String, args: Map<String, Any?>?) {

    }

    /**
     * Starts from the device info map and overlays the common parameters from the newest datas
     * entry whose properties pass PayloadProcessor.matches. Properties are taken from the entry
     * itself or from its event object. Example: if entries 0 and 2 match, only entry 2's values
     * are copied. With no match, only device info is returned.
     */
    fun collectProperties(rawData: String): MutableMap<String, Any?> =
        DeviceInfo.getDeviceInfo().toMutableMap<String, Any?>().apply {
            val array = rawData.parseObject()
                .optJSONArray("datas") ?: return@apply
            //从最后一条数据往前查找公参
            for (index in array.length() - 1 downTo 0) {
                val obj = array.optJSONObject(index)
                val props = obj?.optJSONObject("properties")
                    ?: obj?.optJSONObject("event")?.optJSONObject("properties")
                props?.let {
                    //命中则复制其中的公参
                    if (PayloadProcessor.matches(props)) {
                        val keys = PayloadProcessor.publicParamKeys()
                        for (key in keys) {
                            this[key] = props[key]
                        }
                        return@apply
                    }
                }
            }
        }

     /**
      * Returns without posting, and without telling the reporter about the key, when the URL is
      * blank, start() has not run, data is null, or encoding gives null. The base encodeData
      * returns null, so a subclass must override it to send anything.
      */
     override fun upload(key: Long, data: Array<ByteArray>?) {
        if (getUrl().isBlank()) {
            Logger.tag(getTag()).info("上报地址不可用")
            return
        }
        if (!started) {
            Logger.tag(getTag()).info("用户未同意隐私，不上报事件")
            return
        }
        if (data == null) {
            Logger.tag(getTag()).info("数据转换前 ---> 事件数据为空?")
            return
        }


        val json = encodeData(data)

        val rawData = json?.toString(0)

        val reportData = if(rawData != null){
            //上报前加密
            if (aesEnabled) {
                encrypt(rawData)
            } else {
                rawData
            }
        }else{
            null
        }



        if (reportData == null) {
            Logger.tag(getTag()).info("数据转换后 ---> 事件数据为空?")
            return
        }

        //切换到子线程上报
        kotlinx.coroutines.MainScope().launch(Dispatchers.IO) {
            postReport(rawData!!, reportData, key)
        }
    }

    open fun encodeData(data: Array<ByteArray>): JSONObject?{
        return null
    }

    abstract fun getUrl():String

    /**
     * Both moving to the foreground and moving to the background wake the reporter; other
     * lifecycle events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if(!started){
            return
        }
        if(event == Lifecycle.Event.ON_STOP){
            //应用进入后台
            Logger.tag(getTag()).info("应用进入后台,开始上报数据?")
            reporter?.reaWaken()
        }else if(event == Lifecycle.Event.ON_START){
            //应用进入前台
            Logger.tag(getTag()).info("应用进入前台,开始上报数据")
            reporter?.reaWaken()
        }
    }
}
