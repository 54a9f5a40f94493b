package top.brimetor.cf_base_log

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import u8.l_2

open abstract class ILog() {

    open abstract fun isAllowed(entries: List<*>, tag: String?, msg: String?):Boolean

    fun uploadFromJava(
        fromMQ: Boolean,
        silence: Boolean,
        biz: String,
        deviceId: String,
        uid: String?,
        state: l_2?,
        result: l_2
    ):Job {
        // Each call launches in a new MainScope on the main dispatcher; the returned Job is the
        // only handle for cancelling it.
        return MainScope().launch {
            // silence is passed as mustUpload.
            upload(fromMQ,silence,biz,deviceId,uid,state,result)
        }
    }
    open abstract suspend fun upload(
        fromMQ: Boolean,
        mustUpload: Boolean,
        biz: String,
        deviceId: String,
        uid: String?,
        curState: l_2?,
        result: l_2
    )

    open abstract fun log(logLevel: CFLevel,tag:String?,msg:String)

}
