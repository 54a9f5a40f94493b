/*
 * Finds the current process's name and tells whether it is the app's main process. getProcessName
 * tries four sources in order and moves to the next one whenever the previous result is null or
 * empty: Application.getProcessName on API 28 and later, reflection on
 * ActivityThread.currentProcessName, the first line of /proc/<pid>/cmdline, and ActivityManager's
 * running-process list. getCachedProcessName stores the first non-null result, so later calls skip
 * the lookup, including the calls made by isMainProcess. Every reflective and file step swallows
 * its exceptions and returns null or an empty string.
 */
package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import java.io.BufferedReader
import java.io.FileReader

internal object ProcessUtils {

    /**
     * Stays null until a lookup succeeds; a null result is not stored, so a failed lookup runs
     * again on the next call.
     */
    var cachedProcessName: String? = null

    /**
     * 获取当前进程名
     */
    fun getCachedProcessName(context: Context): String? {
        if (cachedProcessName != null) {
            return cachedProcessName
        }
        val name = getProcessName(context) ?: return null
        cachedProcessName = name
        return name
    }

    /**
     * 获取当前进程名（优先用系统 API，多种方式兜底）
     */
    fun getProcessName(ctx: Context): String? {
        val processNameFromApi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            null
        }

        // TextUtils.isEmpty treats null and "" alike, so the empty string that
        // getReflectedProcessName returns on failure also moves the chain on to the next source.
        val processNameFromReflection = if (TextUtils.isEmpty(processNameFromApi)) {
            getReflectedProcessName(ctx)
        } else {
            processNameFromApi
        }

        val processNameFromCmdline = if (TextUtils.isEmpty(processNameFromReflection)) {
            getMyProcessName()
        } else {
            processNameFromReflection
        }

        // If all four sources fail, getProcessName returns null.
        val processName = if (TextUtils.isEmpty(processNameFromCmdline)) {
            getRunningProcessName(ctx)
        } else {
            processNameFromCmdline
        }
        return processName
    }

    /**
     * 获取 ActivityThread 对象（兼容反射到主线程/Application.mLoadedApk）
     */
    fun getActivityThread(context: Context): Any? {
        // The ActivityThread is reached in one of three ways, tried in turn: the static
        // sCurrentActivityThread field, the static currentActivityThread() method, and then the
        // field chain on the Application. The first non-null result is used.
        val at = readActivityThreadField()
        if (at != null) {
            return at
        }
        val atByMethod = readActivityThreadMethod()
        if (atByMethod == null) {
            return getActivityThreadFromApp(context)
        }
        return atByMethod
    }

    /*
     *  反射读取 sCurrentActivityThread 字段
     */
    fun readActivityThreadField(): Any? {
        try {
            val clazz = Class.forName("android.app.ActivityThread")
            val field = clazz.getDeclaredField("sCurrentActivityThread")
            field.isAccessible = true
            // The field is static, so it is read with a null receiver.
            return field[null]
        } catch (e: Exception) {
            // ignore
            return null
        }
    }

    /*
     *  反射调用 currentActivityThread() 方法
     */
    fun readActivityThreadMethod(): Any? {
        try {
            val clazz = Class.forName("android.app.ActivityThread")
            val method = clazz.getMethod("currentActivityThread")
            return method.invoke(null)
        } catch (e: Exception) {
            // ignore
            return null
        }
    }

    /*
     *  从 Application.mLoadedApk.mActivityThread 读取
     */
    fun getActivityThreadFromApp(context: Context): Any? {
        try {
            val clazz = Application::class.java
            val field = clazz.getDeclaredField("mLoadedApk")
            field.isAccessible = true
            // mLoadedApk is declared on Application, so this read succeeds only when context is an
            // Application instance. Any other Context throws here, and the method returns null.
            val mLoadedApk = field.get(context)

            val mLoadedApkClass = mLoadedApk.javaClass
            val mActivityThreadField = mLoadedApkClass.getDeclaredField("mActivityThread")
            mActivityThreadField.isAccessible = true
            return mActivityThreadField.get(mLoadedApk)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * 通过反射获取当前进程
     */
    fun getReflectedProcessName(ctx: Context): String {
        val activityThread = getActivityThread(ctx)
        if (activityThread != null) {
            try {
                val method = activityThread.javaClass.getMethod("currentProcessName")
                method.isAccessible = true
                // If currentProcessName returns null, this cast throws, and the catch turns that
                // into the "" returned below.
                return method.invoke(activityThread) as String
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return ""
    }

    /**
     * 判断当前进程是否为主进程
     *
     * @param context 上下文
     * @return true 表示为主进程，false 表示为其他进程
     */
    fun isMainProcess(context: Context): Boolean {
        // The result is true only when the process name equals the package name exactly. A name
        // such as "com.example.app:push" does not match, and neither does a null lookup result.
        return getCachedProcessName(context) == context.packageName
    }

    /**
     * 获取当前进程名
     *
     * @return 进程名
     */
    fun getMyProcessName(): String? {
        return readProcessCmdline(Process.myPid())
    }

    /**
     * 读取 /proc/[pid]/cmdline，获取指定进程的名字
     */
    fun readProcessCmdline(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/${pid}/cmdline"))
            val cmdline = reader.readLine()
            if (TextUtils.isEmpty(cmdline)) {
                return null
            }

            val trimmed = cmdline.trim { it <= ' ' }
            return trimmed.ifEmpty { null }
        } catch (_: Exception) {
            // ignore
        } finally {
            try {
                // The finally block runs on every exit path, including the early returns above, so
                // the reader is always closed.
                reader?.close()
            } catch (_: Exception) {
                // ignore
            }
        }
        return null
    }

    /**
     * 通过 ActivityManager 获取当前进程名
     */
    fun getRunningProcessName(ctx: Context): String? {
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE)
            if (am is ActivityManager) {
                val procs = am.runningAppProcesses
                if (procs != null) {
                    for (p in procs) {
                        // Only the entry whose pid matches this process counts. A matching entry
                        // with an empty name is skipped, and the loop keeps searching.
                        if (p.pid == Process.myPid()) {
                            if (!TextUtils.isEmpty(p.processName)) {
                                return p.processName
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // ignore
        }
        return null
    }
}
