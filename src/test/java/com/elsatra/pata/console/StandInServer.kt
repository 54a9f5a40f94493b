package com.elsatra.pata.console

import app.config.ManifestConfig
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stand-in for the app's backends (API, push, analytics/tech/log/telemetry ingest, HTTP DNS, file CDN), for console
 * runs. Args: `[port=8090] [dataDir=src/test/standin] [override=target/standin-manifest.json]`. It serves:
 * `GET /api/user/widgets/detail?widget_id=N` -> `{"code":200,"msg":"ok","data":<dataDir/widgets/N.json>}`;
 * `GET /config/dns` -> the IPs `dataDir/dns.json` lists for the `cf-domain` header; any other GET -> `dataDir/files/<path>`
 * with Content-MD5; every POST (and PUT) is printed and answered `{"code":200,"msg":"ok","data":null}`.
 * It writes the manifest override (system property `pata.manifest.override`) that points every http(s) URL of the
 * manifest at itself and leaves `dns_config` without fixed addresses.
 */
object StandInServer {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 8090
        val data = File(args.getOrNull(1) ?: "src/test/standin")
        val override = File(args.getOrNull(2) ?: "target/standin-manifest.json")
        val server = MockWebServer().apply { dispatcher = dispatcher(data) }
        server.start(InetAddress.getByName("0.0.0.0"), port)
        val self = "http://127.0.0.1:$port"
        override.absoluteFile.parentFile.mkdirs()
        override.writeText(override(self).toString(2))
        println("stand-in server on $self, data ${data.absolutePath}; run the console with -D${ManifestConfig.OVERRIDE_PROPERTY}=${override.absolutePath}")
        Thread.currentThread().join()
    }

    fun dispatcher(data: File) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            val ok = { body: Any? -> MockResponse().setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("code", 200).put("msg", "ok").put("data", body ?: JSONObject.NULL).toString()) }
            println("${request.method} ${request.path} ${request.body.readUtf8()}")
            if (request.method != "GET") return ok(null)
            return when (url.encodedPath) {
                "/api/user/widgets/detail" -> File(data, "widgets/${url.queryParameter("widget_id")}.json")
                    .takeIf { it.isFile }?.let { ok(JSONObject(it.readText())) } ?: MockResponse().setResponseCode(404)
                "/config/dns" -> File(data, "dns.json").takeIf { it.isFile }
                    ?.let { JSONObject(it.readText()).optJSONArray(request.getHeader("cf-domain") ?: "") }
                    ?.let { ok(it) } ?: ok(JSONArray())
                else -> File(data, "files" + url.encodedPath).takeIf { it.isFile }?.readBytes()?.let {
                    MockResponse().setBody(Buffer().write(it))
                        .setHeader("Content-MD5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(it)))
                } ?: MockResponse().setResponseCode(404)
            }
        }
    }

    /** The embedded manifest's top-level keys with every http(s) URL moved onto [self] (paths kept). */
    fun override(self: String): JSONObject {
        val manifest = ManifestConfig.createInstance().getManifestJson()!!
        fun move(v: Any?): Any? = when (v) {
            is JSONObject -> v.apply { keys().asSequence().toList().forEach { put(it, move(get(it))) } }
            is String -> Regex("^https?://[^/]+").replace(v, self)
            else -> v
        }
        val out = JSONObject()
        manifest.keys().forEach { key -> if (manifest.get(key) is JSONObject) out.put(key, move(manifest.get(key))) }
        out.getJSONObject("dns_config").put("ip_config", JSONObject()).put("ignore_ip_list", JSONArray())
        out.getJSONObject("logger").put("url", self)
        return out
    }
}
