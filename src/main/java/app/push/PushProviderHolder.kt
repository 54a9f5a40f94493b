/*
 * Keeps the last registered push provider so token requests can reach it; null until one
 * registers.
 */
package app.push

import top.brimetor.base.push.PushProvider

object PushProviderHolder {

    private var pushProvider: PushProvider? = null


    fun setPushProvider(pushProvider: PushProvider) {
        this.pushProvider = pushProvider
    }

    fun getPushToken(): String? {
        return pushProvider?.getPushToken()
    }
}
