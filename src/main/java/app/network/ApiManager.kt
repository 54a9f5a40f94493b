/*
 * Keeps one process-wide network setup. init builds or accepts a ClientConfig, makes sure it
 * carries a CfKitInterceptor and stores it. A RetrofitClient created on first use produces the
 * service instances. Only the first init call does any work, and getClientConfig force-unwraps the
 * stored config, so it throws if called before init.
 */
package app.network

import android.content.Context
import app.config.ManifestConfig
import app.crypto.BaseUrlInterceptor
import app.crypto.CfKitInterceptor
import app.crypto.EncryptionInterceptor
import app.crypto.RequestIdInterceptor
import app.crypto.TokenInterceptor
import bridge.DefaultTokenBridgeListener
import config.ClientConfig
import net.RetrofitClient
import okhttp3.Interceptor

object ApiManager {
    val instance: ApiManager get() = this

    private var clientConfig: ClientConfig? = null

    /**
     * The RetrofitClient is built on the first read of serviceFactory rather than in init, and it
     * is given no config here.
     */
    private val serviceFactoryLazy = lazy { createServiceFactory() }
    val serviceFactory: RetrofitClient by serviceFactoryLazy

    private var initialized = false

    fun <T> getService(clazz: Class<T>) : T{
        return serviceFactory.createService(clazz)
    }

    fun getClientConfig() : ClientConfig{
        // Throws a NullPointerException until init has stored a config.
        return clientConfig!!
    }

    private fun createServiceFactory(): RetrofitClient {
        return RetrofitClient()
    }

    fun init(context: Context, config: ClientConfig? = null) {
        // The flag is set before any config work, so every later call returns here, even one
        // passing a different config.
        if (initialized) return
        initialized = true
        var config = config
        if (config == null) {
            config = createClientConfig()
        }

        insertCfKitInterceptor(config)
        clientConfig = config
    }

    fun createClientConfig(): ClientConfig {
        // The base URL comes from the manifest key api/url, and both a missing key and a null
        // result become the empty string.
        return ClientConfig.Builder()
            .withBaseUrl(ManifestConfig.sharedInstance.getString("api/url", "") ?: "")
            .withTokenBridgeListener(DefaultTokenBridgeListener())
            .addInterceptors(createInterceptors())
            .build()
    }

    fun createInterceptors(): List<Interceptor> {
        val interceptors = mutableListOf<Interceptor>()

        // Order: RequestIdInterceptor -> BaseUrlInterceptor -> TokenInterceptor -> EncryptionInterceptor
        interceptors.add(RequestIdInterceptor())
        interceptors.add(BaseUrlInterceptor())
        interceptors.add(TokenInterceptor())
        interceptors.add(EncryptionInterceptor())

        return interceptors
    }

    fun insertCfKitInterceptor(config: ClientConfig) {
        // Works on a mutable copy, treating a null list as empty. Both exit paths write that copy
        // back to config.interceptors.
        val interceptors = config.interceptors?.toMutableList() ?: mutableListOf()
        // If a CfKitInterceptor is already present, the list goes back unchanged, so repeated
        // calls never add a second one.
        for (interceptor in interceptors) {
            if (interceptor is CfKitInterceptor) {
                config.interceptors = interceptors
                return
            }
        }

        // Place the CfKitInterceptor before encryption, or at the end if there is none
        var idx = interceptors.indexOfFirst { it is EncryptionInterceptor }
        // With the four defaults, EncryptionInterceptor sits at index 3, so the CfKitInterceptor
        // goes in at 3, just ahead of it. If there is no encryption interceptor, it is appended.
        if (idx < 0) idx = interceptors.size

        interceptors.add(idx, CfKitInterceptor())
        config.interceptors = interceptors
    }
}
