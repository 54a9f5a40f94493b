package top.brimetor.push.receiver

import android.os.Build
import android.os.Bundle

/**
 * Delegates push payload extraction to the appropriate channel-specific
 * handler based on the device brand.
 */
object BrandMessageExtractor {

    fun extractPayload(extras: Bundle?): String {
        if (extras == null) return ""

        // Lowercased because the handler brand keys are lowercase.
        val brand = Build.BRAND.lowercase()
        BrandHandler.fromBrand(brand).let { handler ->
            return handler.handle(extras)
        }
    }
}
