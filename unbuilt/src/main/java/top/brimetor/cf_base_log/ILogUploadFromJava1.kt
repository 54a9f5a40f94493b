package top.brimetor.cf_base_log

import u8.l_2

internal class ILogUploadFromJava1(
    private val log:ILog,
    private val fromMQ: Boolean,
    private val biz: String,
    private val deviceId: String,
    private val uid: String?,
    private val result: l_2
) {
    suspend operator fun invoke(): Unit {
        // fromMQ is also passed as mustUpload, and curState is null.
        return log.upload(fromMQ,fromMQ,biz,deviceId,uid,null,result)
    }

}
