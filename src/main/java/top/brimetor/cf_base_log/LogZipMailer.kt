/*
 * Packs the visible files of a log directory into one zip, exposes it through the app's
 * FileProvider and hands it to a send intent. sendEmail calls buildZipUri, which calls zipLogs;
 * zipping deletes the source files, and when no visible files remain buildZipUri returns null and
 * the intent is started without an attachment. Failures along the way become null or false instead
 * of exceptions.
 */
package top.brimetor.cf_base_log

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 日志压缩与邮件分享
 */
class LogZipMailer(
    private val context: Context,
    private val logDir: String,
    private val zipPath: String,
) {

    private fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(1024)
        var n: Int
        while (input.read(buffer).also { n = it } != -1) {
            output.write(buffer, 0, n)
        }
    }

    /**
     * 构建 zip 文件的 Uri。
     * 会先压缩日志，没有日志或压缩失败时返回 null。
     */
    fun buildZipUri(): Uri? {
        return try {
            if (!zipLogs()) return null
            // The authority is the package name plus ".fileprovider", for example
            // com.example.app.fileprovider; it must match a provider declared for the app,
            // otherwise getUriForFile throws and null is returned.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(zipPath))
        } catch (e: Throwable) {
            null
        }
    }

    fun sendEmail(
        toRecipients: Array<String>,
        biz: String,
        deviceId: String,
    ): Boolean {
        try {
            val mailIntent = Intent(Intent.ACTION_SEND)
            mailIntent.type = "message/rfc822"

            mailIntent.putExtra(Intent.EXTRA_EMAIL, toRecipients)

            val subject = String.format(Locale.CHINA, "logs for Android  biz:%1s DID:%2s", biz, deviceId)
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            // NEW_TASK is needed because the context may not be an activity.
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // 添加附件
            val zipUri = buildZipUri()
            if (zipUri != null) {
                // Lets the receiving mail app read the content URI.
                mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                mailIntent.putExtra(Intent.EXTRA_STREAM, zipUri)
            }

            context.startActivity(mailIntent)
            return true
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * 压缩日志目录（排除隐藏文件），压缩完成后删除原日志
     */
    private fun zipLogs(): Boolean {
        val dir = File(logDir)
        val files = dir.listFiles { f -> isVisibleLogFile(f) }
        if (files.isNullOrEmpty()) return false
        ZipOutputStream(FileOutputStream(zipPath)).use { zos ->
            for (file in files) {
                zos.putNextEntry(ZipEntry(file.name))
                file.inputStream().buffered().use { copyStream(it, zos) }
                zos.closeEntry()
            }
        }

        // Sources are deleted only after the zip stream is closed; delete results are ignored.
        files.forEach { it.delete() }
        return true
    }

    companion object {
        /**
         * 日志文件筛选规则：只取普通文件，跳过隐藏文件。
         */
        @JvmStatic
        fun isVisibleLogFile(file: File): Boolean =
            file.isFile && !file.name.startsWith(".")
    }
}
