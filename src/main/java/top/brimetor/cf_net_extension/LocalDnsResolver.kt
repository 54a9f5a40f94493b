/*
 * Answers with the IPs listed for the host in DnsConfig.localIpConfig, joined with whatever the
 * optional fallback resolver returns; the set union drops duplicates.
 */
package top.brimetor.cf_net_extension

import top.brimetor.cf_base_log.CfBaseLogger

class LocalDnsResolver(private val fallback: DnsResolver?, private val config: DnsConfig) : DnsResolver {

    override fun resolve(host: String, port: Int): Set<String> {
        infoLog("LocalDNSResolver dns config: $config")
        try {
            val ipList = config.localIpConfig[host] ?: listOf()
            val set = ipList.toSet()

            // If the fallback throws, the catch returns an empty set, so the local IPs are lost as
            // well.
            return set + (fallback?.resolve(host, port) ?: setOf())
        } catch (e: Throwable) {
            warnLog("Error getting local ip list: $e")
            return setOf()
        }
    }

    companion object {
        private val infoLog: (String) -> Unit = { message ->
            CfBaseLogger.getInstance().logInfo(message)
        }

        private val warnLog: (String) -> Unit = { message ->
            CfBaseLogger.getInstance().logWarning(message)
        }
    }
}
