/*
 * Serves cached pet widget frame images as read-only PNG content, so a content URI can point
 * straight at a frame file on disk. Each of getType, openFile and query first runs resolveFrame,
 * which checks the authority and the five-segment path, parses the frame size and index, and asks
 * WidgetFrameCache for the file. Any mismatch or missing file becomes null or
 * FileNotFoundException. openFile opens the resolved file read-only, and query reports its display
 * name and byte size as a one-row cursor; insert throws, while delete and update change nothing.
 */
package com.elsatra.pata.appwidget.frame

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import widget.cache.WidgetFrameCache
import java.io.File
import java.io.FileNotFoundException

class PataPetWidgetFrameProvider : ContentProvider() {

    /**
     * Pairs the resolved cache file with the name reported to clients, which is the URI's last
     * segment exactly as written.
     */
    data class FrameRequest(
        val file: File,
        val displayName: String,
    )

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? {
        // The MIME type is only claimed for URIs that resolve to an existing cached frame;
        // anything else reports no type.
        resolveFrame(uri) ?: return null
        return "image/png"
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Only the exact mode "r" is accepted, so "rw", "w" and "rt" all throw.
        if (mode != "r") {
            throw FileNotFoundException("Pata widget frames are read only: $uri")
        }
        val request = resolveFrame(uri)
            ?: throw FileNotFoundException("Pata widget frame not found: $uri")
        return ParcelFileDescriptor.open(request.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val request = resolveFrame(uri) ?: return null
        // With no projection the cursor carries both display name and size; any other requested
        // column is filled with null.
        val columns = projection ?: DEFAULT_PROJECTION
        val values = columns.map { column ->
            when (column) {
                OpenableColumns.DISPLAY_NAME -> request.displayName
                // The length is read at query time, so it reflects the file currently in the
                // cache.
                OpenableColumns.SIZE -> request.file.length()
                else -> null
            }
        }.toTypedArray()
        return MatrixCursor(columns).apply {
            addRow(values)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Pata widget frame provider is read only")
    }

    /**
     * Unlike insert, delete and update do not throw; they report zero affected rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    // Expects <package>.pata_pet_widget_frames/pata_pet_widget_frames/{shardDirName}/{spriteKey}/{frameSize}/{frameIndex}.png
    private fun resolveFrame(uri: Uri): FrameRequest? {
        // The context is null until the provider is attached, and then no URI resolves.
        val ctx = context ?: return null
        val expectedAuthority = "${ctx.packageName}.pata_pet_widget_frames"
        if (uri.authority != expectedAuthority) return null
        val segments = uri.pathSegments
        // Example: pata_pet_widget_frames/ab/abcd/8/003.png gives shard "ab", sprite key "abcd",
        // frame size 8 and frame index 3.
        if (segments.size != 5 || segments[0] != "pata_pet_widget_frames") return null
        val shardDirName = segments[1]
        val spriteKey = segments[2]
        // The size segment must be a plain integer, so "8" passes while "8px" rejects the URI.
        val frameSize = segments[3].toIntOrNull() ?: return null
        val fileName = segments[4]
        if (!fileName.endsWith(".png", ignoreCase = true)) return null
        // Leading zeros are dropped by the parse, so "003.png" looks up index 3 while the display
        // name keeps "003.png".
        val frameIndex = fileName.removeSuffix(".png").toIntOrNull() ?: return null
        val file = WidgetFrameCache.findCachedFrame(ctx, shardDirName, spriteKey, frameSize, frameIndex)
            ?: return null
        return FrameRequest(file, fileName)
    }

    private companion object {
        val DEFAULT_PROJECTION = arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
        )
    }
}
