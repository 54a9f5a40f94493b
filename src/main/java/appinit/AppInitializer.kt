package appinit

import app.lifecycle.AppLifecycleDetector
import app.privacy.PrivacyManager
import logging.Logger
import top.brimetor.App

/** Per-process start-up work run from App.onCreate. */
object AppInitializer {
    fun init(app: App, processName: String) {
        Logger.tag("CFBase").info("init process %s, main: %s", processName, processName == app.packageName)
        AppLifecycleDetector.initialize(app)
        PrivacyManager.onProcessStart(app, processName, processName == app.packageName)
    }
}
