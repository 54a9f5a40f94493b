package app.privacy

import android.content.Context
import app.koin2.KoinManager
import top.brimetor.App
import top.brimetor.base.privacy.PrivacyInitiator

/**
 * The user's privacy consent, kept in SharedPreferences so it survives a restart. Work that needs consent is a
 * PrivacyInitiator declared in Koin; it runs, ordered by `order`, once consent is stored.
 */
object PrivacyManager {
    private const val PREFS = "privacy"
    private const val KEY_AGREED = "agreed"

    private fun prefs() = App.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun initiators(): List<PrivacyInitiator> = KoinManager.get().getAll<PrivacyInitiator>().sortedBy { it.order }

    fun isPrivacyAgreed(): Boolean = prefs().getBoolean(KEY_AGREED, false)

    /** Dart's `initOK`: runs the initiators if consent was given in this or an earlier run. */
    fun init(app: App) {
        if (isPrivacyAgreed()) initiators().forEach { it.init(app) }
    }

    /** Saves the consent (synchronously), then tells the initiators and runs them. */
    fun onPrivacyAgreed() {
        prefs().edit().putBoolean(KEY_AGREED, true).commit()
        val app = App.getApp()
        initiators().forEach { it.onPrivacyAgreed(app, true) }
        init(app)
    }

    /** At process start: tells the initiators meant for this process the stored consent, and runs them if it is given. */
    fun onProcessStart(app: App, processName: String, isMainProcess: Boolean) {
        val agreed = isPrivacyAgreed()
        initiators().filter { it.shouldInit(processName, isMainProcess) }.forEach {
            it.onPrivacyAgreed(app, agreed)
            if (agreed) it.init(app)
        }
    }
}
