/*
 * Bridges the app to the WeChat Open SDK through one process-wide object: initWechat creates and
 * registers the IWXAPI once and keeps it for all later calls, and the auth, share and mini-program
 * methods check it before sending anything. Answers from WeChat enter through handleIntent, which
 * passes the intent to the SDK along with an event handler. That handler reaches handleResponse,
 * which picks a handler by response type and turns the answer into a WxResult. Every result,
 * including failures found before a request is sent, goes to the registered WxCallback list
 * through notifyCallbacks, which delivers it on the main thread. initWechat must run first, or the
 * request methods report failure.
 */
package top.brimetor.cf_wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import top.brimetor.cf_base_log.CfBaseLogger
import top.brimetor.cf_wechat.model.ShareData
import top.brimetor.cf_wechat.model.WxResult

import callback.WxCallback

/**
 * Holds state shared by the whole process: the single SDK handle and the listener list.
 */
object WechatInstance {

    /**
     * Stays null until initWechat finishes and is set only as its last step, so a second init call
     * finds it non-null and returns early.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Copy-on-write, so adding or removing a callback on one thread never disturbs an iteration in
     * notifyCallbacks, which walks a snapshot.
     */
    private val callbacks = CopyOnWriteArrayList<WxCallback>()

    /**
     * 初始化sdk
     */
    fun initWechat(context: Context, appId: String) {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "initWechat: $appId")
        // Only the first call creates the API; later calls are logged and ignored, even with a
        // different appId.
        if (wxApi != null) {
            CfBaseLogger.getInstance().logErrorWithTag("cf_wechat", "initWechat more than once")
            return
        }
        // This local val shadows the field, so the receivers below capture this instance, and the
        // field is published only after the receiver is registered.
        val wxApi = WXAPIFactory.createWXAPI(context, appId)
        // The boolean from registerApp is only logged; a false result does not stop
        // initialization.
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "registerApp($appId): ${wxApi.registerApp(appId)}")
        // Below API 33 the ContextCompat overload with its compat flag is used, and from 33 on the
        // platform overload is called directly. In both cases the receiver is exported so a
        // broadcast from another app can reach it, and it re-runs registerApp on each refresh
        // broadcast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(
                context,
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "registerApp($appId) from content receiver: ${wxApi.registerApp(appId)}")
                    }
                },
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
                ContextCompat.RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "registerApp($appId) from content receiver: ${wxApi.registerApp(appId)}")
                    }
                },
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
                Context.RECEIVER_EXPORTED
            )
        }
        WechatInstance.wxApi = wxApi
    }

    private fun notifyCallbacks(action: WxCallback.() -> Unit) {
        // Answers reach Flutter on the main thread: a call from another thread (share runs on IO) is posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { notifyCallbacks(action) }
            return
        }
        // Runs the action on each callback in the order they were added; with no callbacks
        // registered, the result is dropped.
        callbacks.forEach { it.action() }
    }

    /**
     * 检查是否安装
     */
    fun isAppInstalled(ignore: Context): Boolean {
        // Returns false before initWechat as well as when WeChat is absent, so callers see both
        // cases the same way.
        val installed = wxApi?.isWXAppInstalled ?: false
        CfBaseLogger.getInstance().infoWithTag("cf_wechat", "isAppInstalled: $installed")
        return installed
    }

    /**
     * 开始登录授权
     */
    fun startAuth(context: Context) {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "开始授权登录微信，auth")
        val appInstalled = isAppInstalled(context)
        // takeIf turns "not installed" into null, so both failure cases fall through to the run
        // block below.
        wxApi
            .takeIf { appInstalled }
            ?.let { wxApi ->
                SendAuth.Req().run {
                    scope = "snsapi_userinfo"
                    val pending = wxApi.sendReq(this)
                    CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "sendReq() return: $pending")
                    // A true return only means the request was handed off, and the real outcome
                    // arrives later through handleResponse; a false return is reported at once
                    // with code -10003.
                    if (!pending) {
                        notifyCallbacks { onAuthResult(WxResult.failure(-10003, "授权失败")) }
                    }
                }
            }
            ?: run {
                CfBaseLogger.getInstance().logErrorWithTag("cf_wechat", "auth error: wxApi=> $wxApi, appInstalled=> $appInstalled")
                // The code tells the two cases apart: -10001 when initWechat never ran, -10002
                // when the SDK exists but WeChat is not installed.
                notifyCallbacks {
                    onAuthResult(
                        WxResult.failure(
                            code = if (wxApi == null) {
                                -10001
                            } else {
                                -10002
                            },
                            msg = "授权失败"
                        )
                    )
                }
            }
    }

    /**
     * Appends the current millis to type, so "miniProgram" at time 1234 gives "miniProgram1234"; a
     * null type gives just "1234".
     */
    private fun buildTransaction(type: String?): String {
        return if (type == null) {
            System.currentTimeMillis().toString()
        } else {
            type + System.currentTimeMillis()
        }
    }

    /**
     * 微信客户端支持的 API 版本是否达到要求
     */
    private fun isApiSupported(): Boolean {
        // True only when the SDK is initialized and the client's reported API level is at least
        // the threshold; in every other case it is false.
        return wxApi
            ?.takeIf { it.wxAppSupportAPI >= 0x27000D00 }
            ?.run { true }
            ?: false
    }

    /**
     * 是否支持分享本地图片
     */
    private fun isLocalImageAllowed() = true

    private fun handleAuthResponse(resp: SendAuth.Resp) {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "handleAuthCallback：resp：${resp.describeSendAuthResp()}")
        // Each branch keeps resp.errCode as the result code; only the message and the data differ.
        val wxResult = when (resp.errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户拒绝授权
                WxResult().apply {
                    this.code = resp.errCode
                    this.msg = "授权取消"
                }
            }
            BaseResp.ErrCode.ERR_OK -> {
                // 用户同意
                WxResult().apply {
                    this.code = resp.errCode
                    this.msg = "授权成功"
                    // Only the success branch carries data: the authorization code under the key
                    // authCode.
                    this.data = mapOf(
                        "authCode" to resp.code
                    )
                }
            }
            else -> {
                WxResult().apply {
                    this.code = resp.errCode
                    this.msg = "授权失败"
                }
            }
        }
        notifyCallbacks { onAuthResult(wxResult) }
    }

    private fun handleShareResponse(context: Context, resp: SendMessageToWX.Resp) {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "微信分享回调：data：$resp")
        // errCode 0-成功  -1-错误  -2-取消
        val wxResult = if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Share cache files are cleared only on success; on cancel or error they are left in
            // place.
            ShareFileHelper.clearShareCache(context)
            WxResult.success("分享成功")
        } else {
            WxResult.failure(resp.errCode, "分享失败")
        }
        notifyCallbacks { onShareResult(wxResult) }
    }

    private fun handlePayResponse(resp: PayResp) {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "微信支付回调：resp：$resp")
        val wxResult = when (resp.errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 取消支付
                WxResult().apply {
                    this.code = resp.errCode
                    this.msg = "支付取消"
                }
            }
            BaseResp.ErrCode.ERR_OK -> {
                // 支付成功
                WxResult().apply {
                    this.code = resp.errCode
                    this.msg = "支付成功"
                }
            }
            else -> {
                WxResult().apply {
                    // Unlike auth, any other pay error is reported as -1 rather than the raw
                    // errCode.
                    this.code = -1
                    this.msg = "支付失败"
                }
            }
        }.apply {
            // This is applied after the when, so every branch, cancel and failure included,
            // carries prepayId, returnKey and extData.
            data = mapOf(
                "prepayId" to resp.prepayId,
                "returnKey" to resp.returnKey,
                "extData" to resp.extData
            )
        }
        notifyCallbacks { onPayResult(wxResult) }
    }

    fun getApi(): IWXAPI? {
        return wxApi
    }

    /**
     * 处理微信的回调
     */
    fun handleResponse(context: Context, resp: BaseResp?) {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "收到微信回调 handleResponse => ${resp?.run { describeBaseResp() }}")
        // A null response is logged and then dropped with no callback.
        if (resp == null) {
            return
        }
        when {
            resp is SendAuth.Resp -> handleAuthResponse(resp)
            resp is PayResp -> handlePayResponse(resp)
            resp is SendMessageToWX.Resp -> handleShareResponse(context, resp)
            // Mini-program launch responses are matched but produce no callback; any other
            // response type also falls through silently.
            resp is WXLaunchMiniProgram.Resp -> {

            }
        }
    }

    // 不处理微信发起的请求
    fun handleRequest(req: BaseReq?) {
    }

    fun handleIntent(eventHandler: IWXAPIEventHandler, intent: Intent?): Boolean {
        // This is null when the SDK is not initialized, and the equality check turns that into
        // false; true means the SDK accepted the intent and dispatched it to eventHandler.
        val result = wxApi?.handleIntent(intent, eventHandler)
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "handleIntent: $intent, result: $result")
        return result == true
    }

    fun openMiniProgram(
        userName: String,
        path: String
    ): Boolean {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "openMini userName:$userName, path:$path")
        if (wxApi == null) {
            CfBaseLogger.getInstance().logErrorWithTag("cf_wechat", "openMini error: wxApi is null")
            return false
        }

        // 跳转小程序
        val req = WXLaunchMiniProgram.Req()
        /**
         * 填小程序原始id
         */
        req.userName = userName
        /**
         * 填小程序页面的路径
         */
        req.path = path
        /**
         * 可选打开 开发版，体验版和正式版
         */
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        // Returns only whether sendReq accepted the request, since launch responses produce no
        // callback in handleResponse.
        return wxApi?.sendReq(req) == true
    }

    fun share(context: Context, data: ShareData, sharePlatform: SharePlatform) {
        CfBaseLogger.getInstance().logInfoWithTag("cf_wechat", "发起微信分享")
        // Runs on the IO dispatcher so bitmap loading and cache-file writes stay off the main
        // thread; notifyCallbacks posts the share callbacks fired from this block to main.
        MainScope().launch(Dispatchers.IO) {
            // Same guard as startAuth, but this failure carries no specific code.
            if (getApi() == null || !isAppInstalled(context)) {
                notifyCallbacks {
                    onShareResult(WxResult.failure(msg = "分享失败"))
                }
                return@launch
            }
            val request = SendMessageToWX.Req()
            val message: WXMediaMessage?

            // 判断分享的场景
            request.scene = if (sharePlatform == SharePlatform.WechatCircle) {
                SendMessageToWX.Req.WXSceneTimeline
            } else {
                SendMessageToWX.Req.WXSceneSession
            }

            // 初始化 Wx.Msg 对象
            when (data.type) {
                0 -> {
                    // 分享文本消息
                    val textObj = WXTextObject()
                    textObj.text = data.text ?: ""

                    message = WXMediaMessage()
                    message.mediaObject = textObj
                    message.description = data.description ?: ""
                }
                1 -> {
                    // 分享图片消息
                    message = WXMediaMessage().apply {
                        this.title = data.title ?: ""
                        this.description = data.description ?: ""
                        this.setThumbImage(data.loadThumbBitmap())
                    }
                    val bitmap = data.loadImageBitmap()
                    // byteCount is the in-memory pixel size, so a 1080x1920 ARGB_8888 bitmap
                    // (about 8.3 MB) passes the 1 MiB limit and is written to cache and shared by
                    // path instead of by bytes.
                    val imageObject: WXImageObject? = if (bitmap != null && bitmap.byteCount > 1024 * 1024) {
                        // 保存分享图片到缓存目录
                        val filePath = ShareFileHelper.saveBitmapToCache(context, bitmap)
                        // When the client is new enough, a content URI from grantFileUri is
                        // passed; otherwise the plain file path is used.
                        if (isApiSupported() && isLocalImageAllowed()) {
                            // 构造 path uri
                            val fileUri = ShareFileHelper.grantFileUri(context, filePath)
                            // path uri 作为分享图片对象
                            WXImageObject().apply { setImagePath(fileUri) }
                        } else {
                            // 如果不兼容就传递文件路径
                            WXImageObject().apply { setImagePath(filePath) }
                        }
                    } else {
                        // 直接使用内存中的图片
                        bitmap?.let {
                            WXImageObject(it)
                        }
                    }
                    // If the image failed to load, imageObject is null and is assigned as is.
                    message.mediaObject = imageObject
                }
                2 -> {
                    // 分享网页链接
                    val webpageObject = WXWebpageObject().apply {
                        webpageUrl = data.url ?: ""
                    }
                    message = WXMediaMessage(webpageObject).apply {
                        description = data.description ?: ""
                        title = data.title ?: ""
                        // 发送缩略图
                        setThumbImage(data.loadThumbBitmap())
                    }
                }
                3 -> {
                    // 分享小程序
                    val miniProgramObj = WXMiniProgramObject().apply {
                        // 小程序网页类型连接（配置低版本链接，系统自动跳转）
                        webpageUrl = data.url
                        // 小程序类型：2 为体验版，0 为正式版
                        miniprogramType = if (data.isMiniTest) 2 else 0
                        // 小程序原始id
                        userName = data.wxMiniId
                        // 小程序页面路径（带参数）
                        path = data.wxMiniPath
                    }
                    message = WXMediaMessage(miniProgramObj).apply {
                        description = data.description ?: ""
                        title = data.title ?: ""
                        setThumbImage(data.loadThumbBitmap())
                    }
                    // Only mini-program shares set a transaction, built from the "miniProgram"
                    // prefix plus the current time.
                    request.transaction = buildTransaction("miniProgram")
                }
                else -> {
                    // 其他无法分享
                    message = null
                }
            }
            // 如果分享的消息类型为空或者不支持则返回错误
            message ?: kotlin.run {
                notifyCallbacks {
                    onShareResult(WxResult.failure(msg = "不支持的消息类型"))
                }
                return@launch
            }
            request.message = message
            // 发送分享消息到微信，开始分享；只有发送消息不报错才会继续走回调
            val pending = getApi()?.sendReq(request) ?: false
            if (!pending) {
                notifyCallbacks {
                    onShareResult(WxResult.failure(msg = "分享失败"))
                }
            }
        }
    }

    fun addCallback(callback: WxCallback){
        // A callback stays registered until removeCallback is called; adding the same instance
        // twice makes it receive each result twice.
        callbacks.add(callback)
    }

    fun removeCallback(callback: WxCallback){
        // Removes a single occurrence, so an instance added twice must be removed twice.
        callbacks.remove(callback)
    }
}
