/*
 * Downloads a URL into a file with OkHttp and checks the body against checksum headers before it
 * appears at the target path. downloadTo streams into a temporary sibling, calls verifyChecksum,
 * then renames the result; any failure deletes the temporary file and returns null instead of
 * throwing. The shared client resolves hosts through CosDns, which asks HostMapping first and
 * falls back to system DNS. The "cos/url" and "cos/referer" values from ManifestConfig decide
 * which requests get a Referer header and which must carry a checksum.
 */
package v6

import android.util.Base64
import app.config.ManifestConfig
import network.HostMapping
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object HttpDownloader {
    /**
     * One lazily built client serves all downloads; the timeouts limit connecting and each socket
     * read, not the whole transfer.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .dns(CosDns)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // Downloads into a ".tmp" sibling first and only moves it onto the target after verification.
    fun downloadTo(url: String, target: File): File? {
        // Without a parent directory there is nowhere to put the temporary sibling, so the
        // download is not attempted.
        val parent = target.parentFile ?: return null
        val tmp = File(parent, "${target.name}.tmp")
        return try {
            parent.mkdirs()
            val request = Request.Builder().url(url).apply { addRefererHeader(url) }.get().build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null.also { tmp.delete() }
                val body = resp.body ?: return null.also { tmp.delete() }
                // Streams the body to disk, overwriting any earlier temporary file, without
                // holding the whole body in memory.
                FileOutputStream(tmp).use { out -> body.byteStream().use { it.copyTo(out) } }
                if (!verifyChecksum(url, resp, tmp)) return null.also { tmp.delete() }
            }
            // File.renameTo does not promise to replace an existing file, so the old target is
            // deleted first and is briefly absent until the rename succeeds.
            if (target.exists()) target.delete()
            if (tmp.renameTo(target)) target else null.also { tmp.delete() }
        } catch (e: Exception) {
            tmp.delete()
            null
        }
    }

    // Without any checksum header, only downloads from outside the COS host are accepted.
    private fun verifyChecksum(url: String, resp: Response, file: File): Boolean {
        val md5 = resp.header("Content-MD5").unquote()
        val crc64 = resp.header("x-cos-hash-crc64ecma").unquote()
        // With no checksum header, a URL containing the configured COS URL is rejected, while any
        // other host is accepted unverified.
        if (md5 == null && crc64 == null) return !isCosUrl(url)
        // The header is compared with the Base64 form of the raw MD5 digest; when both headers are
        // present, both must match.
        if (md5 != null && md5 != computeMd5(file)) return false
        if (crc64 != null && crc64 != Crc64Hasher.hash(file)) return false
        return true
    }

    private fun Request.Builder.addRefererHeader(url: String) {
        // Both values are read on every request, and a blank value for either disables the header.
        val cosUrl = ManifestConfig.getInstance().getString("cos/url", "") ?: ""
        val referer = ManifestConfig.getInstance().getString("cos/referer", "") ?: ""
        if (cosUrl.isNotBlank() && referer.isNotBlank() && url.contains(cosUrl)) {
            addHeader("Referer", referer)
        }
    }

    private fun isCosUrl(url: String): Boolean {
        val cosUrl = ManifestConfig.getInstance().getString("cos/url", "") ?: ""
        return cosUrl.isNotBlank() && url.contains(cosUrl)
    }

    private fun computeMd5(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buf = ByteArray(8192)
            var n: Int
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // NO_WRAP leaves out the trailing newline, which would otherwise make the string
        // comparison with the header fail.
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP)
    }

    private object CosDns : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // A null, blank or unchanged mapping uses system DNS, and a mapped name that fails to
            // resolve falls back to the original host.
            val resolved = HostMapping.getInstance().resolve(hostname)
            if (resolved.isNullOrBlank() || resolved == hostname) return Dns.SYSTEM.lookup(hostname)
            return try {
                InetAddress.getAllByName(resolved).toList()
            } catch (e: UnknownHostException) {
                Dns.SYSTEM.lookup(hostname)
            }
        }
    }

    // Reflected CRC-64/ECMA-182, returned as an unsigned decimal string.
    private object Crc64Hasher {
        /**
         * A 256-entry table precomputed for byte-at-a-time updates of the reflected register.
         */
        private val table: LongArray = LongArray(256) { i ->
            var crc = i.toLong()
            repeat(8) {
                crc = if ((crc and 1L) != 0L) (crc ushr 1) xor "c96c5795d7870f42".toULong(16).toLong()
                else (crc ushr 1)
            }
            crc
        }

        fun hash(file: File): String {
            // The register starts at all ones and is inverted at the end; printing it unsigned
            // gives the decimal form that the header is compared against.
            var crc = -1L
            FileInputStream(file).use { input ->
                val buf = ByteArray(8192)
                var n: Int
                while (input.read(buf).also { n = it } > 0) {
                    for (i in 0 until n) {
                        // The table index is the low byte of the register xor the input byte;
                        // masking with 0xFF undoes the sign of Kotlin's Byte.
                        crc = (crc ushr 8) xor table[((crc xor (buf[i].toLong() and 0xFF)).toInt() and 0xFF)]
                    }
                }
            }
            return java.lang.Long.toUnsignedString(crc.inv())
        }
    }

    /**
     * Trims whitespace and surrounding double quotes; a blank result becomes null, so an empty
     * header counts as absent.
     */
    private fun String?.unquote(): String? = this?.trim()?.trim('"')?.takeIf { it.isNotBlank() }
}
