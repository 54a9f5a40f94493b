package app.koin2

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import org.koin.core.module.Module
import org.koin.dsl.KoinAppDeclaration
import org.koin.core.error.KoinAppAlreadyStartedException

/** A thin front on Koin's one global container (GlobalContext), so every reader sees the same Koin. */
object KoinManager {
    val instance get() = this

    fun startKoin(appDeclaration: KoinAppDeclaration): KoinApplication {
        // The lock spans install, configure and start, so a concurrent second start cannot slip in
        // before koin is set.
        synchronized(this) {
            val koinApplication = KoinApplication.init()
            // This install happens before the declaration runs, so a second start throws before
            // any of its configuration is applied.
            setKoinApplication(koinApplication)
            appDeclaration.invoke(koinApplication)
            koinApplication.createEagerInstances()
            return koinApplication
        }
    }

    /**
     * 将此Koin容器设置为全局容器。
     */
    fun setKoinApplication(koinApplication: KoinApplication) {
        // Only the first application is ever installed; the global container is never cleared here.
        if (GlobalContext.getOrNull() != null) throw KoinAppAlreadyStartedException("A Koin Application has already been started")

        GlobalContext.startKoin(koinApplication)
    }

    fun get(): Koin {
        // Throws until startKoin has run, and loadModule fails the same way.
        return GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started")
    }

    fun loadModule(module: Module, createEagerInstances: Boolean) {
        synchronized(this) {
            // 加载模块
            get().loadModules(listOf(module), createEagerInstances = createEagerInstances)
        }
    }
}
