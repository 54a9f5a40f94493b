/*
 * Bridges Flutter method calls to Tencent Cloud Infinite content-audit requests for single images,
 * image batches and text. Each entry point parses the argument map with ModerationRequestParser,
 * builds a CIService from the credentials and region it carries plus the stored Context, and
 * starts an async audit. A one-shot callback then replies to Flutter with a map. The only shared
 * state is the weak Context reference, so setContext must run before any audit can be sent;
 * without it each entry point replies at once with an error map. Replies go through result.success
 * even on failure, with a non-empty "error" field.
 */
package telvadex

import android.content.Context
import android.util.Base64

import com.example.cf_upload.model.BaseDataMode
import com.example.cf_upload.model.ImageCheckData
import com.tencent.cos.xml.CIService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.model.ci.SensitiveContentRecognitionRequest
import com.tencent.cos.xml.model.ci.audit.PostImagesAuditRequest
import com.tencent.cos.xml.model.ci.audit.PostImagesAuditResult
import com.tencent.cos.xml.model.ci.audit.PostTextAuditRequest
import com.tencent.cos.xml.model.ci.audit.TextAuditResult
import com.tencent.cos.xml.model.tag.audit.post.PostImagesAudit
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.tencent.qcloud.core.auth.StaticCredentialProvider

import io.flutter.plugin.common.MethodChannel

import java.lang.ref.WeakReference
import java.nio.charset.Charset

import moderation.ImageAuditScores
import moderation.ModerationRequestParser

/**
 * Runs image and text content audits and reports the outcome back to Flutter.
 */
object CosAuditor {

    /**
     * Weak, so holding the Activity here does not keep it alive; once it is cleared or collected,
     * createService returns null.
     */
    private var contextRef: WeakReference<Context?>? = null

    /**
     * Builds a new service for every call from the per-request credentials; returns null only when
     * no Context is available.
     */
    fun createService(data: BaseDataMode?): CIService? {
        val secretId = data?.secretId
        val secretKey = data?.secretKey
        val token = data?.token
        // A missing startTime becomes 0, but expiredTime has no default: the !! below throws a
        // NullPointerException when it or data is null.
        val startTime = data?.startTime?.toLong() ?: 0L
        val expiredTime = data?.expiredTime
        val credentials = SessionQCloudCredentials(
            secretId,
            secretKey,
            token,
            startTime,
            expiredTime!!.toLong()
        )
        // The region comes from the request data and every request goes over HTTPS.
        val serviceConfig: CosXmlServiceConfig = CosXmlServiceConfig.Builder()
            .setRegion(data!!.bucketRegion)
            .isHttps(true)
            .builder()
        val context = contextRef?.get()

        return if (context != null) {
            CIService(
                context,
                serviceConfig,
                StaticCredentialProvider(credentials)
            )
        } else {
            null
        }
    }

