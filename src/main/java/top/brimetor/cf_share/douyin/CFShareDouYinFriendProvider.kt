/*
 * Bridges Flutter method-channel calls to the Douyin open SDK: it initialises the SDK, reports
 * whether contact sharing is supported, and shares images or a web card. Share calls first build
 * CFShareData on Dispatchers.IO. Then share copies each image through ImageUtil, turns it into a
 * FileProvider content URI readable by the Douyin packages, and sends a contact or publish
 * request. The SDK's answer does not come back to share directly; it arrives through
 * onShareResponse or onContactShareResponse, which forward it to the listener kept in callback.
 * That listener owns the pending MethodChannel.Result, replies and then clears callback, so only
 * one share is awaited at a time.
 */
package top.brimetor.cf_share.douyin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory

import androidx.core.content.FileProvider

import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.brimetor.cf_share.CFShareResult
import top.brimetor.cf_share.CFShareResultCode
import util.ImageUtil
import top.brimetor.cf_share.models.CFShareData

import app.config.ManifestConfig

object CFShareDouYinFriendProvider {
  /**
   * Listener for the share in flight. share replaces it on every dispatched request, and each
   * callback class sets it back to null after replying.
   */
  var callback: ShareResponseListener? = null
  /**
   * Returns a content URI string for the file at path, with the extension taken as the text after
   * the last dot. For example, "/a/b.png" gives "png" and goes on to getFileUri, while "/a/b."
   * gives an empty extension and throws IllegalArgumentException.
   */
  private fun prepareShareUri(context: Context, path: String): String {
    val parts = path.split(".")
    if (parts.isEmpty()) throw IllegalArgumentException("读取拓展名错误")
    val extension = parts.last().trim()
    if (extension.isNotEmpty()) {
      val dirFile = File(context.getExternalFilesDir(null), "/sharedata")
      if (!dirFile.exists()) dirFile.mkdir()
      return getFileUri(context, File(path))
    } else {
      throw IllegalArgumentException("无效的拓展名$extension")
    }
  }

  fun handleMethodCall(
      context: Context,
      activity: Activity?,
      call: MethodCall,
      result: MethodChannel.Result
  ) {
    // Reads the client key from ManifestConfig, defaulting to an empty string, initialises the SDK
    // with it and replies true once initConfig returns.
    if (call.method == "douyin:init") {
      val clientKey = ManifestConfig.getInstance().getString("douyin/clientKey", "")
      DouYinOpenApiFactory.initConfig(
        DouYinOpenSDKConfig.Builder().clientKey(clientKey).context(context).build()
      )
      result.success(true)
    } else if (call.method == "douyin:isInstalled") {
      result.success(isShareSupported(activity))
    } else if (call.method == "douyin:friend_share") {
      // Parses the arguments on Dispatchers.IO, then returns to the main thread to share; a null
      // CFShareData replies paramsErr instead. Friend share passes type 0 (contact share), and
      // circle share below passes type 1 (publish share).
      GlobalScope.launch(Dispatchers.Main) {
        val data = withContext(Dispatchers.IO) {
          CFShareData.createFromV2(context, call.arguments as Map<String, Any>)
        }
        if (data == null) {
          result.success(CFShareResult(CFShareResultCode.paramsErr, "参数为空").toJson())
        } else {
          share(activity, data, 0, result)
        }
      }
    } else if (call.method == "douyin:circle_share") {
      GlobalScope.launch(Dispatchers.Main) {
        val data = withContext(Dispatchers.IO) {
          CFShareData.createFromV2(context, call.arguments as Map<String, Any>)
        }
        if (data == null) {
          result.success(CFShareResult(CFShareResultCode.paramsErr, "参数为空").toJson())
        } else {
          share(activity, data, 1, result)
        }
      }
    } else {
      result.notImplemented()
    }
  }

  /**
   * Without an activity no API instance can be created, so the answer is false.
   */
  fun isShareSupported(activity: Activity?): Boolean {
    return if (activity != null) {
      DouYinOpenApiFactory.create(activity).isAppSupportShareToContacts
    } else {
      return false
    }
  }

  /**
   * Forwards an SDK result to the pending listener; when no share is pending, callback is null and
   * the response is dropped.
   */
  fun onShareResponse(response: Share.Response) {
    callback?.onShareResponse(response)
  }

  fun onContactShareResponse(response: ShareToContact.Response) {
    callback?.onContactShareResponse(response)
  }

