/*
 * Process-wide logging facade: a lazily created singleton that owns one ILog backend, the device
 * id and biz tag, and the application context. Log calls, uploads and mail requests first obtain a
 * context through runWithContext, then obtain the backend through getLogger. On first use
 * getLogger starts the backend via initContext, using a file prefix derived from the current
 * process name. Uploads and mail fail with a false result until setDeviceInfo supplies a non-empty
 * device id and biz. Creating the instance also installs the global uncaught-exception handler.
 */
package top.brimetor.cf_base_log;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function1;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class CfBaseLogger {
    /**
     * Created once by startLogger; later calls to startLogger leave it unchanged.
     */
    public ILog logger;
    public String deviceId;
    public String biz;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached by initContext, or by the first runWithContext call, which fetches it from Koin.
     */
    public Context appContext;

    public abstract static class InstanceHolder {
        /**
         * Holder idiom: the JVM initialises INSTANCE, and so runs the constructor, only when
         * getInstance first reads it.
         */
        public static final CfBaseLogger INSTANCE = new CfBaseLogger();
    }

    /**
     * 获取全局唯一实例
     */
    @NonNull
    public static CfBaseLogger getInstance() {
        return CfBaseLogger.InstanceHolder.INSTANCE;
    }


    // 私有构造器
    private CfBaseLogger() {

        // 安装全局未捕获异常处理器
        UncaughtExceptionHandlers.installUncaughtHandler(this);
    }

    /* init 方法：初始化 context 并启动 logger */
    public static void init(@NonNull Context ctx) {
        getInstance().initContext(ctx);
    }

    /* ---------------- 懒加载 logger ---------------- */
    public final synchronized ILog getLogger(Context ctx) {
        // Synchronized on the same monitor as startLogger, so concurrent first calls still create
        // only one backend.
        if (logger == null) {
            initContext(ctx);        // 第一次使用时再启动
        }
        return logger;
    }

    //-------------------------日志模块-------------------------

    /**
     * 将日志写入本地
     *
     * @param ctx             必须是ApplicationContext级别的!!!不能是Activity
     * @param logWriterPrefix 日志前缀
     */
    public final synchronized void startLogger(@NonNull Context ctx, @NonNull String logWriterPrefix,
                                          @Nullable String baseDir, @Nullable String archiveDir,
                                          long maxFileSize, long maxAliveTime) {
        // Returns silently when a backend already exists, so the prefix, directories and limits of
        // the first call win.
        if (logger != null) return;                       // 幂等

        if (TextUtils.isEmpty(logWriterPrefix)) {
            throw new IllegalArgumentException("namePrefix is empty");
        }

        logger = new LogImpl(ctx, logWriterPrefix, baseDir, archiveDir, maxFileSize, maxAliveTime);
    }


    //--------------------------上传日志模块--------------------------

    /**
     * 上传日志模块
     *
     * @param options       上传日志参数
     * @param onLogMessage  上传日志过程中日志回调接口
     * @param onTaskWorkDone 全部上传完毕后，日志上传结果
     */
    public void uploadLog(HashMap<String, Object> options,
                          @Nullable CfBaseLogger.StringCallback onLogMessage, @Nullable Function1 onTaskWorkDone) {
        //判断biz和deviceId有没有传
        if (TextUtils.isEmpty(this.biz) || TextUtils.isEmpty(this.deviceId)) {
            // Failure is reported through both callbacks, a failed message and a false result, so
            // a caller waiting on either one still completes.
            logErrorWithTag("CFBaseLog", "not upload log due to no biz or deviceId");

            if (onLogMessage != null) {
                onLogMessage.onMessage("failed");
            }
            if (onTaskWorkDone != null) {
                onTaskWorkDone.invoke(false);
            }
            return;
        }

        // Missing or non-Boolean values count as false.
        boolean fromMQ = options.containsKey("fromMQ") && options.get("fromMQ") instanceof Boolean && (boolean) options.get("fromMQ");
        // silence defaults to fromMQ: {fromMQ: true} gives silent true, while {fromMQ: true,
        // silence: false} gives silent false.
        boolean silent = (options.get("silence") instanceof Boolean) ? (boolean) options.get("silence") : fromMQ;
        // Any uid value is turned into text, so a numeric 42 becomes "42"; a missing uid passes
        // null.
        String userId = (options.get("uid") != null) ? options.get("uid").toString() : null;
        {
            // The upload may start later on the main thread when no context is cached yet and the
            // caller is on another thread.
            runWithContext(ctx -> {
                getLogger(ctx)
                        .uploadFromJava(
                                fromMQ,
                                silent,
                                biz,
                                deviceId,
                                userId,
                                msg -> {
                                    if (onLogMessage != null) {
                                        onLogMessage.onMessage(msg);
                                    }
                                    return null;
                                },

                                success -> {
                                  if (onTaskWorkDone != null) {
                                      onTaskWorkDone.invoke(success);
                                  }
                                  return null;
                                });
            });
        }
    }


    //-------------------------日志打印模块-------------------------

    //警告日志打印
    public void logWarning(String msg) {
        // Null or empty messages are dropped; every log method here does the same.
        if (TextUtils.isEmpty(msg)) return;
        runWithContext(ctx -> {
            getLogger(ctx).log(CFLevel.WARNING, msg, null);
        });
    }

    //带日志标签的警告日志打印
    public void logWarningWithTag(String category, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // A missing category falls back to the untagged variant instead of logging an empty tag;
        // the error and info variants do the same.
        if (TextUtils.isEmpty(category)) {
            logWarning(msg);
            return;
        }
        runWithContext(ctx -> {
            getLogger(ctx).log(CFLevel.WARNING, msg, category);
        });
    }

    //错误日志打印
    public void logError(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        runWithContext(ctx -> {
            getLogger(ctx).log(CFLevel.ERROR, msg, null);
        });
    }

    //带错误标签的错误日志打印
    public void logErrorWithTag(String category, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (TextUtils.isEmpty(category)) {
            logError(msg);
            return;
        }
        runWithContext(ctx -> {
            getLogger(ctx).log(CFLevel.ERROR, msg, category);
        });
    }

    //普通日志打印
    public void logInfo(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        runWithContext(ctx -> {
            getLogger(ctx).log(CFLevel.INFO, msg, null);
        });
    }

    //带信息标签的信息日志打印
    public void logInfoWithTag(String category, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (TextUtils.isEmpty(category)) {
            logInfo(msg);
            return;
        }
        runWithContext(ctx -> {
            getLogger(ctx).log(CFLevel.INFO, msg, category);
        });
    }

    //普通信息日志打印
    public void info(String message) {
        logInfo(message);
    }

    //带信息标签的信息日志打印
    public void infoWithTag(String category, String message) {
        logInfoWithTag(category, message);
    }


    //-------------------------发送邮件模块-------------------------

    /**
     * 发送邮件
     *
     * @param options          发送邮件请求参数
     * @param onTaskWorkDone 邮件发送结果回调
     */
    public void sendEmail(HashMap<String, Object> options,
                          Function1 onTaskWorkDone) {

        //判断biz和deviceId有没有传
        if (TextUtils.isEmpty(this.biz) || TextUtils.isEmpty(this.deviceId)) {
            logErrorWithTag("CFBaseLog", "not send email due to no biz or deviceId");
            // Unlike uploadLog, this callback is used without a null check, so callers must always
            // pass one.
            onTaskWorkDone.invoke(false);
            return;
        }
        // An empty options map fails before any recipients are read.
        if (options.isEmpty()) {
            onTaskWorkDone.invoke(false);
            return;
        }
        try {
            // The cast is unchecked; a value that is not a List throws ClassCastException here,
            // and the catch turns it into a false result.
            List<String> toRecipients = (List<String>) options.get("toRecipients");
            if (toRecipients == null || toRecipients.isEmpty()) {
                onTaskWorkDone.invoke(false);
                return;
            }
            runWithContext(ctx -> {
                // The backend's answer goes straight to the callback, possibly later on the main
                // thread when no context is cached yet.
                Boolean sent = getLogger(ctx).sendEmail(toRecipients, biz, deviceId);
                onTaskWorkDone.invoke(sent);
            });
        } catch (Exception e) {
            onTaskWorkDone.invoke(false);
        }
    }


    /**
     * 设置设备ID与业务标识
     */
    public void setDeviceInfo(String newDeviceId, String newBiz) {
        // Both values are replaced together; null or empty values make uploads and mail fail at
        // once again.
        this.deviceId = newDeviceId;
        this.biz = newBiz;
    }


    public interface ContextCallback {
        void onContext(@NonNull Context ctx);
    }

    public interface StringCallback {
        void onMessage(String msg);
    }

    /**
     * There are three paths: a cached context runs the block at once on the calling thread; on the
     * main thread with no cache, the context is fetched from Koin, cached and used; on any other
     * thread, the fetch and the block are posted to the main thread and run later.
     */
    public final void runWithContext(@NonNull ContextCallback block) {
        if (this.appContext != null) {
            block.onContext(this.appContext);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.appContext = KoinJavaComponent.get(Context.class);
            block.onContext(this.appContext);
        } else {
            mainHandler.post(() -> {
                this.appContext = KoinJavaComponent.get(Context.class);
                block.onContext(this.appContext);
            });
        }
    }

    /* ---------------- 初次调用：initContext ---------------- */
    public final void initContext(@NonNull Context ctx) {
        // 统一转 ApplicationContext
        Context app = ctx.getApplicationContext();
        // Keeps the given context when no application context comes back.
        if (app == null) app = ctx;
        this.appContext = app;

        String processName = getProcessName();
        String packageName = ctx.getPackageName();

        // The prefix comes from the process name: main for the main process, the suffix for a
        // sub-process, or the full name otherwise. For example, package a.b with process a.b:push
        // gives ":push", which becomes "_push".
        if (packageName.equals(processName)) {
            initLogger(ctx, "main", -1, -1);
        } else if (processName.startsWith(packageName)) {
            String subProcess = processName.substring(packageName.length());
            subProcess = subProcess.replace(':', '_'); // 避免非法路径字符
            initLogger(ctx, subProcess, -1, -1);
        } else {
            initLogger(ctx, processName, -1, -1);
        }
    }

    public final String getProcessName() {
        // Application.getProcessName exists from API 28; older devices, or an empty result, fall
        // through to reading /proc/self/cmdline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //  Android 9.0及以上直接获取进程名
            String proName = Application.getProcessName();
            if (!TextUtils.isEmpty(proName)) {
                return proName;
            }
        }

        // 兜底方案：读取 /proc/self/cmdline
        try (FileInputStream file = new FileInputStream("/proc/self/cmdline")) {
            try (ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream()) {
                int nextChar;
                // cmdline separates arguments with NUL bytes, so reading stops at the first zero
                // byte or at end of file (-1), which leaves only the process name.
                while ((nextChar = file.read()) > 0) {
                    outputBuffer.write(nextChar);
                }
                String processName = outputBuffer.toString(StandardCharsets.UTF_8.name()).trim();
                // An empty read or any read failure yields unknown_process, and initContext then
                // applies its naming rules to it like any other name.
                return TextUtils.isEmpty(processName) ? "unknown_process" : processName;
            }
        } catch (Exception e) {
            Log.e("CFBaseLog", "Failed to read process name");
            return "unknown_process";
        }
    }

    /**
     * maxFileSize and maxAliveTime go through unchanged to startLogger and on to LogImpl, which
     * falls back to its defaults for values at or below its minimums.
     */
    public final void initLogger(Context ctx, String name, long maxFileSize, long maxAliveTime) {
        startLogger(ctx, name, null, null, maxFileSize, maxAliveTime);
    }
}