    /**
     * Replaces any earlier reference, so the latest attached Activity is the one used.
     */
    fun setContext(context: Context) {
        this.contextRef = WeakReference(context)
    }
    fun checkImage(arguments: Any?, result: MethodChannel.Result) {

        if (arguments is Map<*, *>) {
            // The unchecked cast relies on Flutter sending string keys; a null from the parser
            // falls through to the failure reply below.
            val data = ModerationRequestParser.parseImageCheckData(arguments as Map<String, Any?>)

            if(data!=null) {
                val service = createService(data)

                if (service != null) {
                    val request = SensitiveContentRecognitionRequest(
                        data.bucketName, data.filePath
                    )
                    val postImagesAuditRequest = PostImagesAuditRequest(data.bucketName)
                    val imageInput = buildImageInput(data.filePath)
                    postImagesAuditRequest.addImage(imageInput)
                    // The callback now owns the result, and returning here keeps the immediate
                    // failure reply below from answering a second time.
                    service.postImagesAuditAsync(postImagesAuditRequest, ImageAuditCallback(data, result))
                    return
                }
            }
        }
        // Arguments that do not parse, or no context: answered at once in the failure shape.
        result.success(mapOf("score" to 0, "result" to "-1", "url" to ((arguments as? Map<*, *>)?.get("data") ?: ""),
            "error" to "invalid arguments or no context"))
    }
    fun checkImageBatch(
        arguments: Any?,
        result: MethodChannel.Result
    ) {
        // Goes through the same parse, service and async-callback path as checkImage, but for
        // several keys.
        if (arguments is Map<*, *>) {
            val data = ModerationRequestParser.parseBatchImageData(arguments as Map<String, Any?>)
            if (data != null) {
                val service = createService(data)
                if (service != null) {
                    val postImagesAuditRequest = PostImagesAuditRequest(data.bucketName)
                    // Adds one input per key in list order; an empty list adds no images.
                    for (s in data.filePath) {
                        postImagesAuditRequest.addImage(buildImageInput(s))
                    }
                    service.postImagesAuditAsync(postImagesAuditRequest, BatchImageAuditCallback(result))
                    return
                }
            }
        }
        // The batch failure shape has "jobId" and "error" only, unlike the single-image reply.
        result.success(mapOf("jobId" to "", "error" to "invalid arguments or no context"))
    }
    fun checkText(arguments: Any?, result: MethodChannel.Result) {
        if (arguments is Map<*, *>) {
            val data = ModerationRequestParser.parseTxtCheckData(arguments as Map<String, Any?>)
            if (data != null) {
                val service = createService(data)
                if (service != null) {
                    // The content is sent as Base64 of its UTF-8 bytes; for example "hi" becomes
                    // "aGk=". NO_WRAP keeps line breaks out of the encoded string.
                    val byteArray = data.content.toByteArray(charset = Charset.forName("UTF-8"))
                    val encodedContent = Base64.encodeToString(byteArray, Base64.NO_WRAP)

                    val request = PostTextAuditRequest(data.bucketName)
                    request.setContent(encodedContent)
                    service.postTextAuditAsync(request, TextAuditCallback(result))
                    return
                }
            }
        }
        // The text failure shape pairs result "-1" with an empty jobId.
        result.success(mapOf("result" to "-1", "jobId" to "", "error" to "invalid arguments or no context"))
    }
    /**
     * Later calls then fail at once, while requests already started keep the service they were
     * built with.
     */
    fun clearContext() {
        contextRef = null
    }
    /** Each callback answers the result of its own call and clears it, so it cannot be answered twice. */
    private class ImageAuditCallback(private val data: ImageCheckData, private var pendingResult: MethodChannel.Result?) : CosXmlResultListener {
        override fun onSuccess(request: CosXmlRequest, result: CosXmlResult) {
            // Only a response with exactly one job detail counts as success; zero or several
            // details give the "unknown" failure map.
            if (result is PostImagesAuditResult && result.postImagesAuditJobResponse.jobsDetail.size == 1) {
                val job = result.postImagesAuditJobResponse.jobsDetail[0]

                pendingResult?.success(
                    mapOf(
                    "score" to ImageAuditScores.maxScore(job),
                    "result" to job.result,
                    "url" to data.filePath,
                    "error" to ""
                ))
            } else {
                pendingResult?.success(mapOf(
                    "score" to 0,
                    "result" to "-1",
                    "url" to data.filePath,
                    "error" to "unknown"
                ))
            }
            pendingResult = null
        }

        override fun onFail(
            request: CosXmlRequest?,
            clientException: CosXmlClientException?,
            serviceException: CosXmlServiceException?
        ) {
            // Prefers the client exception's message, then the service exception's; a null
            // message, or no exception at all, gives "".
            val error = clientException?.let {
                clientException.printStackTrace()
                clientException.message ?: ""
            } ?: run {
                serviceException?.printStackTrace()
                serviceException?.message?:""
            }
            pendingResult?.success(mapOf(
                "score" to 0,
                "result" to "-1",
                "url" to data.filePath,
                "error" to error
            ))
            pendingResult = null
        }
    }

