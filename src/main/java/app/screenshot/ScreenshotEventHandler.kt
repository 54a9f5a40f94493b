/*
 * Reports screenshots to Flutter over an event stream and serves a recent screenshot's bytes
 * through a method call. On UPSIDE_DOWN_CAKE and newer a ScreenCaptureCallback triggers events;
 * older versions watch the MediaStore images table, debounce changes on the main thread, then on a
 * worker thread find the newest image, check its name, path and time, and read its bytes.
 * Listening needs the activity started, a Dart subscription and privacy agreement. A generation
 * counter, bumped on every start, stop and cancel, lets stale worker results be dropped before
 * events, throttled and deduplicated, go out from the main handler.
 */
package app.screenshot

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.elsatra.pata.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.privacy.PrivacyManager
import java.util.Locale

/**
 * A singleton holds all state, so a new MainActivity replaces the stored activity rather than
 * getting a second handler.
 */
object ScreenshotEventHandler : EventChannel.StreamHandler {
    private const val eventTag = "ScreenshotEvent"
    private const val eventChannelName = "app.pata/screenshot_event"
    private const val methodChannelName = "app.pata/screenshot"
    private const val eventSource = "media_store_observer"

    /**
     * Created on first use; observer callbacks, debounced checks, event delivery and method
     * replies are all posted to this main-looper handler, which puts those steps in one order.
     */
    private val mainHandlerLazy by lazy { createMainHandler() }
    private var eventSink: EventChannel.EventSink? = null
    private var appContext: Context? = null
    private var activity: MainActivity? = null
    private var mediaStoreObserver: ContentObserver? = null
    private var screenCaptureCallback: ScreenCaptureCallback? = null
    private var pendingCheck: Runnable? = null
    /**
     * Set between onActivityStart and onActivityStop; worker threads read it through
     * isEventCurrent, hence volatile.
     */
    @Volatile
    private var activityStarted = false
    /**
     * True from onListen until onCancel; it outlives activity restarts so onActivityStart can
     * resume the listeners.
     */
    @Volatile
    private var listening = false

    // Bumped on every start/stop so that work started earlier can tell it is stale.
    @Volatile
    private var generation = 0L
    /**
     * Wall-clock deadline before which media store changes are dropped; onActivityStop resets it
     * to 0.
     */
    @Volatile
    private var suppressUntilMillis = 0L
    /**
     * Timestamp of the last delivered event; it drops a repeated delivery and also a debounced
     * check whose timestamp already produced an event.
     */
    private var lastEventTimestamp = 0L
    /**
     * elapsedRealtime of the last delivered event for the 800 ms throttle; being monotonic, it is
     * unaffected by wall-clock changes.
     */
    private var lastEventElapsedMs = 0L
    /**
     * URI of the last delivered image; matchesScreenshot rejects it unless allowSameUri is set,
     * and sendScreenshotEvent drops a repeat of it.
     */
    private var lastUri: String? = null
    private var lastDisplayName: String? = null

