/*
 * Reads the status and message a PackageInstaller session broadcasts, saves them as an
 * InstallResult, and notifies listeners. When the installer still needs the user's consent, it
 * opens the confirmation screen that came with the broadcast.
 */
package top.brimetor.cf_upgrade.appupdate.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import app.upgrade.InstallResult
import app.upgrade.InstallResultBus
import app.upgrade.InstallResultStore

class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the status extra is missing, it defaults to STATUS_FAILURE, so a malformed broadcast
        // is recorded as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val result = InstallResult(status, message)

        // 保存结果
        InstallResultStore.saveResult(context, result)

        // 通知结果监听方
        InstallResultBus.notifyResult(result)

        // A pending-action status is saved and notified before the prompt opens, like any other
        // status.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirmIntent == null) {
                Log.e("LorviVo", "Missing package installer confirmation intent")
                return
            }
            // A receiver's context is not an Activity, so starting one from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(confirmIntent)
        }
    }
}
