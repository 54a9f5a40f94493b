/*
 * Resolves a host through the platform resolver with InetAddress.getAllByName and returns each
 * address as a string; port is ignored. Any error, such as an unknown host, gives an empty set.
 */
package top.brimetor.cf_net_extension

import top.brimetor.cf_base_log.CfBaseLogger
import java.net.InetAddress

class SystemDnsResolver : DnsResolver {
    override fun resolve(host: String, port: Int): Set<String> {
        infoLog("[SystemDNSResolver]resolve: $host")
        try {
            // This call blocks, and mapNotNull drops any address whose hostAddress is null.
            val ipList = InetAddress.getAllByName(host).mapNotNull { it.hostAddress }
            return ipList.toSet()
        } catch (e: Throwable) {
            // do nothing, return empty set
            return setOf()
        }
    }

    companion object {
        private val infoLog: (String) -> Unit = { message ->
            CfBaseLogger.getInstance().logInfo(message)
        }
    }
}
