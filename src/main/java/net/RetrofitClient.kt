/*
 * Builds one Retrofit instance per RetrofitClient from ApiManager's ClientConfig at construction.
 * The base URL is forced to end in "/". The config's interceptors are added to an OkHttp client in
 * list order with a 10-second connect timeout, and the converter comes from ConverterFactories.
 * createService and baseUrl both read from that instance.
 */
package net

import app.network.ApiManager
import config.ClientConfig
import converter.ConverterFactories
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class RetrofitClient {
    private val retrofit: Retrofit

    init {
        val config = ApiManager.instance.getClientConfig()
        // A null or empty baseUrl becomes "/", which Retrofit cannot parse as an absolute URL, so
        // construction throws.
        var baseUrl = config.baseUrl ?: ""


        // 确保baseUrl以/结尾
        if (!baseUrl.endsWith("/")) {
            // Retrofit requires base URLs to end in "/"; for example "host/v1" becomes "host/v1/".
            baseUrl += "/"
        }

        // The config is read once, at construction. Later changes to ApiManager's config do not
        // reach this instance.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)  // 使用动态baseUrl
            .client(createHttpClient(config))
            .addConverterFactory(ConverterFactories.converterFactory())
            .build()
    }

    /**
     * 创建Service实例
     */
    fun <T> createService(service: Class<T>): T {
        return retrofit.create(service)
    }


    /**
     * Returns the normalized URL, including the added trailing slash.
     */
    fun baseUrl(): String = retrofit.baseUrl().toString()

    /** Paths that are never encrypted. */
    fun excludedPaths(): List<String> = emptyList()

    /**
     * A null interceptor list adds nothing, and each listed interceptor is added in order.
     */
    private fun createHttpClient(config: ClientConfig): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val interceptors = config.interceptors
        if (interceptors != null) {
            for (interceptor in interceptors) {
                builder.addInterceptor(interceptor)
            }

        }
        // 设置超时
        builder.connectTimeout(10, TimeUnit.SECONDS)

        return builder.build()
    }
}
