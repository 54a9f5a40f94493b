package callback

import top.brimetor.cf_tencent.model.ShareResult

/** Hears TencentInstance: login outcomes through onResult, every share outcome through onComplete. */
interface ResultCallback {
    fun onResult(tencentResult: ShareResult) {}
    fun onEvent(tencentResult: ShareResult) {}
    fun onComplete(res: ShareResult) {}
    fun onError(result: ShareResult) {}
}
