/*
 * Abstract platform hooks for a time source, a random generator and exception suppression.
 * Suppression goes through Throwable methods looked up once by reflection, so addSuppressed does
 * nothing when the runtime lacks them.
 */
package kotlinx.support

import java.lang.reflect.Method
import kotlin.random.Random

internal abstract class PlatformSupport {
    abstract val timeSource: kotlin.time.TimeSource

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandom(): Random = kotlin.random.Random.Default

    // Throwable's suppression methods, resolved by reflection; null when not present.
    object SuppressionMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.firstOrNull {
                // Picks the overload whose last parameter is a Throwable, skipping any other
                // method of the same name.
                it.name == "addSuppressed" && it.parameterTypes.last() == Throwable::class.java
            }
            getSuppressedMethod = methods.firstOrNull {
                it.name == "getSuppressed"
            }
        }
    }
}
