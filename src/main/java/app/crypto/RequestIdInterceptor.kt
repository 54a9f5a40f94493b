/*
 * Adds every device-info entry as a query parameter and a new `X-Request-ID` header to each
 * outgoing request. The ID is a random UUID with its dashes removed, and it is logged so it can be
 * matched with the request.
 */
package app.crypto

import logging.Logger
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import top.brimetor.cf_base_deviceinfo.DeviceInfo
import java.util.UUID

class RequestIdInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val requestBuilder = request.newBuilder()

        val urlBuilder: HttpUrl.Builder = request.url.newBuilder()

        // `addQueryParameter` appends, so a key already in the URL ends up present twice.
        DeviceInfo.instance.getDeviceInfo().forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value.toString())
        }
        val newUrl = urlBuilder.build()

        // Yields 32 hex characters.
        val uuid = UUID.randomUUID().toString().replace("-", "")
        Logger.instance.tag("CFNetGlobalParams").debug("请求追踪 uuid:$uuid")
        return chain.proceed(
            requestBuilder
                .url(newUrl)
                .addHeader("X-Request-ID", uuid).build()
        )
    }
}
