/*
 * Maps an identifier, usually a URL, plus a category to a file under the app cache directory and
 * downloads it on demand. resolveFile alone derives paths: it normalizes the category to a fixed
 * set, trims the identifier and hashes both with SHA-256, so names are stable and safe for the
 * file system. The clear, size and lookup operations use that path or the same root directory.
 * fetchFile serializes work per path through memoryLocks, so a second caller for the same URL
 * waits and then finds the file the first one wrote.
 */
package v6

import android.content.Context
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object FileCache {
    private const val ROOT = "pata_cache"

    // One lock object per cached file path, so concurrent fetches of the same file are serialized.
    private val memoryLocks = ConcurrentHashMap<String, Any>()

    private fun getRootDir(context: Context): File = File(context.cacheDir, ROOT)

    fun clearAll(context: Context) { getRootDir(context).deleteRecursively() }

    fun clearCategory(context: Context, category: String) {
        File(getRootDir(context), normalizeCategory(category)).deleteRecursively()
    }

    /**
     * Deletes only the one file; its two-character shard directory is left in place.
     */
    fun clearIdentifier(context: Context, identifier: String, category: String) {
        resolveFile(context, identifier, category).delete()
    }

    fun totalSize(context: Context): Long = sizeOf(getRootDir(context))

    fun categorySize(context: Context, category: String): Long =
        sizeOf(File(getRootDir(context), normalizeCategory(category)))

    /**
     * Sums file lengths recursively. A missing path counts as 0, and so does a directory whose
     * listing returns null.
     */
    private fun sizeOf(file: File): Long {
        if (!file.exists()) return 0L
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf(::sizeOf) ?: 0L
    }

    fun getCachedFile(context: Context, identifier: String, category: String): File? {
        val file = resolveFile(context, identifier, category)
        return if (file.isFile) file else null
    }

    /**
     * The URL is both the cache identifier and the download address; a blank URL returns null
     * before any lock is taken.
     */
    fun fetchFile(context: Context, url: String, category: String, overwrite: Boolean = false): File? {
        if (url.isBlank()) return null

        val file = resolveFile(context, url, category)
        // On a ConcurrentMap, getOrPut inserts with putIfAbsent, so every caller for one path ends
        // up with the same lock object.
        val lock = memoryLocks.getOrPut(file.absolutePath) { Any() }
        synchronized(lock) {
            // Checked inside the lock, so a caller that waited returns the file the previous
            // holder just downloaded.
            if (!overwrite && file.isFile) return file
            return HttpDownloader.downloadTo(url, file)
        }
    }

    fun resolveFile(context: Context, identifier: String, category: String): File {
        val safeCategory = normalizeCategory(category)
        val identity = normalizeIdentifier(identifier)
        val key = hashKey("v1\n$safeCategory\n$identity")

        val ext = extensionFromUrl(identity)

        // The first two hex characters form a subdirectory, spreading files over at most 256
        // directories per category.
        return File(getRootDir(context), safeCategory)
            .resolve(key.take(2))
            .resolve("$key$ext")
    }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters.
     */
    private fun hashKey(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun extensionFromUrl(url: String): String {
        val path = runCatching { URI(url).path }.getOrNull() ?: url
        return sanitizeExtension(MimeTypeMap.getFileExtensionFromUrl(path))
    }

    // Accepts only short alphanumeric extensions; anything else is stored as ".bin".
    private fun sanitizeExtension(ext: String?): String {
        val e = ext?.trim()?.substringAfterLast('.')?.lowercase(Locale.US).orEmpty()
        if (e.isEmpty() || e.length > 8 || e.any { !it.isLetterOrDigit() }) return ".bin"
        return ".$e"
    }

    private fun normalizeIdentifier(identifier: String): String = identifier.trim()

    /**
     * Unknown categories, including an empty one, all fold into "other", so they share one
     * directory and are cleared together.
     */
    private fun normalizeCategory(category: String): String =
        when (category.lowercase(Locale.US).trim()) {
            "image", "video", "audio", "text", "gif", "widget_raw" -> category.lowercase(Locale.US).trim()
            else -> "other"
        }
}
