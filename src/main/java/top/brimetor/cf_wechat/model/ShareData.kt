/*
 * Holds one share request built from a loosely typed map, and turns its image and thumbnail
 * sources into bitmaps or cached PNG files. A source can be raw bytes, an http(s) URL or an
 * absolute file path. Bytes are tried first, then the string source. Loading runs on the IO
 * dispatcher, and any failure is caught and returned as null, so callers only check for null. The
 * cache writers reuse the loaders and return the new file's absolute path.
 */
package top.brimetor.cf_wechat.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

data class ShareData(
    val type: Int,
    val text: String?,
    val image: String?,
    val imageData: ByteArray?,
    val thumb: String?,
    val thumbData: ByteArray?,
    val url: String?,
    var title: String?,
    val description: String?,
    val wxMiniId: String?,
    val wxMiniPath: String?,
    val isMiniTest: Boolean,
) {
    companion object Factory {
        /**
         * An empty map gives null. A value of the wrong type becomes null, `type` falls back to -1
         * and `isMiniTest` to false. Note that `url` is read from the key "webUrl".
         */
        fun fromMap(data: Map<String, Any?>): ShareData? {
            if (data.isEmpty()) {
                return null
            }
            return ShareData(
                type = data["type"] as? Int ?: -1,
                text = data["text"] as? String,
                image = data["image"] as? String,
                imageData = data["imageData"] as? ByteArray,
                thumb = data["thumb"] as? String,
                thumbData = data["thumbData"] as? ByteArray,
                url = data["webUrl"] as? String,
                title = data["title"] as? String,
                description = data["description"] as? String,
                wxMiniId = data["wxMiniId"] as? String,
                wxMiniPath = data["wxMiniPath"] as? String,
                isMiniTest = data["isMiniTest"] as? Boolean ?: false
            )
        }
    }

    /**
     * Order of sources is `imageData`, then an `image` starting with "http" (which also covers
     * https), then one starting with "/". Any other value throws, and the catch turns that into
     * null. A malformed URL rejected by `toHttpUrl` ends the same way, and a decoder that cannot
     * read the data also yields null.
     */
    suspend fun loadImageBitmap(): Bitmap? {
        return try {
            withContext(Dispatchers.IO) {
                if (imageData != null) {
                    BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                } else if (image != null) {
                    if (image.startsWith("http")) {
                        val url = image.toHttpUrl()
                        url.toUrl().openStream().use { BitmapFactory.decodeStream(it) }

                    } else if (image.startsWith("/")) {
                        BitmapFactory.decodeFile(image)
                    } else {
                        throw RuntimeException(
                            "没有可用的图片"
                        )
                    }

                } else {
                    throw RuntimeException("没有可用的图片")
                }
            }


        } catch (ex: Throwable) {
            null
        }
    }

    /**
     * Same source order as `loadImageBitmap`, except that a `thumb` which is neither a URL nor a
     * path falls through to the scaled main image rather than failing.
     */
    suspend fun loadThumbBitmap(): Bitmap? {
        return try {
            withContext(Dispatchers.IO) {
                if (thumbData != null) {
                    BitmapFactory.decodeByteArray(thumbData, 0, thumbData.size)
                } else if (thumb != null && thumb.startsWith("http")) {
                    val url = thumb.toHttpUrl()
                    url.toUrl().openStream().use { BitmapFactory.decodeStream(it) }

                } else if (thumb != null && thumb.startsWith("/")) {
                    BitmapFactory.decodeFile(thumb)
                } else {
                    // No usable thumb source: scale down the main image instead
                    loadImageBitmap()?.run {
                        // Forces a 100x100 size whatever the aspect ratio, with filtering off.
                        Bitmap.createScaledBitmap(
                            this,
                            100,
                            100,
                            false
                        )
                    }
                }
            }


        } catch (ex: Throwable) {
            null
        }
    }

    /**
     * The `mkdirs` result is not checked. If the directory is missing, `createTempFile` throws,
     * and that exception is not caught here.
     */
    suspend fun writeImageToCache(context: Context): String? {
        val dir = File(context.cacheDir, "share-cache")
        dir.mkdirs()
        val bitmap = loadImageBitmap()
        return if (bitmap != null) {
            // The millisecond timestamp is passed as the suffix, so the file has no extension. Its
            // name is "big", then random digits, then the timestamp.
            val temp = File.createTempFile("big",System.currentTimeMillis().toString(),dir)
            // PNG is lossless, so the quality value 80 has no effect.
            FileOutputStream(temp).use { bitmap.compress(Bitmap.CompressFormat.PNG,80, it) }
            temp.absolutePath
        } else {
            null
        }

    }

    /**
     * Same steps as `writeImageToCache`, but it uses the thumbnail loader and the "template"
     * prefix.
     */
    suspend fun writeThumbToCache(context: Context): String? {
        val dir = File(context.cacheDir, "share-cache")
        dir.mkdirs()
        val bitmap = loadThumbBitmap()
        return if (bitmap != null) {
            val temp = File.createTempFile("template",System.currentTimeMillis().toString(),dir)
            FileOutputStream(temp).use { bitmap.compress(Bitmap.CompressFormat.PNG,80, it) }
            temp.absolutePath
        } else {
            null
        }
    }

    // Equality covers the content fields only; title, description and mini-program fields are ignored
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShareData

        if (type != other.type) return false
        if (text != other.text) return false
        if (image != other.image) return false
        // Arrays are compared by content. With `!=` they would compare by reference, and two equal
        // payloads would differ.
        if (imageData != null) {
            if (other.imageData == null) return false
            if (!imageData.contentEquals(other.imageData)) return false
        } else if (other.imageData != null) return false
        if (thumb != other.thumb) return false
        if (thumbData != null) {
            if (other.thumbData == null) return false
            if (!thumbData.contentEquals(other.thumbData)) return false
        } else if (other.thumbData != null) return false
        if (url != other.url) return false

        return true
    }

    /**
     * Mixes the same fields that `equals` compares, using content hashes for the arrays, so equal
     * objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (imageData?.contentHashCode() ?: 0)
        result = 31 * result + (thumb?.hashCode() ?: 0)
        result = 31 * result + (thumbData?.contentHashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

}
