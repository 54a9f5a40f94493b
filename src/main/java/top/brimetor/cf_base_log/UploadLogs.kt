/*
 * Collects the cached log files, hands them to the uploader and reports the stage through the
 * optional state callback: "uploading", then "success" or "failed". Toasts appear only when
 * silence is false, at the start and on success. A failure is logged instead of toasted.
 */
package top.brimetor.cf_base_log

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the cached log files, reporting progress through [state] and the outcome through [result].
 */
internal suspend fun AbstractLogImpl.uploadLogs(
    state: ((String) -> Unit)?, silence: Boolean, biz: String, deviceId: String, uid: String,
    result: (Boolean) -> Unit,
) {
    val files = fileCache.collectLogFiles()
    // With no files, state hears "noFiles" and result receives false.
    if (files.isNullOrEmpty()) {
        state?.invoke("noFiles")
        withContext(Dispatchers.Main) { result.invoke(false) }
        return
    }
    state?.invoke("uploading")
    if (!silence) {
        // Toasts are UI calls, so they switch to the main dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "正在上传日志...", Toast.LENGTH_SHORT).show()
        }
    }
    val r = uploader.upload(biz, deviceId, uid, files)
    if (r.isSuccess) {
        state?.invoke("success")
        if (!silence) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "日志上传成功", Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        state?.invoke("failed")
        Log.d("LogImpl", "日志上传失败，重试次数超过最大次数")
    }
    // In both paths result runs on Main, but state runs on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        result.invoke(r.isSuccess)
    }
}
