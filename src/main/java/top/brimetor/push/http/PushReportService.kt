/*
 * Declares the Retrofit endpoints used by PushReport; both are suspend POST calls that send the
 * map as the request body with the same two custom headers.
 */
package top.brimetor.push.http

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import top.brimetor.cf_net.response.ApiResponse

interface PushReportService {

    @POST("/devices/report")
    @Headers("useAes:false", "businessType:push")
    suspend fun reportDevice(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>

    @POST("/mocks/create_push")
    @Headers("useAes:false", "businessType:push")
    suspend fun createMockPush(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>
}
