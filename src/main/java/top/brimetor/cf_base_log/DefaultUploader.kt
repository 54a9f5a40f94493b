/*
 * Uploads log files one at a time as multipart HTTPS posts. A marker file at atomicFilePath acts
 * as a lock, so a second upload fails while one is running. upload clears a marker older than 15
 * minutes, creates a new one and builds the URL from manifest config plus query parameters. It
 * then sends each file through uploadSingleFile with retries and deletes each file that went
 * through. uploadSingleFile turns OkHttp's callback into a suspend result through UploadCallback.
 */
package top.brimetor.cf_base_log

import android.net.Uri
import android.util.Log
import app.config.ManifestConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

class DefaultUploader(private val atomicFilePath:String,logMarker: LogMarker? = null) {
    companion object {
        private const val defaultUrl = "https://service.example/clog/upload"

        /**
         * Null, unparsable, non-https or hostless input falls back to the default URL; otherwise
         * clog/upload is appended, so a path of /api becomes /api/clog/upload.
         */
        fun String?.handleUrl():String {
            val rawUrl = this?.trim() ?: return defaultUrl
            val uri = runCatching {
                URI(rawUrl)
            }.getOrNull() ?: return defaultUrl

            // 通过URI规范校验（自动校验URL结构）
            if (!(uri.scheme.equals("https", ignoreCase = true)) ||
                uri.host.isNullOrEmpty()) {
                return defaultUrl
            }
            // 最终URL构建（保留原URL参数/路径，补全clog接口）
            val baseUrl = rawUrl.toHttpUrlOrNull() ?: return defaultUrl
            // A path that already holds /clog/upload is taken as it is.
            if (baseUrl.encodedPath.contains("/clog/upload")) {
                return baseUrl.toString()
            }
            return baseUrl.newBuilder().addPathSegments("clog/upload").build().toString()
        }
    }
    /**
     * Shared by all uploads of this instance; connect, read and write each wait at most 10
     * seconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS).build()

    // 删除标记文件
    private fun deleteFile(): Boolean = File(atomicFilePath).delete()
    // 创建标记文件
    private fun createFile():Boolean = clearTooOldFile() && File(atomicFilePath).createNewFile()
    // 标记文件超过15分钟视为过期并删除
    private fun clearTooOldFile():Boolean = File(atomicFilePath).apply {
        // The result is true when no marker is left, either because none existed or because a
        // stale one was deleted; a fresh marker gives false.
        if (!this.exists()) return@apply
        if (System.currentTimeMillis() - lastModified() > 900000L) {
            delete()
        }
    }.exists().not()

    internal suspend fun upload(biz:String,deviceId:String,uid:String?,files: Array<File>): Result<Unit> {
        if (files.isEmpty()) return Result.failure(IOException("files is empty"))
        if (!createFile()) {
            Log.d("DefaultUploader","标记文件已存在，停止上传")
            return Result.failure(IOException("$atomicFilePath already exist"))
        }
        try {
            val url = Uri.parse(getUrl()).buildUpon().appendQueryParameter("deviceid",deviceId).appendQueryParameter("biz",biz).apply {
                if (uid != null) {
                    appendQueryParameter("uid",uid)
                }
            }.build()
            // Failures count across all files, not per file: once five are reached, later files
            // skip the loop, keep the seeded failure and are not deleted.
            var count=0
            var lastError:Throwable?=null
            for (file in files) {
                // Seeded as a failure so the loop makes at least one attempt.
                var result:Result<Unit> = Result.failure(Throwable())
                while (count<5 && result.isFailure) {
                    // 失败重试，所有文件累计最多失败5次
                    result = uploadSingleFile(url.toString(),file)
                    if (result.isFailure) {
                        count++
                        lastError=result.exceptionOrNull()
                        delay(1000L)
                    }
                }
                //上传成功后清理
                if (result.isSuccess) {
                    file.delete()
                }
            }
            // Fails with the last error once five failures have piled up, even if some files went
            // through; fewer failures mean success.
            return if (count>=5) Result.failure(lastError!!) else Result.success(Unit)
        } finally {
            // Runs on return, exception or cancellation, so the lock is released after every
            // upload attempt.
            deleteFile()
        }
    }

    private suspend fun uploadSingleFile(url:String,file:File): Result<Unit> {
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("title", "app_log")
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody("application/octet-stream".toMediaType())
            ).build()
        val request = Request.Builder().url(url).post(requestBody).build()
        // Suspends until UploadCallback resumes: success for a 2xx status, failure for any other
        // status or a network error.
        return suspendCancellableCoroutine { continuation ->
            client.newCall(request).enqueue(UploadCallback(continuation))
        }
    }

    private fun getUrl(): String {
        return runCatching {
            ManifestConfig.getInstance().getString("logger/url", null).handleUrl()
        }.getOrElse {
            defaultUrl
        }

    }
}
