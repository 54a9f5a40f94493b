/*
 * Lists shared login and authorization failure reasons, each with a fixed English message, as
 * NamespacedKey entries. Every constant reports the same namespace and uses its own constant name
 * as its value. Its key is then built from those by NamespacedKey.format.
 */
package top.brimetor.cf_login

enum class QuaveTiaCommonErrorCode(override val message: String): NamespacedKey {
    /**
     * The message is for display only; callers that match on errors should use the value or key,
     * which come from the name.
     */
    cancelled("Authorization cancelled"),
    callbackTimeout("Authorization callback timed out"),
    capabilityUnavailable("Authorization capability unavailable"),
    appNotInstalled("Authorization app not installed"),
    sdkNotInitialized("SDK not initialized"),
    notSupported("Authorization not supported"),
    configurationMissing("Required configuration missing"),
    uiUnavailable("Authorization UI unavailable"),
    authFailed("Authorization failed"),
    sdkError("SDK rejected authorization"),
    credentialsInvalid("Authorization credentials invalid"),
    sdkInitFailed("SDK initialization failed"),
    callbackRegistrationFailed("Callback registration failed"),
    sdkLaunchRejected("SDK launch rejected"),
    sdkLaunchFailed("SDK launch failed"),
    resultMappingFailed("Authorization result mapping failed"),
    pluginUnavailable("Authorization plugin unavailable"),
    platformError("Platform operation failed"),
    nativeCallFailed("Native operation failed"),
    preparationFailed("Login preparation failed"),
    requestFailed("Login request failed"),
    responseDecodeFailed("Login response decoding failed"),
    responseInvalid("Login response invalid"),
    clientError("Login operation failed"),
    verificationCodeRejected("Verification code rejected");

    override val namespace: String
        get() = "cf_login"

    /**
     * Uses the Kotlin constant name, so renaming a constant changes both its value and its key.
     */
    override val value: String
        get() = name

    override val key: String
        get() = NamespacedKey.format(this)
}
