package app.koin2

import callbacks.ActivityWork
import modules.Module
import org.koin.core.a_2
import org.koin.core.b_2
import org.koin.core.error.KoinAppAlreadyStartedException

object KoinManager : AnalysisPendingCall {
    private var koin: a_2? = null
    private var koinApplication: b_2? = null

    override fun startKoin(appDeclaration: ActivityWork): b_2 {
        // The lock spans install, configure and start, so a concurrent second start cannot slip in
        // before koin is set.
        synchronized(this) {
            val koinApplication = b_2.a()
            // This install happens before the declaration runs, so a second start throws before
            // any of its configuration is applied.
            setKoinApplication(koinApplication)
            appDeclaration.invoke(koinApplication)
            koinApplication.a()
            return koinApplication
        }
    }

    /**
     * 将此Koin容器设置为全局容器。
     */
    fun setKoinApplication(koinApplication: b_2) {
        // Only the first application is ever installed; koin is never cleared here.
        if (koin != null) throw KoinAppAlreadyStartedException("A Koin Application has already been started")

        this.koinApplication = koinApplication
        this.koin = koinApplication.b()
    }

    override fun get(): a_2 {
        // Throws until startKoin has run, and loadModule fails the same way.
        return koin ?: throw IllegalStateException("KoinApplication has not been started")
    }

    override fun loadModule(module: Module, createEagerInstances: Boolean) {
        synchronized(this) {
            // 加载模块
            get().l(listOf(module), createEagerInstances = createEagerInstances)
        }
    }
}
