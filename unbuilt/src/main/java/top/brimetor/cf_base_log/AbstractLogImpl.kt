package top.brimetor.cf_base_log

import android.content.Context

internal abstract class AbstractLogImpl(
    
) : ILog() {
    /**
     * Reading any of these three properties throws NullPointerException.
     */
    private val context: Context get() = throw NullPointerException()
    private val fileCache: LogFileCache get() = throw NullPointerException()
    private val uploader: DefaultUploader get() = throw NullPointerException()

    companion object {
        private val fallback = IdCounter()
    }
}
