/*
 * Abstract logging facade whose implementations write log lines, send logs by email and upload
 * them; uploadFromJava wraps the suspend upload for callers without coroutines.
 */
package top.brimetor.cf_base_log

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

open abstract class ILog() {

    open abstract fun sendEmail(toRecipients: List<String>, biz: String, deviceId: String):Boolean

    fun uploadFromJava(
        fromMQ: Boolean,
        silence: Boolean,
        biz: String,
        deviceId: String,
        uid: String?,
        state: ((String) -> Unit)?,
        result: (Boolean) -> Unit
    ):Job {
        // Each call makes a new main-thread scope; the returned Job is the caller's only handle to
        // cancel it.
        return MainScope().launch {
            upload(fromMQ,silence,biz,deviceId,uid,state,result)
        }
    }
    open abstract suspend fun upload(
        fromMQ: Boolean,
        silence: Boolean,
        biz: String,
        deviceId: String,
        uid: String?,
        state: ((String) -> Unit)?,
        result: (Boolean) -> Unit
    )

    open abstract fun log(logLevel: CFLevel,msg:String,tag:String?)

}
