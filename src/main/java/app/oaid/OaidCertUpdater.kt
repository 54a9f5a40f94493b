package app.oaid

import android.content.Context
import top.brimetor.App

/**
 * Keeps the MSA OAID certificate Dart sends with `updateOAIDCert`. (cf_oaid's `syncOaid` gets its certificate in
 * its own call arguments and does not read this one.)
 */
object OaidCertUpdater {
    fun updateCert(cert: String) {
        App.getApp().getSharedPreferences("oaid", Context.MODE_PRIVATE).edit().putString("cert", cert).apply()
    }
}
