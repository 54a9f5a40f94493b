/*
 * Exposes TombstoneFiles.getAllTombstones as a ListProvider, copied into a new list per call.
 */
package top.brimetor.cf_apm.crash

import java.io.File
import top.brimetor.cf_base_log.ListProvider

internal class TombstoneListProvider : ListProvider {
    override fun get(): List<File> {
        return TombstoneFiles.getAllTombstones().toList()
    }
}
