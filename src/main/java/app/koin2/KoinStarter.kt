package app.koin2

import org.koin.core.module.Module
import org.koin.dsl.KoinAppDeclaration

/**
 * Both functions fetch the context through KoinPlatformTools.defaultContext() on every call; nothing is cached here.
 */
fun startKoin(appDeclaration: KoinAppDeclaration): org.koin.core.KoinApplication {
    return org.koin.mp.KoinPlatformTools.defaultContext().startKoin(appDeclaration)
}

fun loadModule(module: Module) {
    org.koin.mp.KoinPlatformTools.defaultContext().loadKoinModules(module)
}
