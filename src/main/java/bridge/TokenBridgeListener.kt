package bridge

/** Names where the login token is kept: the MMKV store id and the key inside it. */
interface TokenBridgeListener {
    fun getSessionId(): String?
    fun getTokenKey(): String?
}
