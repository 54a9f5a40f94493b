/*
 * Key joins namespace and value with a dot: namespace "auth", value "otp" give "auth.otp".
 */
package top.brimetor.cf_login

interface NamespacedKey {
    val namespace: String
    val value: String
    val message: String
    val key: String get() = format(this)

    companion object KeyFormatter {
        fun format(key: NamespacedKey): String {
            return key.namespace + "." + key.value
        }
    }
}
