/*
 * Reads EXIF rotation in degrees from image bytes or a file path; the file and byte variants turn
 * any Exception into 0.
 */
package app.exif

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File

object ExifReader {

    /**
     * Parse errors propagate from here; readRotationFromBytes wraps this call.
     */
    fun readRotationFromStream(bytes: ByteArray): Int {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        return exif.rotationDegrees
    }

    // 读取失败时返回 0
    fun readRotationFromFile(file: File): Int {
        return try {
            ExifInterface(file.absolutePath).rotationDegrees
        } catch (e: Exception) {
            0
        }
    }

    // 读取失败时返回 0
    fun readRotationFromBytes(bytes: ByteArray): Int {
        return try {
            readRotationFromStream(bytes)
        } catch (e: Exception) {
            0
        }
    }

}
