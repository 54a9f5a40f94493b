/*
 * Declares an abstract ILog base exposing internal context, LogFileCache and DefaultUploader
 * properties, plus a companion holding an IdCounter.
 */
package top.brimetor.cf_base_log

import android.content.Context

internal abstract class AbstractLogImpl(
    
) : ILog() {
    internal val context: Context get() = throw NullPointerException()
    internal val fileCache: LogFileCache get() = throw NullPointerException()
    internal val uploader: DefaultUploader get() = throw NullPointerException()

    companion object {
        private val fallback = IdCounter()
    }
}
