package util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Saves share images into the app's external `sharedata/` folder, which the FileProvider shares. */
object ImageUtil {
    /** Writes the bitmap as a PNG into `sharedata/` and returns its file URI; null for a null bitmap or a failed write. */
    fun saveBitmap(context: Context, bitmap: Bitmap?): Uri? {
        if (bitmap == null) return null
        return runCatching {
            val dir = File(context.getExternalFilesDir(null), "sharedata").apply { mkdirs() }
            val file = File(dir, "share_${System.currentTimeMillis()}_${System.nanoTime()}.png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }.getOrNull()
    }

    /** The file behind a `file://` URI; a `content://` URI is copied into `sharedata/` first. */
    fun uriToFile(context: Context, uri: Uri): File? = when (uri.scheme) {
        "file" -> uri.path?.let { File(it) }
        "content" -> runCatching {
            val file = File(File(context.getExternalFilesDir(null), "sharedata").apply { mkdirs() }, "share_${System.nanoTime()}")
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        }.getOrNull()
        else -> null
    }
}
