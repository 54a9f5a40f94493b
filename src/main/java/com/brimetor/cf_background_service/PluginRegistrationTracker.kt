package com.brimetor.cf_background_service

import io.flutter.embedding.engine.plugins.PluginRegistry
import java.lang.ref.WeakReference

/**
 * Runs the registration callback at most once per engine instance.
 */
internal class PluginRegistrationTracker {
    private val callbacks = linkedMapOf<Any, (PluginRegistry) -> Unit>()
    private val engineRefs = mutableListOf<WeakReference<Any>>()

    var onAttach: ((Any) -> Unit)? = null

    /**
     * Invokes the configured callback once per engine instance; without a callback,
     * hands the plugin registry to the registered callbacks.
     */
    @Synchronized
    fun attach(engine: Any, pluginRegistry: PluginRegistry) {
        // When onAttach is set, the callbacks map is bypassed entirely.
        val callback = onAttach
        if (callback != null) {
            // Weak references keep tracking from holding engines alive. Cleared entries are pruned
            // first.
            engineRefs.removeAll { it.get() == null }
            if (engineRefs.any { it.get() === engine }) return
            callback(engine)
            engineRefs.add(WeakReference(engine))
            return
        }
        // This path has no once-per-engine guard and runs on every call.
        callbacks.values.forEach { it(pluginRegistry) }
    }
}
