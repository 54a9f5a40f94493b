package pet.widget.data

import org.json.JSONArray

object JsonStringLists {
    fun parseStrings(array: JSONArray?): List<String> =
        array.parseNonBlankStrings()

    // Reads every item as a string and drops the blank ones.
    fun JSONArray?.parseNonBlankStrings(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Non-string items come back as text. Blank items are skipped, so result indexes
                // may not match the source array.
                val item = optString(index)
                if (item.isNotBlank()) {
                    add(item)
                }
            }
        }
    }
}
