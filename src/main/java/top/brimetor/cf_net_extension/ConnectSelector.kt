/*
 * Races a connection to each candidate IP in parallel and returns the IP that finished fastest.
 * select starts one connect per IP on the IO dispatcher, waits for all of them, and picks the
 * smallest measured duration. connect opens a TCP socket and, on port 443, runs a TLS handshake
 * over it with SNI and a hostname check, so a certificate mismatch counts as a failure. Failures
 * come back as results with a null duration instead of exceptions, so one bad IP does not cancel
 * the other attempts.
 */
package top.brimetor.cf_net_extension

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import top.brimetor.cf_base_log.CfBaseLogger

class ConnectSelector {

    /**
     * Passing nulls to init uses the default key managers, trust managers and random source, so
     * the handshake checks the chain against the platform's default trust store.
     */
    private val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, null, null) // 使用默认信任链
    }

    /**
     * 异步批量连接，返回最快的IP
     */
    suspend fun select(
        ips: List<String>,
        host: String,
        port: Int = 80,
        connectTimeoutMs: Int = 5000
    ): String = coroutineScope {
        if (ips.isEmpty()) {
            throw SocketException("No available IPs")
        }
        // connect catches its own exceptions, so awaitAll here does not fail early and waits for
        // every attempt to finish.
        val tasks = ips.map { ip ->
            async(Dispatchers.IO) {
                connect(ip, port, host, connectTimeoutMs)
            }
        }

        val results = tasks.awaitAll()

        // For example, results a=12ms, b=null and c=8ms give "c"; if every duration is null, the
        // same exception as for an empty list is thrown.
        results
            .filter { it.duration != null }
            .minByOrNull { it.duration!! }
            ?.ip
            ?: throw SocketException("No available IPs")
    }

    /**
     * 单个IP连接测试，返回耗时（纳秒），失败返回null
     */
    private fun connect(ip: String, port: Int, host: String, timeoutMs: Int): ConnectResult {
        val start = System.nanoTime()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
                if (port == 443) {
                    // autoClose is true, so closing the SSL socket also closes the underlying TCP
                    // socket.
                    val sslSocket = (sslContext.socketFactory.createSocket(socket, host, port, true) as SSLSocket)
                    sslSocket.use {
                        // 启用 TLS 1.2 / 1.3
                        sslSocket.enabledProtocols = arrayOf("TLSv1.2", "TLSv1.3")

                        // 设置 SNI
                        val params = sslSocket.sslParameters
                        // This replaces any existing server names with just the requested host, so
                        // the server picks the matching certificate.
                        params.serverNames = listOf(SNIHostName(host))
                        sslSocket.sslParameters = params

                        // SSL 握手
                        sslSocket.startHandshake()

                        // 获取 SSL 会话
                        val session = sslSocket.session

                        // 验证证书与 host 是否匹配
                        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
                        // The handshake only validates the chain, and this extra check rejects a
                        // valid certificate that was issued for a different name.
                        if (!verifier.verify(host, session)) {
                            throw SSLPeerUnverifiedException("Hostname verification failed for $host")
                        }
                    }
                }

                // On port 443 the duration covers both the TCP connect and the TLS handshake; on
                // other ports it covers only the TCP connect.
                ConnectResult(ip, System.nanoTime() - start)
            }
        } catch (e: Exception) {
            CfBaseLogger.getInstance().logWarning("Connect to $ip failed: $e")
            ConnectResult(ip, null)
        }
    }

    /**
     * The duration is in nanoseconds, and null marks a failed attempt.
     */
    data class ConnectResult(val ip: String, val duration: Long?)
}