    /**
     * Must run before the stream can be listened to, since registerMediaStoreObserver returns
     * early while appContext is still null.
     */
    fun attachToEngine(activity: MainActivity, flutterEngine: FlutterEngine) {
        ScreenshotEventHandler.activity = activity
        appContext = activity.applicationContext
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            eventChannelName,
        ).setStreamHandler(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            methodChannelName,
        ).setMethodCallHandler { call, result ->
            onMethodCall(activity, call, result)
        }
    }

    /**
     * Each start bumps generation so a check left over from before the previous stop cannot
     * deliver, then resumes the listeners only if Dart is already subscribed.
     */
    fun onActivityStart(activity: MainActivity) {
        ScreenshotEventHandler.activity = activity
        activityStarted = true
        generation += 1
        Log.i(eventTag, "screenshot event channel onActivityStart isEventListening=$listening")
        if (listening) {
            startListening()
        }
    }

    fun onActivityStop(activity: MainActivity) {
        // A stop from an activity that is no longer the stored one is ignored, so an old instance
        // stopping after a new one started leaves the new listeners in place.
        if (ScreenshotEventHandler.activity != activity) return
        Log.i(eventTag, "screenshot event channel onActivityStop")
        activityStarted = false
        generation += 1
        // Clears any suppress window so it does not carry into the next start.
        suppressUntilMillis = 0
        stopListening()
    }

    /**
     * The sink is stored first so events have a target; startListening still declines until the
     * activity is started and privacy is agreed.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        listening = true
        Log.i(eventTag, "screenshot event channel onListen")
        startListening()
    }

    override fun onCancel(arguments: Any?) {
        Log.i(eventTag, "screenshot event channel onCancel")
        listening = false
        // Bumping generation before the sink is cleared makes in-flight worker results fail
        // isEventCurrent.
        generation += 1
        stopListening()
        eventSink = null
    }

    private fun onMethodCall(
        activity: MainActivity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "readLatestScreenshotBytes" -> {
                // Queries and file reads block, so they run on a new thread; the reply is posted
                // back to the main handler.
                Thread {
                    loadLatestScreenshotAsync(activity, call, result)
                }.start()
            }
            else -> result.notImplemented()
        }
    }

    private fun startListening() {
        // Both conditions are checked again on every onActivityStart and onListen, so a skipped
        // start is retried at the next of those calls.
        if (!activityStarted || !PrivacyManager.isPrivacyAgreed()) {
            Log.i(eventTag, "skip screenshot listeners before privacy agreement")
            return
        }
        Log.i(eventTag, "screenshot event channel startListen sdk=${Build.VERSION.SDK_INT}")
        // Only one mechanism is used per device: UPSIDE_DOWN_CAKE and newer use the capture
        // callback, older versions watch the MediaStore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerScreenCaptureCallback()
        } else {
            registerMediaStoreObserver()
        }
    }

    private fun stopListening() {
        // Both are removed regardless of version; each returns early when nothing is registered.
        unregisterScreenCaptureCallback()
        unregisterMediaStoreObserver()
    }

    private fun registerMediaStoreObserver() {
        val context = appContext ?: return
        // Guards against double registration when both onActivityStart and onListen reach
        // startListening.
        if (mediaStoreObserver != null) return
        Log.i(eventTag, "screenshot event channel startMediaStoreObserver")
        // onChange is delivered on the main handler, so scheduleMediaStoreCheck runs on the main
        // thread.
        val observer = MediaStoreObserver(getMainHandler())
        mediaStoreObserver = observer
        runCatching {
            // notifyForDescendants is true so changes to single rows such as .../media/42 are
            // reported, not only changes to the table URI.
            context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                observer,
            )
        }.onFailure {
            Log.w(eventTag, "register media store observer failed", it)
            // Clearing the field lets a later startListening try again.
            mediaStoreObserver = null
        }
    }

    private fun unregisterMediaStoreObserver() {
        // Removes a debounced check still queued so it does not fire after the observer is gone.
        pendingCheck?.let { getMainHandler().removeCallbacks(it) }
        pendingCheck = null
        val context = appContext
        val observer = mediaStoreObserver
        if (context != null && observer != null) {
            runCatching {
                context.contentResolver.unregisterContentObserver(observer)
            }.onFailure {
                Log.w(eventTag, "unregister media store observer failed", it)
            }
            // Cleared even if unregistering threw, so the next registration is not blocked by the
            // guard.
            mediaStoreObserver = null
        }
    }

    // Ignores media store changes caused by the app itself for a short while (at most 30 s).
    fun suppressAppMediaStoreEvents(durationMs: Long?) {
        // Null means 5000 ms, and values are clamped into 0..30000, so 60000 becomes 30000 and -5
        // becomes 0.
        val safeDuration = (durationMs ?: 5000).coerceIn(0, 30000)
        // maxOf keeps a longer window already in force: with 20 s left, a new 5 s request leaves
        // the deadline unchanged.
        suppressUntilMillis = maxOf(suppressUntilMillis, System.currentTimeMillis() + safeDuration)
        Log.i(eventTag, "suppress app media store events durationMs=$safeDuration")
    }

    // Debounces bursts of media store changes into a single check.
    private fun scheduleMediaStoreCheck(uri: Uri?) {
        // The time is taken when the change arrives, not when the check runs 500 ms later, and
        // becomes the expected capture time for matching.
        val now = System.currentTimeMillis()
        if (now < suppressUntilMillis) {
            Log.i(eventTag, "ignore app media store change during suppress window uri=${uri ?: ""}")
            return
        }

        // Each change restarts the 500 ms delay: changes at 0 ms and 200 ms give one check at 700
        // ms carrying the second change's URI and time.
        pendingCheck?.let { getMainHandler().removeCallbacks(it) }
        val runnable = Runnable { runPendingMediaStoreCheck(now, uri) }
        pendingCheck = runnable
        getMainHandler().postDelayed(runnable, 500)
    }

    private fun runPendingMediaStoreCheck(timestampMs: Long, uri: Uri?) {
        pendingCheck = null
        // Drops the check if listening ended during the delay or this timestamp already produced
        // an event.
        if (!activityStarted || !listening || lastEventTimestamp == timestampMs) return
        Log.i(eventTag, "media store changed uri=${uri ?: ""}")
        handleMediaStoreChange(eventSource, uri?.toString(), timestampMs)
    }

    private fun handleMediaStoreChange(source: String, uriString: String?, timestampMs: Long) {
        // Captured before any work so every later step is compared against the generation current
        // when the change arrived.
        val currentGeneration = generation
        val context = appContext ?: return
        // Without read access no query can succeed, so Dart is told permission is needed; this
        // event still passes through the generation, window-mode, duplicate and throttle checks.
        if (!hasReadPermission(context)) {
            postScreenshotEvent(
                "media_store_permission_required",
                uriString,
                null,
                null,
                timestampMs,
                currentGeneration,
            )
            return
        }

        // The retry loop sleeps, so it runs off the main thread.
        Thread {
            processMediaStoreEvent(context, uriString, timestampMs, currentGeneration, source)
        }.start()
    }

    private fun processMediaStoreEvent(
        context: Context,
        uriString: String?,
        timestampMs: Long,
        generation: Long,
        source: String,
    ) {
        // Null when the event became stale or no matching, readable screenshot appeared within the
        // retries.
        val image = findScreenshotWithRetry(context, uriString, timestampMs, generation)
        if (image == null) {
            Log.i(eventTag, "ignore unverified media store event uri=${uriString ?: ""}")
            return
        }
        // The event carries the matched image's URI rather than the URI from the change
        // notification.
        postScreenshotEvent(
            source,
            image.uri.toString(),
            image.displayName,
            image.bytes,
            timestampMs,
            generation,
        )
    }

    private fun registerScreenCaptureCallback() {
        val currentActivity = activity ?: return
        // Also checked here so the callback is only built on UPSIDE_DOWN_CAKE and newer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        if (screenCaptureCallback != null) return
        val callback = ScreenCaptureCallback {
            onScreenCaptureCallback()
        }
        runCatching {
            callback.register(currentActivity)
            // The field is set only after register succeeds, so a failed registration leaves
            // nothing to unregister.
            screenCaptureCallback = callback
        }.onFailure {
            Log.w(eventTag, "register screen capture callback failed", it)
            screenCaptureCallback = null
        }
    }

    private fun unregisterScreenCaptureCallback() {
        // Unregisters against the stored activity; onActivityStop proceeds only when that is the
        // one stopping.
        val currentActivity = activity ?: return
        val callback = screenCaptureCallback ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        runCatching {
            callback.unregister(currentActivity)
        }.onFailure {
            Log.w(eventTag, "unregister screen capture callback failed", it)
        }
        screenCaptureCallback = null
    }

    private fun onScreenCaptureCallback() {
        // The callback supplies no image, so the event has no URI, name or bytes and is stamped
        // with the current time.
        val timestampMs = System.currentTimeMillis()
        // Uses the generation current at callback time, so it passes isEventCurrent unless a stop
        // or cancel happens before delivery.
        postScreenshotEvent(
            "screen_capture_callback",
            null,
            null,
            null,
            timestampMs,
            generation,
        )
    }

    private fun postScreenshotEvent(
        source: String,
        uri: String?,
        displayName: String?,
        bytes: ByteArray?,
        timestampMs: Long,
        generation: Long,
    ) {
        // Delivery always goes through the main handler, so the duplicate and throttle checks
        // below run one event at a time.
        getMainHandler().post {
            sendScreenshotEvent(generation, source, timestampMs, uri, displayName, bytes)
        }
    }

    private fun sendScreenshotEvent(
        generation: Long,
        source: String,
        timestampMs: Long,
        uri: String?,
        displayName: String?,
        bytes: ByteArray?,
    ) {
        // Drops results whose start/stop cycle has ended, such as a worker that finished after
        // onActivityStop.
        if (!isEventCurrent(generation)) return
        val currentActivity = activity ?: return
        // Screenshots taken in multi-window or picture-in-picture mode are not reported.
        if (isInSmallWindowMode(currentActivity)) {
            Log.i(eventTag, "ignore screenshot event in small window mode source=$source")
            return
        }
        // The same timestamp, or the same non-empty URI, as the last event is a duplicate; events
        // without a URI are not compared by URI.
        if (timestampMs == lastEventTimestamp || (!uri.isNullOrEmpty() && uri == lastUri)) return
        val now = SystemClock.elapsedRealtime()
        // An event 500 ms after the previous delivery is dropped, one 900 ms after goes through;
        // the fields below change only for events that are sent.
        if (now - lastEventElapsedMs < 800) return
        lastEventElapsedMs = now
        lastEventTimestamp = timestampMs
        // An event with no URI keeps the previous lastUri so the next media store match still
        // rejects that image.
        if (!uri.isNullOrEmpty()) {
            lastUri = uri
        }
        hideSoftKeyboard()
        Log.i(
            eventTag,
            "sendScreenshotEvent source=$source uri=${uri ?: ""} displayName=${displayName ?: ""} hasImage=${bytes != null}",
        )

        val data = mutableMapOf<String, Any?>(
            "platform" to "android",
            "source" to source,
            "timestamp" to timestampMs,
            "uri" to uri,
            "displayName" to displayName,
        )
        // The image key is present only when bytes were read.
        if (bytes != null) {
            data["image"] = bytes
        }
            // With no sink, because Dart cancelled, the event is dropped.
            eventSink?.success(data)
    }

    private fun onMediaStoreChange(uri: Uri?) {
        scheduleMediaStoreCheck(uri)
    }

    private fun loadLatestScreenshotAsync(
        activity: MainActivity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        val context = activity.applicationContext
        // Both arguments are optional; capturedAtMillis accepts any Dart number and is truncated
        // to Long.
        val uriString = call.argument<String>("uri")
        val capturedAtMillis = call.argument<Number>("capturedAtMillis")?.toLong()
        // Runs on the worker thread; null means no acceptable screenshot or a failed read.
        val bytes = loadLatestBytes(context, uriString, capturedAtMillis)
        // Flutter channel results are answered on the main thread, so the reply is posted there.
        getMainHandler().post {
            replyBytes(result, bytes)
        }
    }

    private fun loadLatestBytes(
        context: Context,
        uriString: String?,
        capturedAtMillis: Long?,
    ): ByteArray? {
        // Blank or unparsable URIs become null, which makes the lookup fall back to the newest
        // image.
        val uri = uriString?.takeIf { it.isNotBlank() }?.let { runCatching { Uri.parse(it) }.getOrNull() }
        // allowSameUri lets Dart fetch the bytes of the image already reported in an event.
        val imageUri = findLatestScreenshotUri(
            context,
            uri,
            allowSameUri = true,
            capturedAtMillis = capturedAtMillis,
        ) ?: return null
        return readScreenshotBytes(context, imageUri)
    }

    private fun replyBytes(result: MethodChannel.Result, bytes: ByteArray?) {
        // Sends null when nothing was found, so Dart receives no bytes in that case.
        result.success(bytes)
    }

    private fun createMainHandler(): Handler = Handler(Looper.getMainLooper())

    private fun getMainHandler(): Handler = mainHandlerLazy

    // The media store entry may not be complete right away, so retry a few times.
    private fun findScreenshotWithRetry(
        context: Context,
        uriString: String?,
        timestampMs: Long,
        generation: Long,
    ): ScreenshotImage? {
        // Six attempts with 300 ms sleeps between them, at most 1.5 s of sleeping, with the
        // generation checked before each attempt.
        repeat(6) { index ->
            if (!isEventCurrent(generation)) return null
            val uri = uriString?.takeIf { it.isNotBlank() }
                ?.let { runCatching { Uri.parse(it) }.getOrNull() }
            // allowSameUri is false so an image already reported is not reported again.
            val screenshot = findLatestScreenshotRecord(
                context,
                uri,
                allowSameUri = false,
                capturedAtMillis = timestampMs,
            )
            val imageBytes = screenshot?.let { readScreenshotBytes(context, it.uri) }
            // An empty read counts as not ready, as the file may still be written, and leads to
            // another attempt.
            if (screenshot != null && imageBytes != null && imageBytes.isNotEmpty()) {
                return ScreenshotImage(screenshot.uri, screenshot.displayName, imageBytes)
            }
            if (index < 5) {
                Thread.sleep(300L)
            }
        }
        return null
    }

    private fun findLatestScreenshotUri(
        context: Context,
        uri: Uri?,
        allowSameUri: Boolean,
        capturedAtMillis: Long?,
    ): Uri? {
        return findLatestScreenshotRecord(context, uri, allowSameUri, capturedAtMillis)?.uri
    }

    private fun findLatestScreenshotRecord(
        context: Context,
        uri: Uri?,
        allowSameUri: Boolean,
        capturedAtMillis: Long?,
    ): ScreenshotRecord? {
        // The base columns are always requested; the others are added only on the versions whose
        // MediaStore defines them.
        val projection = mutableListOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection.add(MediaStore.Images.Media.RELATIVE_PATH)
            projection.add(MediaStore.Images.Media.IS_PENDING)
            projection.add(MediaStore.Images.Media.OWNER_PACKAGE_NAME)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            projection.add(MediaStore.Images.Media.IS_TRASHED)
        }
        val projectionArray = projection.toTypedArray()

        // A URI ending in a numeric ID is queried directly as that row; anything else, including
        // null, falls back to the newest row of the images table.
        return if (uri != null && isSpecificImageUri(uri)) {
            queryLatestScreenshot(
                context,
                uri,
                projectionArray,
                requestedUri = uri,
                allowSameUri = allowSameUri,
                latestOnly = false,
                capturedAtMillis = capturedAtMillis,
            )
        } else {
            queryLatestScreenshot(
                context,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projectionArray,
                requestedUri = uri,
                allowSameUri = allowSameUri,
                latestOnly = true,
                capturedAtMillis = capturedAtMillis,
            )
        }
    }

    private fun queryLatestScreenshot(
        context: Context,
        baseUri: Uri,
        projection: Array<String>,
        requestedUri: Uri?,
        allowSameUri: Boolean,
        latestOnly: Boolean,
        capturedAtMillis: Long?,
    ): ScreenshotRecord? {
        return try {
            // On O and newer, sort and limit go through query arguments; older versions append
            // LIMIT 1 to the sort order string instead.
            val cursor = if (latestOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val queryArgs = Bundle().apply {
                    putStringArray(
                        ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        arrayOf(MediaStore.Images.Media.DATE_ADDED),
                    )
                    putInt(
                        ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING,
                    )
                    putInt(ContentResolver.QUERY_ARG_OFFSET, 0)
                    putInt(ContentResolver.QUERY_ARG_LIMIT, 1)
                }
                context.contentResolver.query(baseUri, projection, queryArgs, null)
            } else {
                val sortOrder = if (latestOnly) {
                    "${MediaStore.Images.Media.DATE_ADDED} DESC LIMIT 1"
                } else {
                    null
                }

                context.contentResolver.query(
                    baseUri,
                    projection,
                    null,
                    null,
                    sortOrder,
                )
            }

            cursor?.use {
                // Only the first row is examined: the newest one for a table query, or the single
                // row for a row URI.
                if (!it.moveToFirst()) return@use null
                val idIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val id = it.getLong(idIndex)
                val displayName = it.getStringColumn(MediaStore.Images.Media.DISPLAY_NAME)
                val dataPath = it.getStringColumn(MediaStore.Images.Media.DATA)
                val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.getStringColumn(MediaStore.Images.Media.RELATIVE_PATH)
                } else {
                    ""
                }
                val ownerPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.getStringColumn(MediaStore.Images.Media.OWNER_PACKAGE_NAME)
                } else {
                    ""
                }
                val dateTakenIndex = it.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
                // DATE_TAKEN may be absent; 0 makes matchesScreenshot fall back to DATE_ADDED.
                val dateTaken = if (dateTakenIndex >= 0 && !it.isNull(dateTakenIndex)) {
                    it.getLong(dateTakenIndex)
                } else {
                    0L
                }
                val dateAdded = it.getLongColumn(MediaStore.Images.Media.DATE_ADDED)
                val isPending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    it.getLongColumn(MediaStore.Images.Media.IS_PENDING) != 0L
                val isTrashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    it.getLongColumn(MediaStore.Images.Media.IS_TRASHED) != 0L
                // Skip incomplete, trashed and self-written images.
                if (isPending || isTrashed || ownerPackageName == context.packageName) return@use null
                // For a table query the row URI is built from its ID, such as EXTERNAL_CONTENT_URI
                // plus /42; a row query already has it.
                val itemUri = if (latestOnly) {
                    Uri.withAppendedPath(baseUri, id.toString())
                } else {
                    baseUri
                }

                // DATE_ADDED is in seconds while DATE_TAKEN and capture times are in milliseconds,
                // hence the times 1000.
                if (!matchesScreenshot(
                        itemUri,
                        requestedUri,
                        displayName,
                        dataPath,
                        relativePath,
                        dateTaken,
                        dateAdded * 1000,
                        allowSameUri,
                        capturedAtMillis,
                    )
                ) {
                    return@use null
                }

                lastDisplayName = displayName
                ScreenshotRecord(
                    uri = itemUri,
                    displayName = displayName,
                )
            }
        } catch (throwable: Throwable) {
            // Any failure, such as a missing _ID column or a permission error, becomes null, which
            // callers treat as no match.
            Log.w(eventTag, "query latest screenshot failed", throwable)
            null
        }
    }

    // Accepts the image only if its name or path looks like a screenshot and it was taken
    // close to the expected capture time.
    private fun matchesScreenshot(
        uri: Uri,
        requestedUri: Uri?,
        displayName: String,
        dataPath: String,
        relativePath: String,
        dateTaken: Long,
        dateAddedMs: Long,
        allowSameUri: Boolean,
        capturedAtMillis: Long?,
    ): Boolean {
        // Rejects the last reported image unless the caller allows it.
        if (!allowSameUri && uri.toString() == lastUri) return false
        // A requested numeric row that differs from the row found fails the match, e.g. requested
        // .../media/42 but found .../media/43.
        if (requestedUri != null && requestedUri != uri) {
            val requestedId = requestedUri.lastPathSegment
            if (requestedId?.all { it.isDigit() } == true && requestedId != uri.lastPathSegment) {
                return false
            }
        }
        // Name and both paths are joined and lowercased with Locale.ROOT so the keyword check
        // ignores case in every locale.
        val metadata = "$displayName $dataPath $relativePath".lowercase(Locale.ROOT)
        val isScreenshot = listOf(
            "screenshot",
            "screenshots",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap",
            "snap",
            "截屏",
            "截图",
            "屏幕截图",
        ).any(metadata::contains)
        if (!isScreenshot) return false
        // DATE_TAKEN wins; DATE_ADDED is used only when it is missing, and with neither the image
        // is rejected.
        val takenAt = when {
            dateTaken > 0 -> dateTaken
            dateAddedMs > 0 -> dateAddedMs
            else -> return false
        }
        // With no expected time, the current time is used.
        val expectedAt = capturedAtMillis ?: System.currentTimeMillis()
        val lowerBound = expectedAt - 10_000
        // With expected 100000 the window is 90000..102000 when DATE_TAKEN is set and
        // 90000..103000 otherwise, so DATE_ADDED 103 s, scaled to 103000, just passes.
        val upperBound = expectedAt + if (dateTaken > 0) 2_000 else 3_000
        return takenAt in lowerBound..upperBound
    }

    private fun isSpecificImageUri(uri: Uri): Boolean {
        // True for .../images/media/42, false for .../images/media or when there is no last
        // segment.
        val segment = uri.lastPathSegment ?: return false
        return segment.all { it.isDigit() }
    }

    private fun readScreenshotBytes(context: Context, uri: Uri): ByteArray? {
        return runCatching {
            // A null stream gives null, and read errors are logged and also give null; the whole
            // file is loaded into memory.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.onFailure {
            Log.w(eventTag, "read screenshot bytes failed uri=$uri", it)
        }.getOrNull()
    }

    private fun hasReadPermission(context: Context): Boolean {
        // TIRAMISU and newer use the images-only media permission; older versions use the general
        // storage read permission.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun isEventCurrent(generation: Long): Boolean {
        // Used both by workers between retries and by delivery on the main thread.
        return activityStarted &&
            listening &&
            ScreenshotEventHandler.generation == generation
    }

    private fun hideSoftKeyboard() {
        val currentActivity = activity ?: return
        // Falls back to the decor view's token when nothing has focus; with no token there is
        // nothing to hide.
        val windowToken = currentActivity.currentFocus?.windowToken
            ?: currentActivity.window.decorView.windowToken
            ?: return
        val imm = currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as?
            InputMethodManager
            ?: return
        runCatching {
            imm.hideSoftInputFromWindow(windowToken, 0)
        }.onFailure {
            Log.w(eventTag, "hide soft keyboard failed", it)
        }
    }

    private fun isInSmallWindowMode(activity: Activity): Boolean {
        // Any multi-window mode counts as small; picture-in-picture is checked only on O and
        // newer.
        if (activity.isInMultiWindowMode) return true
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.isInPictureInPictureMode
    }

    /**
     * Every onChange overload forwards to the same debounce path.
     */
    private class MediaStoreObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            onMediaStoreChange(null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            onMediaStoreChange(uri)
        }

        override fun onChange(
            selfChange: Boolean,
            uris: MutableCollection<Uri>,
            flags: Int,
        ) {
            super.onChange(selfChange, uris, flags)
            // Only the first URI of a batch is kept; the debounce reduces a burst to one check
            // anyway.
            onMediaStoreChange(uris.firstOrNull())
        }
    }

    /**
     * A matched row before its bytes are read.
     */
    private data class ScreenshotRecord(
        val uri: Uri,
        val displayName: String,
    )

    /**
     * A matched row together with its non-empty bytes, as built by findScreenshotWithRetry.
     */
    private data class ScreenshotImage(
        val uri: Uri,
        val displayName: String,
        val bytes: ByteArray,
    )

    /**
     * Missing or null columns read as an empty string, so callers need no null checks.
     */
    private fun Cursor.getStringColumn(column: String): String {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) ?: "" else ""
    }

    /**
     * Missing or null columns read as 0, which counts as not pending and not trashed.
     */
    private fun Cursor.getLongColumn(column: String): Long {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else 0L
    }
}
