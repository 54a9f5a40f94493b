/*
 * Holds the outcome of a share as a numeric code, a message and optional extras, built through two
 * factory helpers.
 */
package top.brimetor.cf_tencent.model

class ShareResult {

    var code: Int = 0

    var message: String = ""

    var extras: Map<String, Any?>? = null

    companion object {

        fun createWithCode(code: Int = -1, message: String = ""): ShareResult {
            val result = ShareResult()
            result.code = code
            result.message = message
            return result
        }

        /**
         * Leaves code at its default of 0, whereas createWithCode defaults to -1.
         */
        fun createWithMessage(message: String = ""): ShareResult {
            val result = ShareResult()
            result.message = message
            return result
        }
    }
}
