/*
 * Adds String extensions that AES-CBC encrypt text with the module-level key and IV and return the
 * result as Base64, plus a helper that encodes a string as UTF-8 bytes.
 */
package top.brimetor.cf_base_analysis

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// The same 16 bytes serve as both AES key and IV.
private val keyBytes = "YOUR_AES_KEY_16B".toByteArray()
private val keySpec = SecretKeySpec(keyBytes, 0, 16, "AES")
private val ivSpec = IvParameterSpec(keyBytes, 0, 16)

internal fun String.encrypt(): String {
    // Each call builds and initialises its own Cipher, so callers share no cipher state.
    val aesObj = Cipher.getInstance("AES/CBC/PKCS7Padding").apply {
        init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
    }
    val encryptResult = aesObj.doFinal(this.toByteArray())
    return Base64.encodeToString(encryptResult, Base64.DEFAULT)
}

internal fun String.toUtf8Bytes(): ByteArray {
    return toByteArray(Charset.forName("utf-8"))
}
