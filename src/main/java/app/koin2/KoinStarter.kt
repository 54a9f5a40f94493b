package app.koin2

import callbacks.ActivityWork
import modules.Module

/**
 * Both functions fetch the context through b_2.a() on every call; nothing is cached here.
 */
fun startKoin(appDeclaration: ActivityWork): org.koin.core.b_2 {
    return org.koin.mp.b_2.a().startKoin(appDeclaration)
}

fun loadModule(module: Module) {
    org.koin.mp.b_2.a().loadModule(module)
}
