/*
 * Collects finished log files from the private "xlog" app directory, first giving a pending hidden
 * temp file a timestamped name so that the listing picks it up.
 */
package top.brimetor.cf_base_log

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogFileCache(private val context: Context) {
    private var dir : String= context.getDir("xlog", Context.MODE_PRIVATE).path
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
    fun collectLogFiles(): Array<File>? {
        val file = File("${dir}/.log.tmp")
        if (file.exists()) {
            file.renameTo(
                File(
                    "${dir}/${context.packageName}-${dateFormat.format(
                        Date(file.lastModified())
                    )}.log"
                )
            )
        }
        val dir  = File(dir)
        // Returns null if the directory cannot be listed; dot-prefixed names such as the temp file
        // are left out.
        return dir.listFiles { file ->
            file.isFile && !file.name.startsWith(".")
        }
    }
}
