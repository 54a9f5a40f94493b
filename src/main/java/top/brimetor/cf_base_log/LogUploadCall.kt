package top.brimetor.cf_base_log


internal class LogUploadCall(
    private val log:ILog,
    private val fromMQ: Boolean,
    private val biz: String,
    private val deviceId: String,
    private val uid: String?,
    private val result: (Boolean) -> Unit
) {
    suspend operator fun invoke(): Unit {
        // fromMQ is also passed as silence, and state is null.
        return log.upload(fromMQ,fromMQ,biz,deviceId,uid,null,result)
    }

}
