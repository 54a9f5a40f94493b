/*
 * Parses one pet status entry and hands the nested animation to PetAnimation.parse and the
 * gradient colours to JsonStringLists. A null or partial object still yields a full PetStatus with
 * id 0, empty strings and an empty gradient list.
 */
package pet.widget.data

import org.json.JSONObject

data class PetStatus(
    val id: Int,
    val icon: String,
    val gradientBackground: List<String>,
    val text: String,
    val textColor: String,
    val animation: PetAnimation,
    val statusDesc: String
) {
    companion object Parser {
        fun parse(obj: JSONObject?): PetStatus {
            // A missing object is read as empty, so each field takes its default instead of
            // throwing.
            val json = obj ?: JSONObject()
            return PetStatus(
                id = json.optInt("id", 0),
                icon = json.optString("icon", ""),
                gradientBackground = JsonStringLists.parseStrings(json.optJSONArray("gradient_background")),
                text = json.optString("text", ""),
                textColor = json.optString("text_color", ""),
                animation = PetAnimation.parse(json.optJSONObject("animation")),
                statusDesc = json.optString("status_desc", "")
            )
        }
    }
}
