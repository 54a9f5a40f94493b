/*
 * Holds the grid layout and timing of a sprite sheet, read from JSON with each missing value
 * defaulting to 0. toJson writes the same snake_case keys that parse reads, so
 * parse(info.toJson()) gives back an equal object. PetWidgetData feeds this JSON into its sprite
 * cache key.
 */
package pet.widget.data

import org.json.JSONObject

data class SpriteSheetInfo(
    val columns: Int,
    val fps: Int,
    val frameCount: Int,
    val spriteHeight: Int,
    val spriteWidth: Int,
    val tileHeight: Int,
    val tileWidth: Int
) {
    /**
     * Every field is written even when it is 0, so a default sheet and a missing one produce the
     * same JSON.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("columns", columns)
        put("fps", fps)
        put("frame_count", frameCount)
        put("sprite_height", spriteHeight)
        put("sprite_width", spriteWidth)
        put("tile_height", tileHeight)
        put("tile_width", tileWidth)
    }

    companion object Parser {
        fun parse(obj: JSONObject?): SpriteSheetInfo {
            val json = obj ?: JSONObject()
            return SpriteSheetInfo(
                columns = json.optInt("columns", 0),
                fps = json.optInt("fps", 0),
                frameCount = json.optInt("frame_count", 0),
                spriteHeight = json.optInt("sprite_height", 0),
                spriteWidth = json.optInt("sprite_width", 0),
                tileHeight = json.optInt("tile_height", 0),
                tileWidth = json.optInt("tile_width", 0)
            )
        }
    }
}
