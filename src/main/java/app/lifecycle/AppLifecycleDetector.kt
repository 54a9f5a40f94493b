/*
 * Decides when the whole app moves to foreground or background by counting started activities, and
 * sends that state to every registered Flutter engine channel as a "lifecycle_detector" call whose
 * argument is true for background and false for foreground. All state lives in the companion: the
 * counter, the foreground flag, the identity hashes of started activities, the channel set and one
 * pending event. initialize must run once to register the single detector with the Application;
 * engines call registerChannel and then onEngineAttached, which replays an event that arrived
 * while no channel existed.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import io.flutter.plugin.common.MethodChannel
import logging.Logger
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * App 生命周期检测器
 *
 */
internal class AppLifecycleDetector : ActivityLifecycleAdapter() {

    /**
     * 回调结果状态
     */
    private class LifecycleResultCallback(
        private val channelHash: Int,
    ) : MethodChannel.Result {
        /**
         * Replies only produce log lines tagged with the channel's identity hash, so answers from
         * several engines can be told apart; no outcome changes detector state.
         */
        override fun success(result: Any?) {
            Logger.tag("CFAppLifeAnalysis").d("dispatchLifecycle --> 回调成功 ===${channelHash}===")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            Logger.tag("CFAppLifeAnalysis").d("dispatchLifecycle --> 回调失败:$errorCode-$errorMessage ===${channelHash}===")
        }

        override fun notImplemented() {
            Logger.tag("CFAppLifeAnalysis").d("dispatchLifecycle --> lifecycle_detector 未实现 ==${channelHash}===")
        }
    }

    /**
     * Channel 注册表：管理所有 engine channel 的注册、派发、延迟补发
     */
    companion object ChannelRegistry {

        private val startedCounter = AtomicInteger(0)  // 可见 Activity 数量
        private val isForeground = AtomicBoolean(false)
        private val activityHashes = mutableSetOf<String>()  // 当前可见的 Activity 集合
        /**
         * Only the newest undelivered event is kept: a foreground and then a background event with
         * no channels registered leaves true.
         */
        @Volatile private var pendingPaused: Boolean? = null // 等待派发的前/后台事件
        private val initialized = AtomicBoolean(false)       // 是否已初始化
        private val instance = AppLifecycleDetector()

        // 所有已 attach 的 FlutterEngine channel，派发生命周期时遍历

        private val engineChannels = Collections.newSetFromMap<MethodChannel>(LinkedHashMap())

        /**
         * 注册一个 engine channel
         */
        @Synchronized
        fun registerChannel(channel: MethodChannel) {
            // The set is backed by LinkedHashMap, so dispatch follows registration order and
            // registering a channel twice keeps one entry.
            engineChannels.add(channel)
        }

        /**
         * 注销一个 engine channel
         */
        @Synchronized
        fun unregisterChannel(channel: MethodChannel) {
            engineChannels.remove(channel)
        }

        /**
         * 向所有已 attach 的 engine channel 派发生命周期事件
         *
         **/
        @Synchronized
        private fun dispatchLifecycle(paused: Boolean) {
            if (engineChannels.isEmpty()) {
                Logger.tag("CFAppLifeAnalysis").d("异常情况, 生命周期回调先过来了。但是没有任何一个 engine ready!!!")
                pendingPaused = paused
                return
            }

            engineChannels.forEach { channel ->
                val channelHash = System.identityHashCode(channel)
                Logger.tag("CFAppLifeAnalysis").d("dispatchLifecycle --> channel is: $channelHash， paused=$paused")

                channel.invokeMethod("lifecycle_detector", paused, LifecycleResultCallback(channelHash))
            }
        }

        /**
         * 初始化：注册 Activity 生命周期回调（幂等）
         */
        @Synchronized
        fun initialize(app: Application): AppLifecycleDetector {
            // compareAndSet lets a second call return the same instance without registering the
            // callbacks again.
            if (initialized.compareAndSet(false, true)) {
                app.registerActivityLifecycleCallbacks(instance)
            }
            return instance
        }

        /**
         * Engine attach 完成后调用，负责：
         * 1. 校验 channel 是否已注册
         * 2. 补发之前因无 engine 而暂存的生命周期事件
         */
        @Synchronized
        fun onEngineAttached(channel: MethodChannel) {
            // A channel not yet registered leaves pendingPaused in place for a later call.
            if (!engineChannels.contains(channel)) {
                Logger.tag("CFAppLifeAnalysis").d("不可能的逻辑，onAttachedToEngine 回调晚于 onAttachedToActivity 发生！！！")
                return
            }
            // 补派发等待的生命周期事件
            pendingPaused?.let {
                // Cleared before dispatching; the event goes to every registered channel, not only
                // the one just attached.
                pendingPaused = null
                dispatchLifecycle(it)
            }
        }
    }

    private fun onActivityEntered(activity: Activity) {
        startedCounter.incrementAndGet()
        Logger.tag("CFAppLifeAnalysis").d(
            "appForeground --> 当前 activity: ${activity::class.java.simpleName}, " +
                    "startedCounter=$startedCounter, isForeground=${isForeground.get()}"
        )
        System.identityHashCode(activity).toString().also { activityHashes.add(it) }   // 把 activity 加入可见列表

        // Example: A starts (count 1) and foreground fires; B starts (2) before A stops (1), so
        // switching screens sends nothing.
        if (startedCounter.get() == 1 && !isForeground.get()) {
            dispatchForeground()
        }
    }

    /**
     * 触发进入前台生命周期的分发
     */
    private fun dispatchForeground() {
        Logger.tag("CFAppLifeAnalysis").d("触发进入前台")
        isForeground.set(true)

        UsageTracker.track()
        // 遍历所有 channel 派发
        ChannelRegistry.dispatchLifecycle(false)

    }

    private fun onActivityHashStopped(hash: String)  {
        // A stop without a recorded start, such as an activity started before initialize, is
        // ignored so the counter is not lowered.
        if (hash !in activityHashes) {
            Logger.tag("CFAppLifeAnalysis").d("非法的 activity 触发进后台 --> hash=$hash")
            return
        }

        startedCounter.updateAndGet { it.dec().coerceAtLeast(0) } // 避免负值
        activityHashes.remove(hash)

        Logger.tag("CFAppLifeAnalysis").d("appBackground --> startedCounter=${startedCounter}, isForeground的值=${isForeground.get()}")

        if (startedCounter.get() == 0 && isForeground.get()) {
            dispatchBackground()
        }
    }

    /**
     * 触发进入后台生命周期的分发
     */
    private fun dispatchBackground() {
        Logger.tag("CFAppLifeAnalysis").d("触发进入后台")
        isForeground.set(false)
        ChannelRegistry.dispatchLifecycle(true)
        activityHashes.clear()
    }

    override fun onActivityStarted(activity: Activity) {
        onActivityEntered(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // This is the same identity-hash string that onActivityEntered stored, so the stop matches
        // its start.
        val hash = System.identityHashCode(activity).toString()
        onActivityHashStopped(hash)
    }
}
