package bridge

/** The Dart side keeps the login token in MMKV store [SESSION_ID] under key [TOKEN_KEY]. */
class DefaultTokenBridgeListener : TokenBridgeListener {
    override fun getSessionId(): String = SESSION_ID
    override fun getTokenKey(): String = TOKEN_KEY

    companion object {
        const val SESSION_ID = "cf_net_token"
        const val TOKEN_KEY = "token"
    }
}
