/*
 * Cuts a sprite sheet into one PNG file per frame under the app cache directory and looks those
 * files up later. prepareFrames fetches the raw sheet through FileCache, writes every frame with
 * writeFrame into a temporary directory, then renames that directory into place. The path helpers
 * build every location as cacheDir/pata_widget_frames/<shard>/<spriteKey>/<frameSize>/<NNN>.png.
 * isCacheComplete and findCachedFrame read that same layout. Preparation is synchronized on the
 * object, so concurrent calls run one at a time and never share a temporary directory.
 */
package widget.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.util.Log
import v6.FileCache
import org.json.JSONObject
import pet.widget.data.PetWidgetData
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest

object WidgetFrameCache {
    fun prepareFrames(context: Context, data: PetWidgetData, frameSize: Int): Boolean =
        synchronized(this) {
            // A blank sprite URL or key, or a non-positive size, means no path can be built.
            if (data.sprite.image.isBlank() || data.spriteKey.isBlank() || frameSize <= 0) return false
            // An earlier complete run makes repeat calls cheap: no download and no decoding.
            if (isCacheComplete(context, data, frameSize)) return true
            val framesDir = getFramesDir(context, data.spriteKey)
            val finalFramesDir = getFrameDir(context, data.spriteKey, frameSize)
            // Frames are written to a temporary directory first and renamed into place once complete
            val tempFramesDir = File(framesDir, "$frameSize.tmp")
            // Leftovers from an interrupted run are cleared so stale frames cannot be renamed into
            // place.
            if (tempFramesDir.exists()) tempFramesDir.deleteRecursively()
            if (!tempFramesDir.mkdirs()) return false
            val rawSpriteFile = getRawSpriteFile(context, data.sprite.image)
                ?: return false.also { tempFramesDir.deleteRecursively() }
            val sheetDecoder = try {
                @Suppress("DEPRECATION")
                BitmapRegionDecoder.newInstance(rawSpriteFile.absolutePath, false)
            } catch (e: Exception) {
                Log.w("PataWidget", "open widget sprite decoder failed", e)
                null
            } ?: return false.also { tempFramesDir.deleteRecursively() }
            try {
                // Writes one file per layout frame; the directory name comes from
                // frameSize instead.
                repeat(data.sprite.extra.frameCount) { frameIndex ->
                    writeFrame(sheetDecoder, data, frameIndex, getFrameFile(tempFramesDir, frameIndex))
                }
                // The old directory is removed first because renameTo does not overwrite an
                // existing directory.
                if (finalFramesDir.exists()) finalFramesDir.deleteRecursively()
                // The result of the rename is the result of the whole call; if the rename fails,
                // the finally block deletes the temporary frames.
                return tempFramesDir.renameTo(finalFramesDir)
            } catch (e: Exception) {
                Log.w("PataWidget", "prepare widget frame cache failed", e)
                // This also covers the FileNotFoundException that writeFrame throws for a frame
                // outside the sheet or a failed decode.
                return false
            } finally {
                sheetDecoder.recycle()
                if (tempFramesDir.exists()) tempFramesDir.deleteRecursively()
            }
        }

    @Throws(FileNotFoundException::class)
    fun writeFrame(decoder: BitmapRegionDecoder, data: PetWidgetData, frameIndex: Int, output: File) {
        val spriteInfo = data.sprite.extra
        // Clamping to at least 1 keeps the division and modulo below from dividing by zero.
        val tileWidth = spriteInfo.tileWidth.coerceAtLeast(1)
        val tileHeight = spriteInfo.tileHeight.coerceAtLeast(1)
        val columns = spriteInfo.columns.coerceAtLeast(1)
        // Frames are read row by row; with 4 columns, frame 6 is column 2, row 1, so left is twice
        // the tile width.
        val column = frameIndex % columns
        val row = frameIndex / columns
        val left = column * tileWidth
        val top = row * tileHeight
        // A layout larger than the decoded sheet is rejected rather than decoding a clipped
        // region.
        if (left + tileWidth > decoder.width || top + tileHeight > decoder.height) {
            throw FileNotFoundException("widget frame outside sprite sheet")
        }
        val region = Rect(left, top, left + tileWidth, top + tileHeight)
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = decoder.decodeRegion(region, options) ?: throw FileNotFoundException("decode widget frame failed")
        try {
            output.outputStream().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw FileNotFoundException("compress widget frame failed")
                }
            }
        } finally {
            // The bitmap is recycled even when compression throws.
            bitmap.recycle()
        }
    }

    fun getFramesDir(context: Context, spriteKey: String): File =
        File(File(File(context.cacheDir, "pata_widget_frames"), getShardDirName(spriteKey)), spriteKey)

    /**
     * The shard is the key's first two characters, or fewer if the key is shorter.
     */
    fun getShardDirName(spriteKey: String): String =
        spriteKey.take(2)

    fun getRawSpriteFile(context: Context, spriteUrl: String): File? =
        FileCache.fetchFile(context, spriteUrl, "widget_raw")

    fun findCachedFrame(
        context: Context,
        shardDirName: String,
        spriteKey: String,
        frameSize: Int,
        frameIndex: Int,
    ): File? {
        // The shard name must match the key, so a caller cannot point at another sprite's
        // directory. Negative indices are rejected as well.
        if (shardDirName != getShardDirName(spriteKey) || spriteKey.isBlank() || frameSize <= 0 || frameIndex < 0) return null
        return getFrameFile(getFrameDir(context, spriteKey, frameSize), frameIndex).takeIf(File::isFile)
    }

    // Hex SHA-256 of the sprite URL, its layout values and the version
    fun computeSpriteCacheKey(
        spriteUrl: String,
        spriteExtra: JSONObject,
        version: Int,
    ): String {
        // No key is produced for a blank URL.
        if (spriteUrl.isBlank()) return ""
        // The keys are listed in a fixed order, so the same layout always yields the same
        // signature string.
        val signature = listOf("columns", "fps", "frame_count", "sprite_height", "sprite_width", "tile_height", "tile_width")
            .joinToString("&") { key -> formatKeyValue(spriteExtra, key) }
        val rawSignature = "$spriteUrl\n$signature\n$version"
        val digest = MessageDigest.getInstance("SHA-256").digest(rawSignature.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    fun getFrameDir(context: Context, spriteKey: String, frameSize: Int): File =
        File(getFramesDir(context, spriteKey), frameSize.toString())

    /**
     * The index is padded to three digits, so frame 7 becomes 007.png; frame 1234 stays 1234.png.
     */
    fun getFrameFile(frameDir: File, frameIndex: Int): File =
        File(frameDir, "${frameIndex.toString().padStart(3, '0')}.png")

    fun isCacheComplete(context: Context, data: PetWidgetData, frameSize: Int): Boolean {
        if (data.spriteKey.isBlank() || data.sprite.extra.frameCount <= 0 || frameSize <= 0) return false
        val frameDir = getFrameDir(context, data.spriteKey, frameSize)
        if (!frameDir.isDirectory) return false
        // Only files 0 through frameCount-1 are checked; extra files in the directory are ignored.
        return (0 until data.sprite.extra.frameCount).all { getFrameFile(frameDir, it).isFile }
    }

    /**
     * A missing or non-numeric value is written as 0, for example "fps=0".
     */
    fun formatKeyValue(json: JSONObject, key: String): String =
        "$key=${json.optInt(key, 0)}"
}
