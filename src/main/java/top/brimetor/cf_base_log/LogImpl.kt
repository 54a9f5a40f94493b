/*
 * Implements ILog on top of XLogger, writing entries into logDir and later shipping them by email
 * or upload. Both export paths first call renameLogFiles, which flushes the logger and gives
 * hidden in-progress .xlog files and stray files a package-and-timestamp name, since later
 * listings skip dot-prefixed names. upload then dumps logcat, merges files from LogFileCache,
 * logDir and Koin providers, lets LogUploadSelector choose, and reports state and result.
 */
package top.brimetor.cf_base_log

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.brimetor.log.XLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LogImpl(
    private val context: Context,
    prefixArg: String,
    cacheDirArg: String?,
    logDirArg: String?,
    maxSizeArg: Long?,
    maxAgeArg: Long?
) : ILog() {
    /**
     * An empty prefix falls back to a placeholder, which is used both in namePrefix and in renamed
     * file names.
     */
    private val prefix = prefixArg.ifEmpty { "no_nameprefix" }
    private val logDir: String = logDirArg ?: File(context.getDir("xlog2", Context.MODE_PRIVATE).path, "log").absolutePath
    /**
     * The leading dot in namePrefix hides live files from listings until renameLogFiles matches
     * their .APP_DEFAULT start and .xlog end. A size at or below 1 MiB becomes 1 MiB, e.g. 512 KiB
     * yields 1048576 while 2 MiB stays; an alive time in seconds must exceed one day (86400),
     * otherwise it becomes seven days (604800).
     */
    private val logger: XLogger = XLogger.Builder().cacheDir(
        cacheDirArg ?: File(context.getDir("xlog2", Context.MODE_PRIVATE).path, "cache").absolutePath).logDir(logDir)
        .level(0)
        .pubKey("19bffdc78200bd680b033e47725cbd8074486bb29cfb6505c01fc53fa23a63864c76ce02eb5766ce39d9acbc64f8b0e4e2aef7862ec646dca993d26389b0bed5").namePrefix(".APP_DEFAULT_$prefix")
        .maxFileSize(
            valueOrDefault(
                maxSizeArg,
                1024L * 1024,
                1024L * 1024
            )
        )
        .maxAliveTime(valueOrDefault(maxAgeArg, 24L * 60 * 60, 7L * 24 * 60 * 60))
        .consoleLogOpen(false)
        .build()
    /**
     * The dot-prefixed .uploading path inside logDir is excluded by the dot-prefix filters used
     * below.
     */
    private val uploader = DefaultUploader("$logDir/.uploading")
    private val logArchiver =
        LogZipMailer(context, logDir, "${context.getExternalFilesDir(null)}/logs.zip")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
    private val fileCache = LogFileCache(context)

    override fun log(
        level: CFLevel,
        msg: String,
        tag: String?,
    ) {
        val logTag = tag ?: "cflog"
        when (level) {
            CFLevel.INFO -> logger.info(logTag, msg)
            CFLevel.WARNING -> logger.warn(logTag, msg)
            CFLevel.ERROR -> logger.error(logTag, msg)
        }
    }

    override fun sendEmail(toRecipients: List<String>, biz: String, deviceId: String): Boolean {
        // Flushing and renaming first gives pending output its final name before the archiver
        // reads logDir.
        renameLogFiles()
        return logArchiver.sendEmail(toRecipients.toTypedArray(), biz, deviceId)
    }

    /**
     * Upload log files to server
     * @param silence Whether to hide the "uploading" and "success" toast messages
     * @param state Receives the upload state: "noFiles", "uploading", "success" or "failed"
     * @param result Receives whether the upload succeeded
     */
    override suspend fun upload(
        fromMQ :Boolean,
        silence: Boolean,
        biz: String,
        deviceId: String,
        uid: String?,
        state: ((String) -> Unit)?,
        result: (Boolean) -> Unit
    ) = withContext(Dispatchers.IO)
    {
        // Flush and rename before anything lists logDir; the logcat dump, capped at 3000 ms,
        // starts with the package prefix, so later renames leave it alone.
        renameLogFiles()
        LogcatDumper.dumpLogcatWithTimeout("$logDir/${context.packageName}-logcat-${dateFormat.format(Date(System.currentTimeMillis()))}.txt", 3000L)

        val logFiles = findLogFiles()

        val cachedFiles = fileCache.collectLogFiles()
        val fileLog = File(logDir).listFiles { file -> file.isFile && !file.name.startsWith(".") }
        val files = mutableListOf<File>()
        cachedFiles?.forEach {
            files.add(it)
        }
        fileLog?.forEach {
            files.add(it)
        }
        // cachedFiles or fileLog is null when listing fails, and its forEach then adds nothing;
        // the selector gets the merged directory files and the provider files separately.
        val filesToUpload = LogUploadSelector.selectLogFiles(files,logFiles)
        if (filesToUpload.isEmpty()) {
            // Nothing was uploaded, so result receives false after state's "noFiles".
            state?.invoke("noFiles")
            // result is delivered on the main thread here and after the upload, although the work
            // runs on the IO dispatcher.
            withContext(Dispatchers.Main) { result.invoke(false) }
            return@withContext
        }
        state?.invoke("uploading")
        if (!silence) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "正在上传日志...", Toast.LENGTH_SHORT).show()
            }
        }
        val uploadResult = uploader.upload(
            biz,
            deviceId,
            uid,
            files = filesToUpload.toTypedArray()
        )
        if (uploadResult.isSuccess) {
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
        withContext(Dispatchers.Main) {
            result.invoke(uploadResult.isSuccess)
        }
    }

    /**
     * Gathers entries from every Koin-registered ListProvider, keeps only File objects, removes
     * duplicates by File equality, and drops directories or missing paths; with no providers the
     * list is empty.
     */
    private fun findLogFiles(): List<File>  {
        val providers =
            KoinJavaComponent.getKoin().getAll<ListProvider>()
        val dirs = mutableListOf<File>()
        providers.forEach { provider ->
            dirs.addAll(provider.get().filterIsInstance<File>())
        }
        val files = mutableListOf<File>()
        dirs.distinct().forEach {
            if (it.isFile && it.exists()) {
                files.add(it)
            }
        }
        return files
    }

    /**
     * Flush the logger, then rename pending or unprocessed log files into the expected naming format
     */
    private fun renameLogFiles() {
        // flush(true) writes buffered entries to disk, so the renamed files are complete.
        logger.flush(true)
        // Files still carrying the XLogger name prefix become package-prefix-time.xlog, e.g.
        // com.example-app-<yyyy-MM-dd-HH:mm:ss>.xlog, using their last-modified time.
        val processingFiles = File(logDir).listFiles { file ->
            file.isFile && file.name.startsWith(".APP_DEFAULT") && file.name.endsWith(".xlog")
        }
        processingFiles?.forEach { file ->
            file.renameTo(
                File(
                    "$logDir/${context.packageName}-$prefix-${dateFormat.format(
                        Date(
                            file.lastModified())
                    )}.xlog"
                )
            )
        }
        // Other visible files that lack the package prefix and are not .xlog get the same scheme
        // and keep their extension: crash.txt becomes com.example-crash-<time>.txt, and a name
        // without an extension gets none.
        val unProcessedFiles = File(logDir).listFiles { file ->
            file.isFile && !file.name.startsWith(".") && !file.name.startsWith("${context.packageName}-") && !file.name.endsWith(
                ".xlog"
            )
        }
        unProcessedFiles?.forEach { file ->
            val ext = if (file.extension.isNotEmpty()) ".${file.extension}" else ""
            file.renameTo(
                File(
                    "$logDir/${context.packageName}-${file.nameWithoutExtension}-${
                        dateFormat.format(
                            Date(
                                file.lastModified()
                            )
                        )
                    }${ext}"
                )
            )
        }
    }

    companion object {
        /**
         * The comparison is strict: a value equal to min yields default, as does null.
         */
        fun valueOrDefault(value: Long?, min: Long, default: Long): Long {
            return if (value != null && value > min) value else default
        }
    }
}
