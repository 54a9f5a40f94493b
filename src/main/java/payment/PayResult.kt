package payment

/**
 * The outcome of a payment as the pay channels answer it. code: 0 paid, -2 cancelled, -3 failed, -4 app missing
 * (Alipay), -100000 not confirmed (query the order); WeChat's own errCode otherwise. status is the SDK's raw status,
 * raw its raw answer; extras is native-only side data (cfTelemetrySpanKeys) and is not part of toMap.
 */
data class PayResult(
    val success: Boolean,
    val code: Int,
    val message: String,
    val status: String = "",
    val raw: Map<out Any?, Any?> = emptyMap<String, Any?>(),
    val extras: Map<String, Any?> = emptyMap(),
) {
    fun toMap(): Map<String, Any?> =
        mapOf("success" to success, "code" to code, "message" to message, "status" to status, "raw" to raw)

    companion object {
        fun unknown(message: String) = PayResult(false, -100000, message)

        /** A result that cannot be confirmed: the same as unknown, since the order may still be paid. */
        fun failure(message: String) = unknown(message)
    }
}
