package process

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import top.brimetor.cf_apm.crash.CrashEnv

/**
 * Memory and storage sizes in bytes for crash reports; a value that cannot be read is -1 (never throws).
 */
object SystemStats {
    fun memTotal(ctx: Context): Long = read { memoryInfo(ctx).totalMem }

    /** The ActivityManager's availMem (what the system counts as available). */
    fun memFree(): Long = read { memoryInfo(CrashEnv.getContext()!!).availMem }

    fun sdcardTotal(): Long = read { StatFs(Environment.getExternalStorageDirectory().path).totalBytes }

    fun sdcardFree(ctx: Context): Long = read { StatFs((ctx.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory()).path).availableBytes }

    fun storageTotal(): Long = read { StatFs(Environment.getDataDirectory().path).totalBytes }

    fun storageFree(): Long = read { StatFs(Environment.getDataDirectory().path).availableBytes }

    private fun memoryInfo(ctx: Context) = ActivityManager.MemoryInfo().also {
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    private inline fun read(block: () -> Long): Long = try { block() } catch (t: Throwable) { -1L }
}
