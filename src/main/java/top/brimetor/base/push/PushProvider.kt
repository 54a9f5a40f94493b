/*
 * Base push provider that registers itself in PushProviderHolder on any privacy answer, agreed or
 * not, making its token readable through push:status.
 */
package top.brimetor.base.push

import app.push.PushProviderHolder
import top.brimetor.App
import top.brimetor.base.privacy.PrivacyInitiator

abstract class PushProvider : PrivacyInitiator {
    override fun onPrivacyAgreed(app: App, agree: Boolean) {
        PushProviderHolder.setPushProvider(this)
    }

    /**
     * 权重
     */
    override val order: Int = 100

    /**
     * 获取 token
     *
     * @return token
     */
    abstract fun getPushToken(): String


}
