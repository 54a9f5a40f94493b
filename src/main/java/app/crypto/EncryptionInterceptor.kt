/*
 * Encrypts chosen request bodies with a fresh AES key for each request, decrypts the matching
 * responses, and gives unencrypted responses a settled media type. intercept asks shouldEncrypt,
 * which honours useAes=false in the request tag and otherwise defers to isWhitelisted (excluded
 * paths, the useAes header, the manifest switch). For encrypted calls the random key is sent
 * RSA-encrypted in X-Encryption-Key and also stored in the request tag map. decryptResponse reads
 * that map back from response.request, verifies a signature when one is sent, and decrypts. Both
 * response paths read the whole body into a string and rebuild the response with a new body.
 */
package app.crypto

import android.net.Uri
import android.util.Base64
import app.config.ManifestConfig
import logging.Logger
import app.network.ApiManager
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.io.IOException
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptionInterceptor : Interceptor {

    /** 总开关：是否启用加密功能（默认关闭） */
    private val encryptEnabled: Boolean = try {
        // Read once per interceptor instance. Only the exact value "rsa" turns it on, and any
        // error while reading the manifest leaves it off. It serves only as the default for
        // requests without a useAes header.
        ManifestConfig.sharedInstance.getString("api/encrypt", "") == "rsa"
    } catch (e: Exception) {
        false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // 判断是否加密：tag 中 useAes 显式为 false 时不加密，否则按路径与 useAes 请求头判定
        val shouldEnc = shouldEncrypt(request)

        if (shouldEnc) {
            request = encryptRequest(request)
        }

        // 记录请求日志
        logRequest(request, shouldEnc)

        val response = chain.proceed(request)

        // The same shouldEnc value chooses the response path, so a response is decrypted only when
        // its request went out encrypted.
        return if (shouldEnc) decryptResponse(response) else normalizeResponse(response)
    }

    // ——————————————————————————————————————————————————————————————
    // 请求加密
    // ——————————————————————————————————————————————————————————————
    private fun encryptRequest(request: Request): Request {
        // Sixteen hex characters, which as UTF-8 make 16 bytes and therefore an AES-128 key in
        // encryptAes and decryptAes. The same string is what rsaEncrypt sends to the server.
        val randomKey = generateRandomKey()
        // 读取公钥 tag
        val rsaPublicKey = resolvePublicKey(request)
        val encKey = rsaEncrypt(randomKey, rsaPublicKey)

        // X-Original-Content-Type records the caller's Content-Type before the body is switched to
        // text/plain, with application/json as the default. decryptResponse uses it to label the
        // decrypted body.
        val builder = request.newBuilder()
            .header("AESEnable", "YES")
            .header("X-Encryption-Key", encKey)
            .addHeader("X-Original-Content-Type", request.header("Content-Type") ?: "application/json")
            .addHeader("X-Original-Response-Type", "json")

        // 保存必要信息在 Tag 中，供响应解密使用（_resp_type 先置为 "text/plain"）
        val tagMap = mutableMapOf<String, Any>().apply {
            // Existing tag entries such as useAes or rsaPubKey are kept. The map is stored under
            // Any::class.java, so the no-argument request.tag() used later returns it.
            @Suppress("UNCHECKED_CAST")
            putAll(request.tag() as? Map<String, Any> ?: emptyMap())
            put("randomKey", randomKey)
            put("_resp_type", "text/plain")
        }
        builder.tag(Any::class.java, tagMap)

        // 加密请求体
        val body = request.body
        // Form bodies and bodies that write nothing are sent unchanged. Such a request still
        // carries AESEnable and the key header, and its tag still holds the key, so its response
        // is still decrypted.
        if (body != null && body !is okhttp3.FormBody) {
            try {
                val buffer = Buffer()
                body.writeTo(buffer)
                val bodyContent = buffer.readUtf8()
                if (bodyContent.isNotEmpty()) {
                    val encBody = encryptAes(bodyContent, randomKey)
                    val newBody = encBody.toRequestBody("text/plain".toMediaTypeOrNull())
                    // The Base64 ciphertext replaces the body as text/plain, and the original
                    // Content-Type header is dropped.
                    builder.method(request.method, newBody)
                        .removeHeader("Content-Type")
                        .header("Content-Type", "text/plain")
                }
            } catch (e: Exception) {
                // On failure the request goes on with its original body, but it keeps the
                // encryption headers already set on the builder.
                Logger.tag("CFNetAES").error(e, "接口加密失败")
            }
        }

        return builder.build()
    }

    // ——————————————————————————————————————————————————————————————
    // 响应解密
    // ——————————————————————————————————————————————————————————————
    private fun decryptResponse(response: Response): Response {
        val req = response.request
        val tag = req.tag()
        // Without a String randomKey in the tag of the request carried by the response, the
        // response is passed on untouched.
        val randomKey = (tag as? Map<*, *>)?.get("randomKey") as? String ?: return response
        // 从请求头读取原始内容类型与原始响应类型
        val originalContentType = req.header("X-Original-Content-Type")
        val originalResponseType = req.header("X-Original-Response-Type")

        // string() consumes and closes the original body, so every later return must use unread or
        // a newly built response. A response with no body is returned as it is.
        val respBody = response.body?.string() ?: return response
        // The body is read: what goes on carries a fresh copy of it.
        val unread = response.newBuilder().body(respBody.toResponseBody(response.body?.contentType())).build()
        return try {
            if (respBody.isEmpty()) return unread

            // The signature covers the Base64 ciphertext as received and is checked before
            // decryption, using the key chosen by resolvePublicKey. Without the header, no check
            // is made.
            val sign = response.header("X-Encryption-Sign")
            if (sign != null) {
                val rsaPublicKey = resolvePublicKey(req)
                val valid = verifySignature(respBody, sign, rsaPublicKey)
                // A reply whose signature does not verify is refused, never decrypted and handed on.
                if (!valid) throw IOException("加密签名验证失败")
            }

            val plainText = decryptAes(respBody, randomKey)
            // 使用日志封装，记录解密后的响应内容
            logResponse(response, plainText)
            // 获取响应媒体类型：优先使用原始类型，否则沿用响应自身类型
            val mediaType = when (originalResponseType) {
                "json" -> (originalContentType ?: "application/json").toMediaTypeOrNull()
                "plain" -> "text/plain".toMediaTypeOrNull()
                else -> response.body?.contentType()
            }
            response.newBuilder()
                .body(plainText.toResponseBody(mediaType))
                .removeHeader("X-Encryption-Key")
                .removeHeader("X-Encryption-Sign")
                .removeHeader("X-Original-Content-Type")
                .removeHeader("X-Original-Response-Type")
                .build()
        } catch (e: Exception) {
            // An IOException, including the signature failure above, reaches the caller. Any other
            // failure, such as bad Base64 or bad padding, is logged, and the undecrypted copy is
            // returned instead.
            if (e is IOException) throw e
            Logger.tag("CFNetAES").error(e, "接口解密失败")
            unread
        }
    }

    // ——————————————————————————————————————————————————————————————
    // 当不加密时也统一反馈正确媒体类型
    // ——————————————————————————————————————————————————————————————
    private fun normalizeResponse(response: Response): Response {
        val req = response.request
        val originalContentType = req.header("X-Original-Content-Type")
        val text = response.body?.string() ?: return response
        // The body is consumed here as well, so even an empty body is rebuilt to leave the
        // returned response readable.
        if (text.isEmpty()) return response.newBuilder().body(text.toResponseBody(response.body?.contentType())).build()
        // 根据原始响应类型选择 MediaType
        val originalResponseType = req.header("X-Original-Response-Type")
        // Requests that never went through encryptRequest normally lack these headers, so the
        // response's own type is used, or application/octet-stream when it has none.
        val mediaType = when (originalResponseType) {
            "json" -> (originalContentType ?: "application/json").toMediaTypeOrNull()
            "plain" -> "text/plain".toMediaTypeOrNull()
            else -> response.body?.contentType()
        } ?: "application/octet-stream".toMediaType()
        val normalized = response.newBuilder()
            .body(text.toResponseBody(mediaType))
            .removeHeader("X-Encryption-Key")
            .removeHeader("X-Encryption-Sign")
            .removeHeader("X-Original-Content-Type")
            .removeHeader("X-Original-Response-Type")
            .build()
        // 日志记录响应内容
        logResponse(response, text)
        return normalized
    }

    // ——————————————————————————————————————————————————————————————
    // 工具方法
    // ——————————————————————————————————————————————————————————————
    /**
     * 判断该请求是否需要加密。
     * - Tag 中的 `useAes` 显式为 false 则禁止；
     * - 否则交由 [isWhitelisted] 按路径与 `useAes` 请求头判定。
     */
    private fun shouldEncrypt(request: Request): Boolean {
        val tagMap = request.tag() as? Map<*, *>
        val useAesTag = tagMap?.get("useAes") as? Boolean
        // 仅当未显式关闭加密时，才进入加密判定：
        return if (useAesTag == false) false
        else isWhitelisted(request)
    }

    // 读取请求体（用于日志记录）
    private fun readRequestBody(request: Request): String {
        // Used only for logging. A failed read is logged as a warning and placeholder text is
        // returned in place of the body.
        return try {
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            copy.body?.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: Exception) {
            Logger.tag("CFNetAES").warn(e, "无法读取请求体")
            "无法读取请求体"
        }
    }

    // 记录请求日志
    private fun logRequest(request: Request, isEncrypt: Boolean) {
        val url = request.url
        val encodedPath = url.encodedPath
        val query = url.query
        // intercept logs after encryptRequest, so for encrypted calls this shows the ciphertext
        // body and the RSA-encrypted key.
        val encHeader = request.headers["X-Encryption-Key"]

        Logger.tag("CFNetAES").debug(
            "原生请求:" + """
            请求: ${url.scheme}://${url.host}$encodedPath
            参数: $query
            是否加密: $isEncrypt, X-Encryption-Key=$encHeader
            内容: ${readRequestBody(request)}
        """.trimIndent()
        )
    }

    private fun resolvePublicKey(request: Request): RSAPublicKey {
        val tagMap = request.tag()
        val publicKeyTag = if (tagMap is Map<*, *>) {
            tagMap["rsaPubKey"] as? String
        } else null
        // A rsaPubKey string in the tag overrides the built-in keys. Otherwise RSA_PUBLIC_KEY is
        // used when isWhitelisted returns false, and RSA_PUBLIC_KEY_WHITE when it returns true.
        val pemKey = publicKeyTag ?: if (!isWhitelisted(request)) RSA_PUBLIC_KEY else RSA_PUBLIC_KEY_WHITE
        return parsePublicKey(pemKey)
    }

    private fun parsePublicKey(pem: String): RSAPublicKey {
        // Strips the PEM armour and newlines so only the Base64 of the X.509 SubjectPublicKeyInfo
        // is left for X509EncodedKeySpec.
        val clean = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\n", "")
            .trim()
        val keyBytes = Base64.decode(clean, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(spec) as RSAPublicKey
    }

    private fun rsaEncrypt(data: String, publicKey: RSAPublicKey): String {
        // PKCS#1 v1.5 padding limits the plaintext to the modulus length minus 11 bytes. The
        // 16-byte hex key is well below that limit.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun generateRandomKey(): String {
        val random = SecureRandom()
        val bytes = ByteArray(8)
        random.nextBytes(bytes)
        random.nextBytes(bytes)
        // 转十六进制
        val sb = StringBuilder()
        // Each byte becomes two lowercase hex digits. The zero padding keeps values below 0x10 at
        // two digits, so byte 0x0A gives "0a", not "a", and the string is always 16 characters.
        for (b in bytes) {
            val hex = Integer.toHexString(b.toInt() and 0xFF)
            if (hex.length == 1) sb.append('0')
            sb.append(hex)
        }
        return sb.toString()
    }

    private fun encryptAes(data: String, keyStr: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // Java 端使用 UTF-8 字节构建密钥
        val key = SecretKeySpec(keyStr.toByteArray(Charsets.UTF_8), "AES")
        val iv = IvParameterSpec(keyStr.toByteArray(Charsets.UTF_8))
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        // The ciphertext is Base64 without line breaks so it travels as a single text/plain body.
        // decryptAes undoes these steps in reverse order.
        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decryptAes(data: String, keyStr: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val key = SecretKeySpec(keyStr.toByteArray(Charsets.UTF_8), "AES")
        val iv = IvParameterSpec(keyStr.toByteArray(Charsets.UTF_8))
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        // A body that is not valid Base64, or that decrypts to bad padding, throws here.
        // decryptResponse logs this and hands on the undecrypted body.
        val decodedBytes = Base64.decode(data, Base64.NO_WRAP)
        val decrypted = cipher.doFinal(decodedBytes)
        return String(decrypted, Charsets.UTF_8)
    }

    // 路径命中排除列表时不加密；否则按 useAes 请求头决定，缺省取总开关
    private fun isWhitelisted(request: Request): Boolean {
        val url = request.url
        val uri = Uri.parse(url.toUrl().toString())
        // Path segments are joined, and every slash is removed on both sides before comparing, so
        // /a/b/ matches an excluded entry a/b. A match returns false before the header or the
        // switch is consulted.
        val path = uri.pathSegments?.joinToString("/")
        // Only the value "true", in any letter case, counts as true. A missing header falls back
        // to the manifest switch.
        val useAesHeader = request.header("useAes")?.toBoolean() ?: encryptEnabled

        val api = ApiManager.serviceFactory
        val white = api.excludedPaths()
        white.forEach { w ->
            if (path?.replace("/","") == w.replace("/","")) {
                return false
            }
        }
        return useAesHeader
    }

    private fun verifySignature(message: String, signatureBase64: String, publicKey: RSAPublicKey): Boolean {
        return try {
            // Any failure, including a malformed Base64 signature, counts as invalid, so
            // decryptResponse refuses the reply.
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            signature.update(message.toByteArray(Charsets.UTF_8))
            val signBytes = Base64.decode(signatureBase64, Base64.NO_WRAP)
            signature.verify(signBytes)
        } catch (e: Exception) {
            Logger.tag("CFNetAES").error(e, "签名验证失败")
            false
        }
    }


    // ——————————————————————————————————————————————————————————————
    // 日志封装：统一记录响应内容
    // ——————————————————————————————————————————————————————————————
    private fun logResponse(response: Response, body: String) {
        // Only scheme, host and encoded path are logged, without port or query.
        val reqUrl = response.request.url
        val encodedPath = reqUrl.encodedPath
        Logger.tag("CFNetAES").debug(
            "原生响应: ${reqUrl.scheme}://${reqUrl.host}$encodedPath: $body"
        )
    }

    companion object {
        private const val RSA_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA11e+d/vTLrxNJ5oF0/vQ\ngnucmb0wRPaop9s80EoSrrz1ibO6Aj8MzWJuucbSkw+kMZDbEPQuztrJQPAZmgBn\nCwtMBB25Oek6DjC+TWChVlEDCUfKJ3MP2FZpFkLpIcHtMJ+O606i6AMQhH1waeud\nmGPNQ9YoWYBducY8PRz8DuVgImfWLRNTWxcacxDnOz7t0fldbdDZaSmipGqtPktz\nesDlyXuRD++g9WiG/uz70GU/XYYh3FxAF13TuTkbTS1HBdmdTAGpFHrcJ41KYph/\nwBKxtBcruty20D/9AMicqEfFrciF6dnkUG3qvp8QEsMfFlsyWyTFlMI4JRACiyCN\nlQIDAQAB\n-----END PUBLIC KEY-----"

        private const val RSA_PUBLIC_KEY_WHITE = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm6pvLuEWfpyadVSNaQPS\nJrkA3s+bvDFouWcVCrieTdjmOBhhkMQeI/AjN1oKHpSttxDC190jkdcllf9dMW04\nhqvI6noquDTkDHi4StPMo9oG02oIABplcFPYEkUVYnFolEZ+Dx45bqa/DAinJQkF\n05XFU4aYJ1B673dD3Ccn/RDHplW8onl37KT1tFJoSuDVjpTD6ZIDs94dYrqbjsrE\nLT8ZMha3RtG03Oam9PTDEKVShNF6pzYqcX/TWMBnlnZ6SbkZgBVXxV1TfWF2XZjn\niE3T8wlyMZvPacbQLiKPqrtdTjUfhKSobq5QdBXisi/tQrUCJhdKpcnhZpawHdWx\ndQIDAQAB\n-----END PUBLIC KEY-----"
    }
}
