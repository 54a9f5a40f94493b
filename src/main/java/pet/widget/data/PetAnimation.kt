/*
 * Builds a PetAnimation from a JSON object that may be null or partial: missing keys give an empty
 * action key, an empty key list and a loop count of 1.
 */
package pet.widget.data

import org.json.JSONObject

data class PetAnimation(
    val spineActionKey: String,
    val spineActionKeys: List<String>,
    val loopCount: Int
) {
    companion object Parser {
        fun parse(obj: JSONObject?): PetAnimation {
            val json = obj ?: JSONObject()
            val spineActionKey = json.optString("spine_action_key", "")
            // Blank entries in the array are dropped.
            val spineActionKeys = JsonStringLists.parseStrings(json.optJSONArray("spine_action_keys"))
            val loopCount = json.optInt("loop_count", 1)

            return PetAnimation(
                spineActionKey = spineActionKey,
                spineActionKeys = spineActionKeys,
                loopCount = loopCount
            )
        }
    }
}