    private class BatchImageAuditCallback(private var pendingResult: MethodChannel.Result?) : CosXmlResultListener {
        override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
            // The cast assumes the SDK hands back a PostImagesAuditResult; each job becomes one
            // entry keyed by its own object key, in the order of jobsDetail.
            val resultData = (cosResult as PostImagesAuditResult).postImagesAuditJobResponse.jobsDetail.map {
                mapOf("score" to ImageAuditScores.maxScore(it), "url" to it.`object`, "result" to it.result, "error" to "")
            }.toList()
            val callbackData = mapOf(
                "result" to resultData,
                "requestId" to cosResult.postImagesAuditJobResponse.requestId,
                "error" to ""
            )
            // On success the reply carries the job list and requestId, while the failure reply
            // below has "jobId" instead, so Flutter has to check "error" to tell them apart.
            pendingResult?.success(callbackData)
            pendingResult = null
        }

        override fun onFail(
            request: CosXmlRequest,
            clientException: CosXmlClientException?,
            serviceException: CosXmlServiceException?
        ) {
            if (clientException != null) {
                clientException.printStackTrace()
            } else {
                // This branch assumes at least one exception is non-null; if both are null, the !!
                // throws and no reply is sent.
                serviceException!!.printStackTrace()
            }
            val error = clientException?.let {
                clientException.printStackTrace()
                clientException.message ?: ""
            } ?: run {
                serviceException?.printStackTrace()
                serviceException?.message?:""
            }
            pendingResult?.success(mapOf(
                "jobId" to "",
                "error" to error
            ))
            pendingResult = null
        }
    }

    private class TextAuditCallback(private var pendingResult: MethodChannel.Result?) : CosXmlResultListener {
        /**
         * Success takes the job result and jobId straight from the single jobsDetail of the text
         * response.
         */
        override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
            val result = (cosResult as TextAuditResult)


            pendingResult?.success(mapOf("result" to result.textAuditJobResponse.jobsDetail.result, "jobId" to result.textAuditJobResponse.jobsDetail.jobId
            , "error" to ""))
            pendingResult = null
        }

        override fun onFail(
            request: CosXmlRequest,
            clientException: CosXmlClientException?,
            serviceException: CosXmlServiceException?
        ) {
            // Builds the error text in the same order as the other callbacks: client message
            // first, then service message, then "".
            val error = clientException?.let {
                clientException.printStackTrace()
                clientException.message ?: ""
            } ?: run {
                serviceException?.printStackTrace()
                serviceException?.message?:""
            }
            pendingResult?.success(
                mapOf(
                    "result" to "-1",
                    "jobId" to "",
                    "error" to error
                )
            )
            pendingResult = null
        }
    }
    /**
     * The dataId derived from the key lets each job in a response be matched back to its image.
     */
    fun buildImageInput(key: String) = PostImagesAudit.ImagesAuditInput().apply {
        `object` = key
        dataId = extractDataId(key)
        // The check is case-sensitive and needs no dot, so "a.GIF" is not matched but "xgif" is.
        if (key.endsWith("gif")) {
            interval = 2
            maxFrames = 5
        }
    }

    /**
     * Uses the text between the first "/" and the first "." after it. For example, "img/cat.png"
     * gives "cat", "dir/sub/x.png" gives "sub/x" and "v1.2/cat.png" gives "cat". A key with no "."
     * after its first "/" gives its hashCode as a string.
     */
    fun extractDataId(key: String) =
        when {
            // For a key with no "/", substringAfter returns the whole key, so the dot test applies
            // to all of it.
            key.substringAfter("/").contains(".") -> {
                val end = key.indexOf(".", key.indexOf("/") + 1)
                // With no "/", start is -1 so the substring starts at 0; for example "cat.png"
                // gives end 3 and "cat".
                val start = if (key.contains("/")) {
                    key.indexOf("/")
                } else {
                    -1
                }
                key.substring(start + 1, end)
            }
            else -> key.hashCode().toString()
        }

}
