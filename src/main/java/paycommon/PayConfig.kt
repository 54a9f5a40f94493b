package paycommon

import android.content.Context
import app.config.ManifestConfig

/** Pay settings from the manifest JSON (`<platform>/android/<key>`). */
object PayConfig {
    /** The setting, or "" when it is missing. */
    fun get(platform: String, key: String, context: Context): String =
        runCatching { ManifestConfig.sharedInstance.getString("$platform/android/$key", "") }.getOrNull() ?: ""
}
