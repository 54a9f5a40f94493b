package top.brimetor.cf_base_analysis.tech

import app.config.ManifestConfig

/**
 * Event tracking interface.
 */
interface EventTracker {
    fun track(event: String, data: Map<String, Any> = emptyMap())

    /**
     * The companion implements EventTracker itself, so callers can call EventTracker.track(...)
     * without first fetching an instance.
     */
    companion object EventTrackerHolder : EventTracker {
        /**
         * Default tracker instance using DefaultTEventTracker, created on first use.
         */
        private val defaultTracker by lazy { createTracker() }

        /**
         * Creates the default tracker instance.
         */
        fun createTracker(): EventTracker {
            // The report URL and the aes flag go in as lambdas, not as values read here.
            return DefaultTEventTracker(
                reportUrlGetter = { ManifestConfig.sharedInstance.getString("cf_base_analysis/tt/report_url", "") },
                useAesGetter = { ManifestConfig.sharedInstance.getBoolean("cf_base_analysis/tt/aes") }
            )
        }

        /**
         * Get the default tracker.
         */
        public fun getTracker(): EventTracker {
            return defaultTracker
        }

        // The first call here creates the default tracker through the lazy property.
        override fun track(event: String, data: Map<String, Any>) {
            getTracker().track(event, data)
        }
    }
}
