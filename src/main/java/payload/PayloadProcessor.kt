package payload

import org.json.JSONObject

/**
 * The public params of the ShuShu reports: the Dart side puts them into each record's properties, and the
 * reporters copy them from the newest record that carries them all into the report's query string.
 */
object PayloadProcessor {
    private val publicParams = listOf("uid", "vip")

    /** Returns the record as given (its top-level `id` is what acknowledges a user-set record). */
    fun process(holder: JSONObject?): JSONObject? = holder

    fun matches(props: JSONObject): Boolean = publicParams.all { props.has(it) }

    fun publicParamKeys(): Iterable<String> = publicParams
}
