package network

import java.util.concurrent.ConcurrentHashMap

/** Host replacements for file downloads (host -> other host or IP); empty by default. */
class HostMapping private constructor() {
    private val map = ConcurrentHashMap<String, String>()

    fun resolve(host: String): String? = map[host]
    fun put(host: String, target: String) { map[host] = target }
    fun clear() = map.clear()

    companion object {
        private val instance = HostMapping()
        @JvmStatic fun getInstance(): HostMapping = instance
    }
}
