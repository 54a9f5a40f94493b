/*
 * Fetches the OAID, VAID and AAID identifiers through MdidSdkHelper and bounds the wait at 500 ms.
 * updateOAIDInfo races requestOaidWithCert, which suspends until the SDK listener fires or setup
 * fails, against a delay job, and the first to finish decides the returned Boolean. Every result
 * reaches the caller's callback through notifyCallback. notifyCallback locks the shared
 * OaidDelivery.oaidDelivered flag, so once a non-empty OAID has been delivered, later empty
 * results are dropped.
 */
package top.brimetor.cf_oaid

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import logging.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

// Resumes the continuation at most once per flag and forwards the identifiers to the callback.
private fun AtomicBoolean.completeOaidRequest(continuation: CancellableContinuation<Boolean>, callback: OAIDCallback, result: Boolean, oaid: String = "", vaid: String = "", aaid: String = "") {
    // The cancellation check runs before the flag is claimed, so a request abandoned by the
    // timeout neither notifies nor resumes.
    if (!continuation.isActive) {
        Logger.tag("OAIDHelper").i("OAID 请求已取消，忽略 SDK 回调")
        return
    }

    // The flag is per request, created at 115. If onSupport fires twice, or InitSdk throws after
    // the listener has already run, only the first outcome is delivered.
    if (!compareAndSet(false, true)) {
        Logger.tag("OAIDHelper").w("忽略重复的 OAID SDK 回调")
        return
    }

    notifyCallback(callback, oaid, vaid, aaid)
    continuation.resume(result)
}

private fun notifyCallback(callback: OAIDCallback, oaid: String, vaid: String, aaid: String) {
    val delivered = OaidDelivery.oaidDelivered
    // The lock makes the check-then-set atomic across concurrent requests. It is taken
    // re-entrantly, because safeCallback calls back into this function while the lock is still
    // held.
    synchronized(delivered) {
        // Once a non-empty OAID has been delivered, later empty results are dropped.
        val shouldDispatch = oaid.isNullOrEmpty().not() || delivered.get().not()
        if (shouldDispatch.not()) {
            Logger.tag("OAIDHelper").i("已交付有效 OAID，忽略后续空结果")
            return
        }

        if (oaid.isNullOrEmpty().not()) {
            delivered.set(true)
        }

        // A throwing callback is only logged, so the caller at 32 still resumes the continuation.
        runCatching {
            Logger.tag("OAIDHelper").i("OAID 回调结果：oaid=${oaid};vaid=${vaid};aaid=${aaid}")
            callback.onResult(oaid, vaid, aaid)
        }.onFailure {
            Logger.tag("OAIDHelper").e(it.stackTraceToString())
        }
    }
}

/**
 * Requests the OAID and waits at most 500 ms for the SDK result.
 * @return true if the SDK delivered its result before the timeout
 * */
@Suppress("SameParameterValue")
suspend fun updateOAIDInfo(context: Context, cert: String, callback: OAIDCallback): Boolean = coroutineScope {
    // fired lets the SDK path hand the caller at most one result per call. The timeout branch at
    // 92 skips this guard and relies on cancellation instead.
    val fired = AtomicBoolean(false)
    val safeCallback = object : OAIDCallback {
        override fun onResult(oaid: String, vaid: String, aaid: String) {
            if (fired.compareAndSet(false, true)) {
                notifyCallback(callback, oaid, vaid, aaid)
            }
        }
    }
    val action = async {
        context.requestOaidWithCert(cert, safeCallback)
    }

    val timeoutGuard = launch {
        delay(500L)
    }

    select {
        action.onAwait {
            // Cancelling the guard matters because coroutineScope waits for all children. Without
            // it, a fast SDK reply would still hold the caller for the full 500 ms.
            timeoutGuard.cancel()
            it
        }

        // On timeout the caller still gets one empty result, unless a non-empty OAID was delivered
        // earlier. The pending request is cancelled, so a late SDK result is dropped and the scope
        // does not wait for it.
        timeoutGuard.onJoin {
            Logger.tag("OAIDHelper").i("OAID 回调获取超过 500ms 阈值")
            action.cancel()
            notifyCallback(callback, "", "", "")
            false
        }
    }
}

/**
 * The continuation resumes only when InitCert returns false, setup throws, or the listener fires.
 * If InitSdk returns quietly without ever calling back, only the timeout ends the wait.
 */
private suspend fun Context.requestOaidWithCert(certificate: String, callback: OAIDCallback): Boolean = suspendCancellableCoroutine { continuation: CancellableContinuation<Boolean> ->
    runCatching {
        // runCatching catches any Throwable, so a missing native library lands in the failure
        // branch at 129 and yields false.
        System.loadLibrary("msaoaidsec")
        MdidSdkHelper.InitCert(this, certificate)
    }.onSuccess {
        if (it.not()) {
            Logger.tag("OAIDHelper").e("MdidSdkHelper.InitCert() return false")
            if (continuation.isActive.not()) {
                Logger.tag("OAIDHelper").i("OAID 请求已取消，忽略证书初始化失败结果")
            } else {
                notifyCallback(callback, "", "", "")
                continuation.resume(false)
            }

            return@suspendCancellableCoroutine
        }

        val completed = AtomicBoolean(false)
        runCatching {
            // InitSdk's return value is not read, so a run that neither throws nor calls back is
            // left to the timeout.
            MdidSdkHelper.InitSdk(this, false, true, true, true, object : IIdentifierListener {
                override fun onSupport(supplier: IdSupplier) {
                    val oaid: String = supplier.oaid
                    val vaid: String = supplier.vaid
                    val aaid: String = supplier.aaid
                    completed.completeOaidRequest(continuation, callback, true, oaid, vaid, aaid)
                }
            })
        }.onFailure {
            Logger.tag("OAIDHelper").e(it.stackTraceToString())
            completed.completeOaidRequest(continuation, callback, false)
        }
    }.onFailure {
        Logger.tag("OAIDHelper").e(it.stackTraceToString())
        if (continuation.isActive.not()) {
            Logger.tag("OAIDHelper").i("OAID 请求已取消，忽略初始化异常结果")
        } else {
            notifyCallback(callback, "", "", "")
            continuation.resume(false)
        }
    }
}