  /**
   * Replies paramsErr when activity is null. A data.type of 1 shares images, 2 shares a web card
   * to contacts, and any other value replies notImplemented. For a dispatched share, the reply is
   * left to the callback set at the end of each branch.
   */
  private fun share(
      activity: Activity?,
      data: CFShareData,
      type: Int?,
      result: MethodChannel.Result
  ) {
    if (activity == null) {
      result.success(
          CFShareResult(CFShareResultCode.paramsErr, "参数异常").toJson()
      )
      return
    }
    when (data.type) {
      1 -> {
        // Collects content URIs for the SDK; it is filled inside the coroutine, so decoding and
        // copying finish before any request is built.
        val array = arrayListOf<String>()
        GlobalScope.launch(Dispatchers.Main) {
          if (type == 0) {
            // Type 0 shares one image, resolved from imageData or image by getImagePath; type 1
            // shares every path in data.images. Each image is decoded, re-saved with
            // ImageUtil.saveBitmap and turned into a content URI, and a null from any step skips
            // that image.
            if (data.imageData != null || data.image != null) {
              val path = data.getImagePath(activity)
              if (path != null) {
                val bitmap = BitmapFactory.decodeFile(path)
                val uri = ImageUtil.saveBitmap(activity, bitmap)
                if (uri != null) {
                  val imgFile = ImageUtil.uriToFile(activity, uri)
                  if (imgFile != null) {
                    val contentUri = withContext(Dispatchers.IO) {
                      prepareShareUri(activity, imgFile.path)
                    }
                    array.add(contentUri)
                  }
                }
              }
            }
          } else if (type == 1 && data.images != null) {
            for (i in data.images.indices) {
              val path = data.images[i]
              val bitmap = BitmapFactory.decodeFile(path)
              val uri = ImageUtil.saveBitmap(activity, bitmap)
              if (uri != null) {
                val imgFile = ImageUtil.uriToFile(activity, uri)
                if (imgFile != null) {
                  val contentUri = withContext(Dispatchers.IO) {
                    prepareShareUri(activity, imgFile.path)
                  }
                  array.add(contentUri)
                }
              }
            }
          }
          // If no image got through, including when type is neither 0 nor 1, reply paramsErr and
          // return before callback is set, so no listener is registered for this call.
          if (array.size == 0) {
            result.success(
                CFShareResult(
                    CFShareResultCode.paramsErr,
                    "参数异常，没有找到可分享的图片"
                ).toJson()
            )
            return@launch
          }
          val douyinApi = DouYinOpenApiFactory.create(activity)
          val image = ImageObject()

          // Type 0 sends the images to a contact with ShareToContact.Request. Type 1 uses
          // Share.Request and sets shareToPublish only when isAppSupportShareToPublish is true.
          if (type == 0) {
            val request = ShareToContact.Request()
            image.mImagePaths = array
            val content = MediaContent()
            content.mMediaObject = image
            request.mMediaContent = content
            // Names DouYinEntryActivity as the local entry that the SDK's result is sent to.
            request.callerLocalEntry = DouYinEntryActivity::class.java.canonicalName
            douyinApi.shareToContacts(request)
          } else if (type == 1) {
            val request = Share.Request()
            if (douyinApi.isAppSupportShareToPublish) {
              // 如果宿主支持分享到发布，则设置shareToPublish为true
              request.shareToPublish = true
            }
            request.callerLocalEntry = DouYinEntryActivity::class.java.canonicalName
            image.mImagePaths = array
            val content = MediaContent()
            content.mMediaObject = image
            request.mMediaContent = content
            douyinApi.share(request)
          }
          // Set after the request is sent. MediaShareCallback handles both response kinds because
          // type 0 answers through onContactShareResponse and type 1 through onShareResponse.
          callback = MediaShareCallback(result)
        }
      }
      2 -> {
        val douyinContactApi = DouYinOpenApiFactory.create(activity)
        val mediaObject = ContactHtmlObject()
        // A missing url, description or title is passed as an empty string rather than null.
        mediaObject.setHtml(data.webUrl ?: "")
        mediaObject.setDiscription(data.description ?: "")
        mediaObject.setTitle(data.title ?: "")
        val request = ShareToContact.Request()
        request.htmlObject = mediaObject
        request.callerLocalEntry = DouYinEntryActivity::class.java.canonicalName
        douyinContactApi.shareToContacts(request)
        callback = ContactShareCallback(result)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * The authority must match the FileProvider declared as "<packageName>.fileprovider".
   * FLAG_GRANT_READ_URI_PERMISSION is granted to each of the three receiving packages. Returns ""
   * when context or uri is null.
   */
  private fun getFileUri(context: Context?, file: File): String {
    if (context != null) {
      // getUriForFile throws IllegalArgumentException when the file lies outside the paths
      // configured for that FileProvider.
      val uri = FileProvider.getUriForFile(
          context,
          "${context.packageName}.fileprovider",
          file
      )
      if (uri != null) {
        context.grantUriPermission("com.ss.android.ugc.aweme", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.grantUriPermission("com.ss.android.ugc.aweme.lite", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.grantUriPermission("com.ss.android.ugc.live", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
      }
    }
    return ""
  }

  /**
   * Replies for web-card shares, which go only through shareToContacts, so Share.Response is
   * ignored.
   */
  private class ContactShareCallback(private val result: MethodChannel.Result) : ShareResponseListener {
    override fun onContactShareResponse(response: ShareToContact.Response) {
      val code = response.errorCode
      // An errorCode of 20000 is taken as success. Any other code replies unKnow with the code and
      // message; for example, code 20001 with message "x" gives "code-20001:x". Clearing callback
      // afterwards stops a later response from replying to this Result again, which Flutter does
      // not allow.
      if (code == 20000) {
        result.success(CFShareResult(CFShareResultCode.ok, "").toJson())
      } else {
        result.success(CFShareResult(CFShareResultCode.unKnow, "code-$code:${response.errorMsg}").toJson())
      }
      callback = null
    }

    override fun onShareResponse(response: Share.Response) {}

  }

  /**
   * Replies for image shares; both handlers apply the same 20000 rule and clear callback after
   * replying.
   */
  private class MediaShareCallback(private val result: MethodChannel.Result) : ShareResponseListener {
    override fun onContactShareResponse(response: ShareToContact.Response) {
      val code = response.errorCode
      if (code == 20000) {
        result.success(CFShareResult(CFShareResultCode.ok, "").toJson())
      } else {
        result.success(CFShareResult(CFShareResultCode.unKnow, "code-$code:${response.errorMsg}").toJson())
      }
      callback = null
    }

    override fun onShareResponse(response: Share.Response) {
      val code = response.errorCode
      if (code == 20000) {
        result.success(CFShareResult(CFShareResultCode.ok, "").toJson())
      } else {
        result.success(CFShareResult(CFShareResultCode.unKnow, "code-$code:${response.errorMsg}").toJson())
      }
      callback = null
    }

  }
}
