/*
 * Carries the parameters of one share request and turns its image and thumbnail sources into
 * bitmaps or cached PNG files. A map is converted by fromMap, and the bitmap getters then try
 * in-memory bytes first, then an http download, then an absolute file path. All of that runs on
 * the IO dispatcher, and failures come back as null. The path getters write those bitmaps under
 * the cache directory's share-cache folder, and getThumbImage falls back to getImageBitmap when no
 * thumbnail source works.
 */
package top.brimetor.cf_tencent.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

data class CFTencentShareData(
    val type: Int,
    val text: String?,
    val image: String?,
    var imageData: ByteArray?,
    val thumb: String?,
    val thumbData: ByteArray?,
    val url: String?,
    var title: String?,
    val description: String?
) {
    companion object {
        /**
         * Entries that are absent or of the wrong type become null, and a missing or non-Int type
         * becomes -1; the url field is read from the "webUrl" key.
         */
        fun fromMap(data: Map<String, Any?>): CFTencentShareData? {
            // An empty map yields no share data at all rather than an object full of nulls.
            if (data.isEmpty()) {
                return null
            }
            return CFTencentShareData(
                (data["type"] as? Int) ?: -1,
                data["text"] as? String,
                data["image"] as? String,
                data["imageData"] as? ByteArray,
                data["thumb"] as? String,
                data["thumbData"] as? ByteArray,
                data["webUrl"] as? String,
                data["title"] as? String,
                data["description"] as? String
            )
        }
    }

    /**
     * Any exception, including a failed download or the no-source case below, is swallowed by
     * runCatching and returned as null.
     */
    suspend fun getImageBitmap(): Bitmap? {
        return kotlin.runCatching {
            withContext(Dispatchers.IO) {
                if (imageData != null) {
                    // imageData is a var, so its size is read again through a safe call with 0 as
                    // the fallback.
                    return@withContext BitmapFactory.decodeByteArray(imageData, 0, imageData?.size ?: 0)
                }

                if (image != null) {
                    // Any string starting with "http", https included, is opened as a URL stream;
                    // a relative path or another scheme reaches the throw below.
                    if (image.startsWith("http")) {
                        return@withContext image.toHttpUrl().toUrl().openStream().use { BitmapFactory.decodeStream(it) }
                    }
                    if (image.startsWith("/")) {
                        return@withContext BitmapFactory.decodeFile(image)
                    }
                }
                // Reached when there are no bytes and no usable http or absolute-path source;
                // runCatching discards this exception, so callers only see null.
                throw RuntimeException("没有可用的图片")
            }
        }.getOrNull()
    }


    /**
     * Returns null when no bitmap could be produced; errors while creating or writing the file are
     * not caught here and reach the caller.
     */
    suspend fun getImagePath(context: Context): String? {
        val tempDir = File(context.cacheDir, "share-cache")
        tempDir.mkdirs()

        return getImageBitmap()?.let {
            // The suffix is the current time in milliseconds, so the file has no .png extension;
            // createTempFile still adds a random part to keep names unique.
            val tempFile = File.createTempFile("big", System.currentTimeMillis().toString(), tempDir)
            // PNG is lossless, so the quality value 80 has no effect.
            FileOutputStream(tempFile).use { out -> it.compress(Bitmap.CompressFormat.PNG, 80, out) }
            tempFile.absolutePath
        }
    }


    /**
     * Arrays are compared by content, and title and description are left out, so two shares
     * differing only in those fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CFTencentShareData

        if (type != other.type) return false
        if (text != other.text) return false
        if (image != other.image) return false
        if (imageData != null) {
            if (other.imageData == null) return false
            if (!imageData!!.contentEquals(other.imageData!!)) return false
        } else if (other.imageData != null) return false
        if (thumb != other.thumb) return false
        if (thumbData != null) {
            if (other.thumbData == null) return false
            if (!thumbData!!.contentEquals(other.thumbData!!)) return false
        } else if (other.thumbData != null) return false
        if (url != other.url) return false

        return true
    }

    /**
     * Uses the same fields as equals, with content hashes for the arrays, so equal objects get the
     * same hash.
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


    suspend fun getThumbImage(): Bitmap? {
        return kotlin.runCatching {
            withContext(Dispatchers.IO) {
                if (thumbData != null) {
                    return@withContext BitmapFactory.decodeByteArray(thumbData, 0, thumbData.size)
                }

                // Unlike getImageBitmap, an unusable thumb string does not throw; it falls through
                // to the full-image fallback below.
                if (thumb != null) {
                    if (thumb.startsWith("http")) {
                        return@withContext thumb.toHttpUrl().toUrl().openStream().use { BitmapFactory.decodeStream(it) }
                    } else if (thumb.startsWith("/")) {
                        return@withContext BitmapFactory.decodeFile(thumb)
                    }
                }

                // No thumbnail given: scale down the full image instead
                getImageBitmap()?.let {
                    // Forces 100 by 100 pixels without filtering, so a non-square image is
                    // stretched; if getImageBitmap returns null, the thumbnail is null too.
                    Bitmap.createScaledBitmap(it, 100, 100, false)
                }
            }
        }.getOrNull()
    }

    suspend fun getThumbPath(context: Context): String? {
        val tempDir = File(context.cacheDir, "share-cache")
        tempDir.mkdirs()

        return getThumbImage()?.let {
            // Uses the same caching as getImagePath; only the file name prefix differs.
            val tempFile = File.createTempFile("template", System.currentTimeMillis().toString(), tempDir)
            FileOutputStream(tempFile).use { out -> it.compress(Bitmap.CompressFormat.PNG, 80, out) }
            tempFile.absolutePath
        }
    }

}
