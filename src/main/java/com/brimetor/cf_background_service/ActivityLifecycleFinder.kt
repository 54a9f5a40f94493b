/*
 * Returns the activity's androidx Lifecycle from the binding's lifecycle object, either directly
 * or by calling its public no-argument getLifecycle method through reflection.
 */
package com.brimetor.cf_background_service

import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

internal object ActivityLifecycleFinder {
    fun findLifecycle(binding: ActivityPluginBinding): Lifecycle? {
        return try {
            val provider = binding.lifecycle
            when (provider) {
                is Lifecycle -> provider
                else -> provider.javaClass.methods
                    .firstOrNull {
                        it.name == "getLifecycle" &&
                            it.parameterCount == 0
                    }
                    ?.invoke(provider) as? Lifecycle
            }
        } catch (e: Throwable) {
            // Any failure in reflection or invocation gives null instead of propagating.
            null
        }
    }
}
