/*
 * Rewrites each outgoing OkHttp request so it goes to the base URL chosen for its businessType
 * header, not the single Retrofit base URL. intercept first resolves the target base URL with
 * fetchBaseUrl. relativePath then removes the Retrofit base path from the request path, and
 * joinPaths appends what is left to the target path. The original query and fragment are kept. The
 * Retrofit base URL is read once through a lazy value and reused by every request on this
 * instance, and the no-argument constructor binds both URL sources to the companion lookups.
 */
package app.crypto

import app.config.ManifestConfig
import app.network.ApiManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import top.brimetor.push.http.PushHttpConfig

/**
 * 动态替换 Retrofit 层 baseUrl 的拦截器。
 *
 * Retrofit 仅需维护接口相对路径，真正的域名默认由 manifest `{businessType}/url` 决定。
 * 此拦截器根据业务类型 (businessType) 与接口相对路径，将实际请求改写为对应节点地址。
 */
class BaseUrlInterceptor(
    private val baseUrlSupplier: () -> String?,
    private val urlResolver: (String) -> String?
) : Interceptor {

    constructor() : this(
        baseUrlSupplier = { BaseUrlInterceptor.Companion.retrofitBaseUrl() },
        urlResolver = { BaseUrlInterceptor.Companion.resolveBaseUrlConfig(it) }
    )

    /**
     * Built on the first request only. If buildBaseUrl throws, the Kotlin lazy stays uninitialised
     * and the next request tries again.
     */
    private val lazyBaseUrl: kotlin.Lazy<HttpUrl> = lazy { buildBaseUrl() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val originalUrl = original.url

        // A missing, empty or blank header falls back to "api", which with the default resolver
        // means the manifest node api/url.
        val businessType = original.header("businessType")?.trim()?.takeIf { it.isNotEmpty() } ?: "api"
        val targetBaseUrl = fetchBaseUrl(businessType)

        val baseUrl = getBaseUrl()
        // Example: Retrofit base path /v1/, request path /v1/user/info and target path /gw give
        // relative path /user/info and joined path /gw/user/info. Scheme, host and port come from
        // the target, while the encoded query and fragment are copied from the request.
        val relativePath = relativePath(originalUrl, baseUrl)
        val newEncodedPath = joinPaths(targetBaseUrl.encodedPath, relativePath)

        val newUrl = targetBaseUrl
            .newBuilder()
            .encodedPath(newEncodedPath)
            .encodedQuery(originalUrl.encodedQuery)
            .encodedFragment(originalUrl.encodedFragment)
            .build()

        val newRequest = original.newBuilder()
            .url(newUrl)
            .build()

        return chain.proceed(newRequest)
    }

    private fun getBaseUrl(): HttpUrl = lazyBaseUrl.value

    private fun buildBaseUrl(): HttpUrl {
        // Null, empty or blank supplier output ends in error(), an IllegalStateException, and a
        // malformed string makes toHttpUrl throw IllegalArgumentException.
        val baseUrl = baseUrlSupplier.invoke()?.trim().orEmpty().takeIf { it.isNotEmpty() }
        return baseUrl?.toHttpUrl()
            ?: error("Retrofit baseUrl 为空，请检查 CFHttpConfig 配置")
    }

    private fun fetchBaseUrl(businessType: String): HttpUrl {
        // Exceptions from the resolver are swallowed and treated like a null or blank result,
        // which leads to the "failed to get" IllegalArgumentException. Only a non-empty value that
        // does not parse gets the format error, with the parse failure as its cause.
        return runCatching { urlResolver.invoke(businessType)?.trim().orEmpty() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                runCatching { it.toHttpUrl() }.getOrElse { throwable ->
                    throw IllegalArgumentException(
                        "baseUrl 格式错误，请检查 manifest 节点：${businessType}/url，value=$it",
                        throwable
                    )
                }
            }
            ?: throw IllegalArgumentException("获取 baseUrl 失败，请检查 manifest 节点：${businessType}/url")
    }

    /**
     * Returns the part of the request path below the Retrofit base path, or the whole path when it
     * lies outside it. Example: with base /v1, the path /v1 gives /, /v1/a gives /a, and /v10/a
     * stays /v10/a because the prefix must be followed by a slash.
     */
    private fun relativePath(originalUrl: HttpUrl, baseUrl: HttpUrl): String {
        val originalPath = originalUrl.encodedPath
        val basePath = normalizePath(baseUrl.encodedPath)

        if (basePath == "/") {
            return originalPath
        }

        if (originalPath == basePath) {
            return "/"
        }

        if (originalPath.startsWith("$basePath/")) {
            val stripped = originalPath.removePrefix(basePath)
            return if (stripped.isEmpty()) "/" else stripped
        }

        return originalPath
    }

    /**
     * Collapses outer slashes: "", "/" and "//" give "/", and "a/b/" gives "/a/b".
     */
    private fun normalizePath(path: String): String {
        val trimmed = path.trim('/')
        return if (trimmed.isEmpty()) "/" else "/$trimmed"
    }

    /**
     * Puts exactly one slash between the parts. A root base becomes empty after trimEnd, so base /
     * with /user gives /user, two roots give /, and base /gw with / gives /gw/.
     */
    private fun joinPaths(basePath: String, relativePath: String): String {
        val normalizedBase = normalizePath(basePath).trimEnd('/')
        val normalizedRelative = ensureLeadingSlash(relativePath).trimStart('/')

        return when {
            normalizedBase.isEmpty() && normalizedRelative.isEmpty() -> "/"
            normalizedBase.isEmpty() -> "/$normalizedRelative"
            normalizedRelative.isEmpty() -> "$normalizedBase/"
            else -> "$normalizedBase/$normalizedRelative"
        }
    }

    private fun ensureLeadingSlash(path: String): String {
        return when {
            path.isEmpty() -> "/"
            path.startsWith('/') -> path
            else -> "/$path"
        }
    }

    companion object {
        private fun retrofitBaseUrl(): String {
            return ApiManager.serviceFactory.baseUrl()
        }

        private fun resolveBaseUrlConfig(businessType: String): String? {
            // Push requests go to the base URL Dart set through "push:base_url", when there is one.
            PushHttpConfig.baseUrl.takeIf { businessType == "push" && it.isNotBlank() }?.let { return it }
            // When the node is absent this returns "", which fetchBaseUrl reports as a failure.
            return ManifestConfig.sharedInstance.getString("$businessType/url", "")
        }
    }
}
