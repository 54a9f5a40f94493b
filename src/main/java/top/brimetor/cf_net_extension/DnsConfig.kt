/*
 * Reads the "dns_config" JSON string from ManifestConfig once, in the constructor, and turns it
 * into three settings: ignoreIpList, localIpConfig and httpDnsUrl. LocalDnsResolver reads
 * localIpConfig, and NetworkDnsResolver reads httpDnsUrl. A missing config leaves the defaults in
 * place.
 */
package top.brimetor.cf_net_extension

import android.util.Log
import app.config.ManifestConfig
import org.json.JSONObject

class DnsConfig {
    val ignoreIpList: MutableSet<String> = mutableSetOf()
    val localIpConfig: MutableMap<String, List<String>> = mutableMapOf()
    /**
     * This default stays when the config or its http_dns_url key is missing. NetworkDnsResolver
     * appends "/config/dns" to it.
     */
    var httpDnsUrl: String = "https://resolver.example"

    init {
        // A malformed part stops parsing where it is found, so fields filled before it are kept
        // and later ones keep their defaults.
        try {
            val dnsJson = ManifestConfig.getInstance().getString("dns_config", null)
            if (dnsJson != null) {
                val json = JSONObject(dnsJson)
                if (json.has("ignore_ip_list")) {
                    val ignoreIpListJson = json.getJSONArray("ignore_ip_list")
                    for (i in 0 until ignoreIpListJson.length()) {
                        ignoreIpList.add(ignoreIpListJson.getString(i))
                    }
                }

                if (json.has("ip_config")) {
                    val currentLocalIpConfig = json.getJSONObject("ip_config")
                    // Each key is a host name, mapped to its list of IP strings.
                    for (key in currentLocalIpConfig.keys()) {
                        val ipListJson = currentLocalIpConfig.getJSONArray(key)
                        val ipList = mutableListOf<String>()
                        for (i in 0 until ipListJson.length()) {
                            ipList.add(ipListJson.getString(i))
                        }
                        localIpConfig[key] = ipList
                    }
                }

                if (json.has("http_dns_url")) {
                    httpDnsUrl = json.getString("http_dns_url")
                }
            }
        } catch (e: Exception) {
            Log.e("DNSConfig", "error parsing dns_config", e)
        }
    }

    override fun toString(): String {
        return "ignoreIpList: $ignoreIpList, localIpConfig: $localIpConfig"
    }
}
