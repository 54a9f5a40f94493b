/*
 * Tests the local web proxy of cf_net_extension and DefaultHostResolver, with HTTP DNS answered by
 * a second MockWebServer. The first test starts the proxy through the channel and waits for its
 * port. It then sends a request for an unresolvable host through the proxy and checks that the DNS
 * server was asked about that host and that the web server received the path. The second test
 * checks that the resolver throws UnknownHostException when no answered address survives its
 * filters.
 */
package top.brimetor.cf_net_extension

import android.os.Looper
import com.elsatra.pata.Dart
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(com.elsatra.pata.AppTestRunner::class)
class WebProxyTest {
    private val web = MockWebServer().apply { start(InetAddress.getByName("0.0.0.0"), 0) }
    private val dns = MockWebServer()
    /**
     * dnsConfig is shared state, so each change below is either reset at the start of a test or
     * undone in finally.
     */
    private val config = DefaultHostResolver.dnsConfig

    @After
    fun tearDown() {
        web.shutdown(); dns.shutdown()
    }

    private fun pointHttpDnsAtStandIn(ips: String) {
        // Clearing the local IP config leaves the HTTP DNS server as the only source of addresses;
        // the URL has its trailing slash trimmed.
        config.localIpConfig.clear()
        config.httpDnsUrl = dns.url("").toString().trimEnd('/')
        dns.enqueue(MockResponse().setBody("""{"code":200,"data":$ips}"""))
    }

    @Test
    fun startWebProxyRunsALocalProxyThatReachesTheResolvedHost() {
        val (activity, dart) = Dart.start()
        pointHttpDnsAtStandIn("""["127.0.0.2"]""")
        web.enqueue(MockResponse().setBody("through the proxy"))

        assertEquals(true, dart.call("cf_net_extension", "startWebProxy"))
        val plugin = activity.flutterEngine!!.plugins.get(NetExtensionPlugin::class.java) as NetExtensionPlugin
        // proxyManager is a private field of the plugin, read by reflection.
        val manager = NetExtensionPlugin::class.java.getDeclaredField("proxyManager").apply { isAccessible = true }.get(plugin) as ProxyManager
        val end = System.currentTimeMillis() + 10_000
        // The port stays 0 until the proxy is listening; the loop idles the main looper for up to
        // 10 seconds.
        while (manager.getProxyPort() == 0 && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(manager.getProxyHost(), manager.getProxyPort()))).build()
        val body = client.newCall(Request.Builder().url("http://proxied-web.test:${web.port}/page").build()).execute().use { it.body!!.string() }
        assertEquals("through the proxy", body)
        assertEquals("proxied-web.test", dns.takeRequest().getHeader("cf-domain"))
        assertEquals("/page", web.takeRequest().path)
    }

    @Test
    fun resolverDropsPrivateAndIgnoredAddressesAndFailsWhenNoneAreLeft() {
        pointHttpDnsAtStandIn("""["127.0.0.1","10.1.2.3","127.0.0.3"]""")
        config.ignoreIpList.add("127.0.0.3")
        try {
            val e = runCatching { DefaultHostResolver().resolve("private-only.test", web.port) }.exceptionOrNull()
            assertTrue(e is UnknownHostException)
        } finally {
            config.ignoreIpList.remove("127.0.0.3")
        }
    }
}
