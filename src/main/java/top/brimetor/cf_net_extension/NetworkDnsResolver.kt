/*
 * Resolves a host by asking an HTTP endpoint built from DnsConfig.httpDnsUrl, then adds the result
 * to what the optional fallback resolver returns. Non-empty answers are cached per host for 15
 * minutes. The cache lives in the companion object, so every instance shares it. Failures return
 * an empty list and are not cached, so the next call tries again.
 */
package top.brimetor.cf_net_extension

import org.json.JSONObject
import top.brimetor.cf_base_log.CfBaseLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

class NetworkDnsResolver(private val fallback: DnsResolver?, private val config: DnsConfig) :
    DnsResolver {

    companion object {
        /**
         * 15 min × 60 s × 1000 ms = 900,000 ms.
         */
        private const val CACHE_DURATION = 15L * 60L * 1000L

        private val infoLog: (String) -> Unit = { message ->
            CfBaseLogger.getInstance().logInfo(message)
        }

        /**
         * Concurrent resolve calls can both miss on the same host and both fetch; the last write
         * replaces the earlier entry.
         */
        private val cache: ConcurrentHashMap<String, CacheEntry> by lazy {
            ConcurrentHashMap()
        }
    }

    override fun resolve(host: String, port: Int): Set<String> {
        // Exceptions from the fallback are not caught here and reach the caller; resolveInternal
        // catches its own errors.
        return (fallback?.resolve(host, port) ?: setOf()) + resolveInternal(host)
    }

    private data class CacheEntry(
        val ips: List<String>,
        val timestamp: Long
    )

    private fun resolveInternal(host: String): List<String> {
        infoLog("[NetworkDNSResolver]resolveInternal: $host")
        val cacheEntry = cache[host]
        if (cacheEntry != null) {
            val now = System.currentTimeMillis()
            // For example, an entry stored at t = 0 is served until t = 899,999 ms. At t = 900,000
            // ms it is removed and fetched again.
            if (now - cacheEntry.timestamp < CACHE_DURATION) {
                return cacheEntry.ips
            }
            cache.remove(host)
        }
        val baseUrl = config.httpDnsUrl
        /**
         * An empty base URL turns the network lookup off; only the fallback's result is returned.
         */
        if (baseUrl.isEmpty()) {
            return listOf()
        }

        var connection: HttpURLConnection? = null
        try {
            val url = URL("$baseUrl/config/dns")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // One lookup can block the calling thread for up to 5 s to connect plus 5 s per
                // read.
                connectTimeout = 5_000       // milliseconds
                readTimeout = 5_000          // milliseconds
                setRequestProperty("cf-domain", host)
                setRequestProperty("Accept", "application/json")
            }

            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 status goes to the catch below, which logs it and returns an empty
                // list.
                throw Exception("response code: $status")
            }
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use(
                BufferedReader::readText
            )
            infoLog("[NetworkDNSResolver]response text: $text")

            val json = JSONObject(text)
            val ips = mutableListOf<String>()
            // The expected body is {"code":200,"data":["ip", ...]}. Any other code or a missing
            // data array gives an empty list, and entries that are not strings are skipped.
            if (json.optInt("code") == 200) {
                val data = json.optJSONArray("data")
                if (data != null) {
                    for (i in 0 until data.length()) {
                        val value = data.opt(i)
                        if (value is String) ips.add(value)
                    }
                }
            }

            // Empty results are not cached, so a host with no answer is queried on every call.
            if (ips.isNotEmpty()) {
                cache[host] = CacheEntry(ips, System.currentTimeMillis())
            }
            return ips
        } catch (e: Exception) {
            infoLog("[NetworkDNSResolver] fail to get ip list: $e")
            return emptyList()
        } finally {
            // Runs on every path, including errors thrown after the connection was opened.
            connection?.disconnect()
        }
    }
}
