package telemetry

import android.content.Context
import app.config.ManifestConfig
import io.opentelemetry.cf.android.Baggage
import io.opentelemetry.cf.android.TelemetryConfig
import io.opentelemetry.cf.android.TelemetryRuntime
import io.opentelemetry.cf.android.Tracer

/** The app's glue to the telemetry runtime: one runtime per collector endpoint named in the manifest. */
object ParentContext {
    private var current: Pair<String, TelemetryRuntime>? = null

    @Synchronized
    fun getRuntime(ctx: Context): TelemetryRuntime? = runCatching {
        val manifest = ManifestConfig.sharedInstance
        val endpoint = manifest.getString("cf_opentelemetry/collector_end_point")!!
        current?.takeIf { it.first == endpoint }?.second ?: TelemetryRuntime.create(
            TelemetryConfig(
                serviceName = manifest.getString("biz") ?: "pata",
                endpoint = endpoint,
                environment = mapOf("app.package" to ctx.packageName),
            )
        ).also { current = endpoint to it }
    }.getOrNull()

    /** The caller closes the tracer. */
    fun createTracer(ctx: Context, scopeName: String): Tracer? =
        runCatching { getRuntime(ctx)?.getTracer(scopeName) }.getOrNull()

    /** Throws on a malformed traceparent, so callers fall back to no-op tracing. */
    fun fromTraceparent(traceparent: String, baggage: String?): io.opentelemetry.cf.android.Context =
        baggage?.let(Baggage::fromHeader).use { io.opentelemetry.cf.android.Context.fromTraceparent(traceparent, it) }
}
