package top.brimetor.push.service

import top.brimetor.App
import top.brimetor.base.push.PushProvider
import top.brimetor.push.http.PushReport

/**
 * The app's push provider: answers the token the device's push service (HMS or Honor) last handed over,
 * kept in the push store so that it outlives the process.
 */
class VendorPushProvider : PushProvider() {

    override fun init(app: App) {}

    override fun getPushToken(): String = PushReport.openPushStore().decodeString(KEY_TOKEN, "") ?: ""

    companion object {
        private const val KEY_TOKEN = "push_token"

        fun saveToken(token: String) {
            PushReport.openPushStore().encode(KEY_TOKEN, token)
        }
    }
}
