/*
 * Implements LittleProxy's HostResolver by trying three DNS sources in turn and returning the
 * first address that can be reached. For each source, it drops addresses on the config's ignore
 * list and private IPv4 ranges, then ConnectSelector races the rest and the fastest one wins. An
 * empty list, a selection failure or a resolver exception moves on to the next source. DnsConfig
 * is built once, lazily, and shared by every instance. resolve blocks its calling thread while the
 * selection runs.
 */
package top.brimetor.cf_net_extension

import java.net.InetSocketAddress
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.littleshoot.proxy.HostResolver
import top.brimetor.cf_base_log.CfBaseLogger

class DefaultHostResolver : HostResolver {

    private val selector = ConnectSelector()

    companion object{
        // Kotlin's default lazy is synchronized, so concurrent first calls still create only one
        // DnsConfig.
        private val dnsConfigLazy = lazy {
            createDnsConfig()
        }
        private fun createDnsConfig():DnsConfig{
            return DnsConfig()
        }
        val dnsConfig:DnsConfig
            get() {
                return dnsConfigLazy.value
            }
    }

    private fun ipToInt(ip: String): Int {
        return ip.split(".")
            .map { it.toInt() }
            .fold(0) { acc, octet -> (acc shl 8) + octet }
    }

    private fun isInSameSubnet(ip: String, network: String, prefixLength: Int): Boolean {
        val ipInt = ipToInt(ip)
        val netInt = ipToInt(network)
        // A prefix of 0 is handled apart because the JVM takes shift counts mod 32, so -1 shl 32
        // would give a full mask. For example, prefix 12 gives -1 shl 20, which is 0xFFF00000.
        val mask = if(prefixLength == 0){0}else{-1 shl (32 - prefixLength)}
        return (ipInt and mask) == (netInt and mask)
    }

    private fun isPrivateIp(ip: String):Boolean{
        return try {
             isInSameSubnet(ip,"192.168.0.0",16)
                    || isInSameSubnet(ip,"10.0.0.0",8)
                    || isInSameSubnet(ip,"172.16.0.0",12)
                    || (ip == "127.0.0.1")
        }catch (e:Throwable){
            CfBaseLogger.getInstance().logWarningWithTag("DefaultHostResolver","Error checking private ip: $ip, error: $e")
            false
        }
    }

    /**
     * 筛选ips 选择一个IP
     */
    private fun selectAddress(ips: List<String>, host: String, port: Int): InetSocketAddress? {

        val filterIps = ips.filter { !dnsConfig.ignoreIpList.contains(it) }
        // Returning null tells resolve to fall through to the next DNS source.
        if (filterIps.isEmpty()) {
            return null
        }
        try {
            // runBlocking holds the proxy's thread until every connect attempt finishes.
            val selectedAddress = runBlocking {
                selector.select(filterIps, host,port)
            }
            // The port is passed on, so port 443 gets the TLS check during selection.
            return InetSocketAddress(selectedAddress,port)
        }catch (e:Exception){
            CfBaseLogger.getInstance().logWarning("Error selecting address: ips: $filterIps, host: $host, port: $port, error: $e")
        }
        return null
    }

    @Throws(UnknownHostException::class)
    override fun resolve(
        host: String,
        port: Int
    ): InetSocketAddress {
        CfBaseLogger.getInstance().logInfoWithTag("DefaultHostResolver","Resolving host: $host, port: $port")
        // The order sets priority: system DNS is tried first, then the network resolver, then the
        // local resolver.
        val dnsResolvers = mutableListOf<DnsResolver>()
        dnsResolvers.add(SystemDnsResolver())
        dnsResolvers.add(NetworkDnsResolver(SystemDnsResolver(), dnsConfig))
        dnsResolvers.add(LocalDnsResolver(SystemDnsResolver(), dnsConfig))
        for (dnsResolver in dnsResolvers){
            try {
                val ips = dnsResolver.resolve(host, port).filter { !dnsConfig.ignoreIpList.contains(it) }.filter { !isPrivateIp(it) }

                val selectAddress = selectAddress(ips, host, port)
                if(selectAddress != null){
                    CfBaseLogger.getInstance().logInfoWithTag("DefaultHostResolver","Use ${dnsResolver.javaClass.simpleName} resolved address for $host: $selectAddress")
                    return selectAddress
                }

            } catch (e: Exception) {
                // A failing source is logged and the loop goes on to the next one.
                CfBaseLogger.getInstance().logErrorWithTag("DefaultHostResolver","Error resolving host: $host, error: $e")
            }
        }

        // This is reached only when no source produced a usable address.
        throw UnknownHostException("Unable to resolve host: $host")
    }
}
