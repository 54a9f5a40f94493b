/*
 * Records one throwable as suppressed by another, calling Throwable.addSuppressed directly on API
 * 19 and above and deferring to PlatformSupport otherwise.
 */
package app.compat

import kotlinx.support.PlatformSupport

internal abstract class SuppressedThrowableHandler : PlatformSupport() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (SdkVersion.isApiAtLeast(19)) {
            cause.addSuppressed(exception)
            return
        }
        super.addSuppressed(cause, exception)
    }

    private object SdkVersion {
        /**
         * Read by reflection, so off Android the lookup fails to null; a non-positive value also
         * becomes null, and isApiAtLeast treats null as supported.
         */
        private val SDK_INT: Int? = try {
            val sdkVersionClass = Class.forName("android.os.Build${'$'}VERSION")
            val sdkIntField = sdkVersionClass.getField("SDK_INT")
            sdkIntField.get(null) as? Int
        } catch (_: Throwable) {
            null
        }?.takeIf { it > 0 }

        fun isApiAtLeast(requiredApi: Int): Boolean = SDK_INT == null || SDK_INT >= requiredApi
    }
}
