/*
 * Parses the top-level personal_status widget payload into PetWidgetData by building the sprite
 * and status with their own parsers. Parsing goes ahead only when the payload's type is
 * personal_status and its id is positive. A matching check on WidgetBridgeData uses the same rule.
 */
package pet.widget.data

import org.json.JSONObject
import widget.cache.WidgetFrameCache

data class PetWidgetData(
    val id: Int,
    val type: String,
    val subjectId: String,
    val name: String,
    val avatar: String,
    val spineKey: String,
    val skins: List<String>,
    val sprite: PetSprite,
    val currentStatus: PetStatus
) {
    /**
     * Recomputed on every read from the image, the sheet info rebuilt as JSON and the version, so
     * it always reflects the current sprite.
     */
    val spriteKey: String
        get() = WidgetFrameCache.computeSpriteCacheKey(
            sprite.image,
            sprite.extra.toJson(),
            sprite.version
        )

    companion object Parser {
        private const val TYPE_PERSONAL_STATUS = "personal_status"

        fun isPersonalStatusPayload(obj: JSONObject?): Boolean {
            if (obj == null) return false
            // A missing id reads as 0 and fails the check, as does any negative id.
            return obj.optString("type", "") == TYPE_PERSONAL_STATUS && obj.optInt("id", 0) > 0
        }

        fun isPersonalStatusBridge(bridge: WidgetBridgeData?): Boolean {
            if (bridge == null) return false
            return bridge.type == TYPE_PERSONAL_STATUS && bridge.widgetId > 0
        }

        fun parse(obj: JSONObject?): PetWidgetData? {
            if (obj == null) {
                return null
            }
            if (!isPersonalStatusPayload(obj)) {
                return null
            }

            // Any exception while building is turned into null, which callers cannot tell apart
            // from a rejected payload.
            return try {
                PetWidgetData(
                    id = obj.optInt("id", 0),
                    type = obj.optString("type", TYPE_PERSONAL_STATUS),
                    subjectId = obj.optString("subject_id", ""),
                    name = obj.optString("name", ""),
                    avatar = obj.optString("avatar", ""),
                    spineKey = obj.optString("spine_key", ""),
                    skins = JsonStringLists.parseStrings(obj.optJSONArray("skins")),
                    sprite = PetSprite.parse(obj.optJSONObject("sprite")),
                    currentStatus = PetStatus.parse(obj.optJSONObject("current_status"))
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
