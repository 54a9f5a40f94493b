/*
 * Tencent login error keys in the "tencent" namespace, each using its enum constant name as its
 * value.
 */
package com.brimetor.cf_login_tencent

import top.brimetor.cf_login.NamespacedKey

enum class QuaveTiaTencentErrorCode(override val message: String) : NamespacedKey {
    sdkAuthorizationFailed("SDK authorization failed"),
    sdkNetworkUnavailable("SDK network unavailable"),
    ;

    override val namespace: String
        get() = "tencent"

    /**
     * Returns the constant's declared name, e.g. "sdkAuthorizationFailed", not its message text.
     */
    override val value: String
        get() = name
}
