package errors

import android.widget.Toast
import kotlinx.coroutines.CancellationException
import logging.Logger
import top.brimetor.App
import top.brimetor.cf_net.exception.ServerException

/** Decides which request errors are shown, and shows them. */
object ErrorHandler {
    /** A cancelled request is no error. */
    fun isIgnored(error: Throwable): Boolean = error is CancellationException

    fun showError(error: Throwable, showToast: Boolean) {
        Logger.tag("CFNetError").error(error, "请求失败")
        if (showToast) Toast.makeText(App.getApp(), (error as? ServerException)?.response?.msg ?: error.message ?: error.toString(), Toast.LENGTH_SHORT).show()
    }
}
