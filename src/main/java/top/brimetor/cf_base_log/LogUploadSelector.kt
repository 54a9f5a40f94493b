/*
 * Builds the list of log files to upload from two sources: owned files older than seven days are
 * deleted, provider files that old are only skipped, and the rest are keyed by absolute path so
 * the first occurrence wins, owned before provider. The result is ordered newest first, with ties
 * broken by path.
 */
package top.brimetor.cf_base_log

import android.util.Log
import java.io.File

/**
 * 合并自有日志与提供方日志：删除过期的自有日志，按路径去重，并按修改时间从新到旧排序。
 */
object LogUploadSelector {
    private const val TAG = "LogUploadSelector"
    /**
     * Seven days in milliseconds: 604,800,000.
     */
    private const val MAX_LOG_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L

    private class NewestFirstComparator : Comparator<File> {
        override fun compare(lhs: File, rhs: File): Int = rhs.lastModified().compareTo(lhs.lastModified())
    }

    private class PathTieBreakComparator(
        private val primary: Comparator<File>,
    ) : Comparator<File> {
        override fun compare(lhs: File, rhs: File): Int {
            val result = primary.compare(lhs, rhs)
            if (result != 0) return result
            // Equal timestamps fall back to absolute path order so the sort is deterministic.
            return compareValues(lhs.absolutePath, rhs.absolutePath)
        }
    }

    fun File.isLogFile(): Boolean = exists() && isFile

    fun selectLogFiles(
        ownedFiles: Iterable<File>,
        providerFiles: Iterable<File>,
        now: Long = System.currentTimeMillis(),
    ): List<File> {
        val earliestAllowedTime = now - MAX_LOG_AGE_MILLIS
        val merged = LinkedHashMap<String, File>()

        ownedFiles
            .filter { it.isLogFile() }
            .forEach { file ->
                if (file.lastModified() < earliestAllowedTime) {
                    // A failed delete is only logged; the expired file is still left out of the
                    // result.
                    if (!file.delete()) {
                        Log.w(TAG, "Failed to delete expired log: ${file.absolutePath}")
                    }
                    return@forEach
                }

                merged.putIfAbsent(file.absoluteFile.path, file)
            }

        providerFiles
            .filter { it.isLogFile() && it.lastModified() >= earliestAllowedTime }
            .forEach { file ->
                merged.putIfAbsent(file.absoluteFile.path, file)
            }

        return merged.values.sortedWith(PathTieBreakComparator(NewestFirstComparator()))
    }
}
