/*
 * Holds the HTTP client settings (base URL, interceptor list, token bridge listener) that the
 * nested fluent builder collects. The constructor is private, so a config can only be made through
 * Builder.build(), which copies the builder's fields into a new instance.
 */
package config

import bridge.TokenBridgeListener
import okhttp3.Interceptor

class ClientConfig private constructor() {

    var baseUrl: String? = ""

    var interceptors: List<Interceptor>? = null

    var defaultInterceptors: MutableList<Interceptor?> = ArrayList<Interceptor?>()
    var tokenBridgeListener: TokenBridgeListener? = null

    class Builder {
        /**
         * Stays empty unless withBaseUrl is called; RetrofitClient then turns an empty value into
         * "/".
         */
        private var baseUrl: String? = ""
        /**
         * Each addInterceptors call appends, so repeated calls accumulate and duplicates are kept
         * in order.
         */
        private var interceptors: MutableList<Interceptor> = ArrayList<Interceptor>()


        private var tokenBridgeListener: TokenBridgeListener? = null;

        fun addInterceptors(interceptors: List<Interceptor>): Builder {
            this.interceptors.addAll(interceptors)
            return this
        }

        fun withBaseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl
            return this
        }

        fun build(): ClientConfig {
            val config = ClientConfig()
            config.baseUrl = baseUrl
            // The config gets the builder's own list, not a copy, so interceptors added through
            // the same builder after build() also show up here.
            config.interceptors = interceptors
            config.tokenBridgeListener = tokenBridgeListener
            return config
        }

        fun withTokenBridgeListener(tokenBridgeListener: TokenBridgeListener): Builder {
            this.tokenBridgeListener = tokenBridgeListener
            return this
        }
    }
}
