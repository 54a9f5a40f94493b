/*
 * Carries a failure's code and message up to ApiResponse; code stays reassignable.
 */
package top.brimetor.cf_net.response

import androidx.annotation.Keep

@Keep
data class FailureResponse<T>(override var code: Int?, override val msg: String?) : ApiResponse<T>(code = code, msg = msg)
