/*
 * Keeps a single app-wide CheckerCallback and hands it to callers on the main thread. Callers that
 * ask before the callback is set are queued, and the queue is flushed once it is set. Toast
 * messages are posted to the main thread and also forwarded to that callback. A flag set from
 * native code decides whether triggerCheck calls into native code.
 */
package com.brimetor.cf_device_checker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.Keep
import java.security.MessageDigest
import org.koin.core.context.GlobalContext

object CFDeviceChecker {

    /**
     * Handler on the main looper, so queued callbacks and toasts always run on the UI thread
     * whichever thread calls in.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lambdas waiting for a result; they are only read or changed while holding this list's own
     * lock.
     */
    private val pendingCallbacks: MutableList<(CheckerCallback) -> Unit> = mutableListOf()

    /**
     * Volatile so the lock-free read in getCheckerResult sees a value written by setCheckerResult
     * on another thread.
     */
    @Volatile
    private var checkerResult: CheckerCallback? = null

    @JvmStatic
    val context: Context
        /**
         * Resolved from Koin's global container on every access, not cached.
         */
        @Keep
        get() = GlobalContext.get().get<Context>()

    /**
     * Stays false until native code calls setNativeChecksReady; until then triggerCheck does
     * nothing.
     */
    @Volatile
    private var nativeChecksReady: Boolean = false

    @JvmStatic
    @Keep
    fun executeWhenReady(callback: (CheckerCallback) -> Unit) {
        getCheckerResult(callback)
    }

    @JvmStatic
    @Keep
    fun getAppSignatureSha256(): String =
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )

            // Only the first signer is hashed; a null array or missing package info leaves digest
            // null, so the builder stays empty.
            val signature = packageInfo?.signatures?.get(0)
            val md = MessageDigest.getInstance("SHA-256")
            val signatureBytes = signature?.toByteArray()
            val digest = signatureBytes?.let { md.digest(it) }

            StringBuilder().apply {
                digest?.forEach { byte ->
                    append(String.format("%02X", byte))
                }
            }.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    @JvmStatic
    @Keep
    fun getCheckerResult(callback: (CheckerCallback) -> Unit) {
        val result = checkerResult
        if (result != null) {
            mainHandler.post {
                safeInvoke(callback, result)
            }
        } else {
            synchronized(pendingCallbacks) {
                // Read again under the lock: a result set since the read above has already
                // flushed the queue, so the callback is posted directly.
                val late = checkerResult
                if (late != null) mainHandler.post { safeInvoke(callback, late) } else pendingCallbacks.add(callback)
            }
        }
    }

    @JvmStatic
    @Keep
    fun setCheckerResult(result: CheckerCallback) {
        // The write happens before taking the lock, so any caller that queues afterwards sees the
        // result on its re-check; this is how no callback is lost between the two steps.
        checkerResult = result
        synchronized(pendingCallbacks) {
            pendingCallbacks.forEach { callback ->
                mainHandler.post {
                    safeInvoke(callback, result)
                }
            }
            // Cleared inside the lock so a callback is never run twice; a later setCheckerResult
            // replaces the result only for future calls.
            pendingCallbacks.clear()
        }
    }

    @JvmStatic
    @Keep
    fun setNativeChecksReady(ready: Boolean) {
        nativeChecksReady = ready
    }

    @JvmStatic
    @Keep
    fun toast(msg: String, show: Boolean) {
        mainHandler.post {
            showToast(show, msg)
        }
    }

    fun triggerCheck() {
        // Calls made before native readiness are dropped, not deferred.
        if (nativeChecksReady) {
            nativeRequestCheck()
        }
    }

    @JvmStatic
    @Keep
    private external fun nativeRequestCheck()

    private fun safeInvoke(callback: (CheckerCallback) -> Unit, checkerCallback: CheckerCallback) {
        callback(checkerCallback)
    }

    private fun showToast(enable: Boolean, message: String) {
        if (enable) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
        // Runs even when show is false, so every message reaches the callback once a result is
        // set.
        executeWhenReady { it.call(message) }
    }
}
