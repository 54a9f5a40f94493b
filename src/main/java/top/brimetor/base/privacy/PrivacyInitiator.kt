/*
 * Contract for ordered initializers that receive the privacy-agreement answer; shouldInit accepts
 * every process by default.
 */
package top.brimetor.base.privacy

import top.brimetor.App

interface PrivacyInitiator {
    val order: Int

    /** 是否需要在当前进程里进行初始化 */
    fun shouldInit(process: String, isMainProcess: Boolean): Boolean = true

    /** 是否已同意隐私协议 */
    fun onPrivacyAgreed(app: App, agree: Boolean)

    /** 具体初始化逻辑 */
    fun init(app: App)

}
