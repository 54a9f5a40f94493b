/*
 * Wraps payload data as an ApiResponse, with code defaulting to 200.
 */
package top.brimetor.cf_net.response

import androidx.annotation.Keep

@Keep
data class SuccessResponse<T>(override var code: Int? = 200, override val data: T?) : ApiResponse<T>(data)
