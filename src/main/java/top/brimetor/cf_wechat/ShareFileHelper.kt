/*
 * Gets images ready for sharing to WeChat. saveBitmapToCache writes a bitmap as a PNG into a
 * share-cache folder and returns its absolute path. grantFileUri turns that path into a content
 * URI that the WeChat package can read. clearShareCache empties the folder.
 */
package top.brimetor.cf_wechat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object ShareFileHelper {
    private const val CACHE_DIR = "share-cache"

    fun clearShareCache(context: Context) {
        val dir = File(context.cacheDir, CACHE_DIR)
        // If the folder was never created, there is nothing to clear.
        if (!dir.exists() || !dir.isDirectory) return
        // Only files directly inside the folder are deleted; the folder itself stays.
        dir.listFiles()?.forEach { it.delete() }
    }

    fun saveBitmapToCache(context: Context, image: Bitmap): String {
        val dir = File(context.cacheDir, CACHE_DIR)
        dir.mkdirs()

        // The timestamp is the suffix, so a name reads as big, then random digits, then the
        // milliseconds.
        val file = File.createTempFile(
            "big",
            System.currentTimeMillis().toString(),
            dir
        )

        FileOutputStream(file).use { os ->
            image.compress(Bitmap.CompressFormat.PNG, 80, os)
        }
        return file.absolutePath
    }

    fun grantFileUri(context: Context, filePath: String): String {
        val file = File(filePath)
        // The authority must match the FileProvider declared in the manifest; otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file
        )
        context.grantUriPermission(
            "com.tencent.mm",
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        return uri.toString()
    }
}
