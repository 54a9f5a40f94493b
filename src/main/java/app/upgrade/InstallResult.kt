package app.upgrade

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

/** A PackageInstaller session's outcome (PackageInstaller.STATUS_* and its message). */
data class InstallResult(val status: Int, val message: String?)

/** The last install result, kept in SharedPreferences. */
object InstallResultStore {
    private fun prefs(context: Context) = context.getSharedPreferences("install_result", Context.MODE_PRIVATE)

    fun saveResult(context: Context, result: InstallResult) {
        prefs(context).edit().putInt("status", result.status).putString("message", result.message).apply()
    }

    fun getResult(context: Context): InstallResult? =
        prefs(context).takeIf { it.contains("status") }?.let { InstallResult(it.getInt("status", 0), it.getString("message", null)) }
}

/** Tells the listeners of each install result. */
object InstallResultBus {
    private val listeners = CopyOnWriteArrayList<(InstallResult) -> Unit>()

    fun addListener(listener: (InstallResult) -> Unit) { listeners.add(listener) }

    fun removeListener(listener: (InstallResult) -> Unit) { listeners.remove(listener) }

    fun notifyResult(result: InstallResult) = listeners.forEach { it(result) }
}
