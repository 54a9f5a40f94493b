/*
 * Holds one share request and turns it into what the WeChat and Tencent share modules and the file
 * system need. createFromV2 builds an instance from a loosely typed map and, before returning it,
 * replaces thumb with the path of a thumbnail file cached on disk. Images are loaded from raw
 * bytes, an http URL or an absolute file path on the IO dispatcher, and any failure there becomes
 * null rather than an exception. Thumbnails from bytes or paths are shrunk until their JPEG
 * encoding fits a kilobyte budget, then written as PNG files under cacheDir/shareData.
 */
package top.brimetor.cf_share.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import top.brimetor.cf_tencent.model.CFTencentShareData
import top.brimetor.cf_wechat.model.ShareData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class CFShareData(
    val type: Int,
    val text: String?,
    val image: String?,
    val imageData: ByteArray?,
    val images: List<String>?,
    var thumb: String?,
    val thumbData: ByteArray?,
    val webUrl: String?,
    val title: String?,
    val description: String?,
    val wxMiniId: String?,
    val wxMiniPath: String?,
    val isMiniTest: Boolean,
) {
    // Shrinks the bitmap by a quarter per step until its JPEG encoding fits into targetKB
    private fun compressBitmap(b: Bitmap, targetKB: Int): Bitmap {
        val baos = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var w = b.width
        var h = b.height
        var bitmap = b
        // The size is compared in whole KB after integer division, so a 33,000-byte encoding
        // counts as 32 KB and already meets a target of 32.
        while (baos.toByteArray().size / 1024 > targetKB) {
            // Integer scaling, e.g. 1000x800 becomes 750x600, then 562x450, then 421x337.
            w = w * 3 / 4
            h = h * 3 / 4
            val newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
            baos.reset()
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

            // createScaledBitmap can hand back the same object when nothing changes, and recycling
            // it would destroy the bitmap still in use; note the caller's bitmap is recycled after
            // the first real scaling step.
            if (newBitmap != bitmap) {
                bitmap.recycle() // Recycle the previous bitmap
            }

            bitmap = newBitmap
        }
        val compressedBytes = baos.toByteArray()
        // The result is decoded from the final JPEG bytes, so it is a new bitmap carrying JPEG
        // quality loss even when no scaling happened.
        return BitmapFactory.decodeByteArray(compressedBytes, 0, compressedBytes.size)
    }

    fun toMap(): Map<String, Any> {
        // Null fields are left out instead of mapped to null, so consumers see a missing key; type
        // and isMiniTest are always present.
        return buildMap {
            put("type", type)
            text?.also { put("text", it) }
            image?.also { put("image", it) }
            imageData?.also { put("imageData", it) }
            images?.also { put("images", it) }
            thumb?.also { put("thumb", it) }
            webUrl?.also { put("webUrl", it) }
            title?.also { put("title", it) }
            description?.also { put("description", it) }
            wxMiniId?.also { put("wxMiniId", it) }
            wxMiniPath?.also { put("wxMiniPath", it) }
            put("isMiniTest", isMiniTest)
        }
    }

    fun toShareData(): ShareData? {
        // Both platform conversions use the same toMap output, so a key added there reaches both.
        return ShareData.fromMap(toMap())
    }

    fun toTencentShareData(): CFTencentShareData? {
        return CFTencentShareData.fromMap(toMap())
    }

    suspend fun getImageBitmap(): Bitmap? {
        return kotlin.runCatching {
            withContext(Dispatchers.IO) {
                when {
                    // Raw bytes win over the image string when both are set.
                    imageData != null -> {
                        BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    }

                    image != null -> {
                        when {
                            // The "http" prefix also matches https URLs.
                            image.startsWith("http") -> {
                                image.toHttpUrl().toUrl().openStream().use { BitmapFactory.decodeStream(it) }
                            }

                            image.startsWith("/") -> {
                                BitmapFactory.decodeFile(image)
                            }

                            else -> {
                                // This and the throw below are caught by runCatching, so a missing
                                // or unsupported image source yields null.
                                throw RuntimeException("没有可用的图片")
                            }
                        }
                    }

                    else -> {
                        throw RuntimeException("没有可用的图片")
                    }
                }
            }
        }.getOrNull()
    }

    suspend fun getImagePath(context: Context): String? {
        val shareFolder = File(context.cacheDir, "shareData")
        shareFolder.mkdirs()
        getImageBitmap()?.also {
            // Each call writes a new file with prefix "big" and the current time as suffix;
            // earlier files are not removed here.
            val file = File.createTempFile("big", System.currentTimeMillis().toString(), shareFolder)
            // The return inside also leaves the function, so the null below is reached only when
            // no bitmap was obtained.
            FileOutputStream(file).use { out -> it.compress(Bitmap.CompressFormat.PNG, 80, out) }
            return file.absolutePath
        }
        return null
    }

    suspend fun getThumbImage(targetKB: Int): Bitmap? {
        return kotlin.runCatching {
            withContext(Dispatchers.IO) {
                // thumb is a var, so it is copied into a val to allow the null and prefix checks
                // to smart-cast.
                val thumbPath = thumb
                when {
                    thumbData != null -> {
                        val b = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.size)
                        compressBitmap(b, targetKB)
                    }

                    thumbPath != null -> {
                        when {
                            thumbPath.startsWith("http") -> {
                                val b =
                                    thumbPath.toHttpUrl().toUrl().openStream().use { BitmapFactory.decodeStream(it) }!!
                                compressBitmap(b, targetKB)
                            }

                            thumbPath.startsWith("/") -> {
                                val b = BitmapFactory.decodeFile(thumbPath)
                                compressBitmap(b, targetKB)
                            }

                            else -> {
                                // A thumb string that is neither a URL nor an absolute path falls
                                // back to the main image, stretched to 200x200 without the
                                // kilobyte budget.
                                getImageBitmap()?.let {
                                    Bitmap.createScaledBitmap(
                                        it, 200, 200, false
                                    )
                                }
                            }
                        }
                    }

                    else -> {
                        // Same fallback when neither thumbData nor thumb is set.
                        getImageBitmap()?.let {
                            Bitmap.createScaledBitmap(
                                it, 200, 200, false
                            )
                        }
                    }
                }
            }
        }.getOrNull()
    }

    suspend fun getThumbPath(context: Context, targetKB: Int): String? {
        val shareFolder = File(context.cacheDir, "shareData")
        shareFolder.mkdirs()
        getThumbImage(targetKB)?.also {
            // Uses the same cache folder as getImagePath but with prefix "template".
            val file = File.createTempFile("template", System.currentTimeMillis().toString(), shareFolder)
            FileOutputStream(file).use { out -> it.compress(Bitmap.CompressFormat.PNG, 85, out) }
            return file.absolutePath
        }
        return null
    }

    companion object {

        suspend fun createFromV2(
            context: Context,
            data: Map<String, Any?>,targetKB: Int = 32
        ): CFShareData? {
            // An empty map yields null instead of an instance with all defaults.
            if (data.isNotEmpty()) {
                // Missing or mistyped entries default to null, type to -1 and isMiniTest to false;
                // non-string entries in images are dropped.
                return CFShareData(
                    (data["type"] as? Int) ?: -1,
                    data["text"] as? String,
                    data["image"] as? String,
                    data["imageData"] as? ByteArray,
                    (data["images"] as? List<*>)?.filterIsInstance<String>(),
                    data["thumb"] as? String,
                    data["thumbData"] as? ByteArray,
                    data["webUrl"] as? String,
                    data["title"] as? String,
                    data["description"] as? String,
                    data["wxMiniID"] as? String,
                    data["wxMiniPath"] as? String,
                    if (data["isMiniTest"] != null && data["isMiniTest"] is Boolean) data["isMiniTest"] as Boolean else false
                ).apply { thumb = getThumbPath(context,targetKB) }
            } else return null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as CFShareData

        // Only type, text, image, imageData, images, thumb, thumbData and webUrl are compared, so
        // instances differing only in title, description, mini-program fields or isMiniTest are
        // equal.
        if (type != other.type) return false
        if (text != other.text) return false
        if (image != other.image) return false
        // Byte arrays are compared by content, and two nulls count as equal.
        if (!imageData.contentEquals(other.imageData)) return false
        if (images != null) {
            if (images != other.images) return false
        } else if (other.images != null) return false
        if (thumb != other.thumb) return false
        if (!thumbData.contentEquals(other.thumbData)) return false
        if (webUrl != other.webUrl) return false

        return true
    }

    override fun hashCode(): Int {
        // Every hashed field is also compared in equals, so equal instances hash alike; images is
        // not hashed.
        var result = type
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (imageData?.contentHashCode() ?: 0)
        result = 31 * result + (thumb?.hashCode() ?: 0)
        result = 31 * result + (thumbData?.contentHashCode() ?: 0)
        result = 31 * result + (webUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Byte arrays are printed element by element, so image data can make this string very
        // long.
        return "CFShareData(type=$type, text=$text, image=$image, imageData=${imageData?.contentToString()}, images=$images, thumb=$thumb, thumbData=${thumbData?.contentToString()}, url=$webUrl, title=$title, description=$description, wxMiniId=$wxMiniId, wxMiniPath=$wxMiniPath, isMiniTest=$isMiniTest)"
    }
}
