package com.elsatra.pata

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.context.GlobalContext
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import top.brimetor.cf_base_analysis.CFAnalysisHelper

/**
 * Robolectric runs every test in one JVM, each with a new App: before each App starts, this sets back the
 * process-wide state that a new process would not have (the global Koin, androidx.startup's initializer
 * record, ProcessLifecycleOwner's activity counts, whether analysis and MMKV were set up).
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        GlobalContext.stopKoin()
        storage.CfBaseMmkvPlugin::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        CFAnalysisHelper::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        (CFAnalysisHelper::class.java.getDeclaredField("initGuard").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        for (launcher in listOf("ShuShuEventAnalysis", "ShuShuUserSetAnalysis"))
            Class.forName("top.brimetor.cf_base_analysis.$launcher").getDeclaredField("hasStart").apply { isAccessible = true }.set(null, false)
        val owner = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
    }
}
