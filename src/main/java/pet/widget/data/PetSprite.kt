/*
 * Turns sprite JSON into a PetSprite; a null object or missing keys give an empty image, version 0
 * and an all-zero SpriteSheetInfo.
 */
package pet.widget.data

import org.json.JSONObject

data class PetSprite(
    val image: String,
    val version: Int,
    val extra: SpriteSheetInfo
) {
    companion object Parser {
        fun parse(obj: JSONObject?): PetSprite {
            val json = obj ?: JSONObject()
            return PetSprite(
                image = json.optString("image", ""),
                version = json.optInt("version", 0),
                extra = SpriteSheetInfo.parse(json.optJSONObject("extra"))
            )
        }
    }
}
