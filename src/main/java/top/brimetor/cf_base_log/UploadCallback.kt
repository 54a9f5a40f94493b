package top.brimetor.cf_base_log

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/**
 * Turns one OkHttp call into a resumed Result; a non-2xx response becomes a failure carrying the
 * code and message.
 */
internal class UploadCallback(private val continuation: CancellableContinuation<Result<Unit>>):Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Does not resume once the coroutine is no longer active, e.g. after cancellation.
        if (!continuation.isActive) {
            return
        }
        continuation.resume(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status is read, so the body is closed at once and the connection goes back to
        // the pool.
        response.close()
        if (!continuation.isActive) {
            return
        }
        if (response.isSuccessful) {
            continuation.resume(Result.success(Unit))
        } else {
            continuation.resume(Result.failure(IOException("response status code: ${response.code} ${response.message}")))
        }
    }
}
