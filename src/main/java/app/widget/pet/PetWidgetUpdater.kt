/*
 * Renders a home-screen pet widget from cached detail JSON, and keeps that cache and the widget-id
 * bindings up to date. A refresh starts in refreshWidget on a worker thread and goes through
 * fetchAndUpdate and fetchAndCache, which download the detail and prepare the avatar PNG and
 * sprite frames before saving the raw JSON. updateWidgetsFor then finds every app widget instance
 * bound to that widget id and calls update, which reads only the cache and builds RemoteViews.
 * Background, status text and avatar are drawn as bitmaps, while frames reach a flipper through
 * content URIs. Bindings from app widget id to widget id are kept as one JSON object in an MMKV
 * store, and ids found in widget options are copied into it when first read.
 */
package app.widget.pet

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.elsatra.pata.MainActivity
import com.elsatra.pata.R
import com.elsatra.pata.appwidget.network.PataWidgetDetailFetcher
import com.elsatra.pata.appwidget.pet.small.PataPetSmallWidgetProvider
import com.tencent.mmkv.MMKV
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import pet.widget.data.PetWidgetData
import pet.widget.data.WidgetBridgeData
import v6.FileCache
import widget.cache.WidgetFrameCache
import storage.CfBaseMmkvPlugin

/**
 * Holds no mutable fields; the shared state is the bindings JSON in store plus the avatar and
 * frame files under the cache directory.
 */
object PetWidgetUpdater {
    /**
     * Renders from cached data only, with no network call. OutOfMemoryError is an Error, not an
     * Exception, so it needs its own catch to reach the fallback layout.
     */
    fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Besides reading, this copies an id found only in widget options into the store, so
            // later getBoundWidgetIds calls include it.
            val widgetId = getOrSaveWidgetId(appWidgetManager, appWidgetId)
            val data = loadWidgetData(widgetId)
            Log.i("PataWidget", "render: appWidgetId=$appWidgetId widgetId=$widgetId data=${data != null} default=${isEmptyData(data)}")
            val views = buildViews(context, data)
            bindClickIntent(context, views, data)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: OutOfMemoryError) {
            Log.w("PataWidget", "update widget failed by OOM", e)
            showFallbackWidget(context, appWidgetManager, appWidgetId)
        } catch (e: Exception) {
            Log.w("PataWidget", "update widget failed", e)
            showFallbackWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Work runs on a new thread because fetchAndCache makes a network request. A receiver passes
     * goAsync's pendingResult so the broadcast stays alive until fetchAndUpdate finishes it.
     */
    fun refreshWidget(context: Context, pendingResult: BroadcastReceiver.PendingResult? = null, widgetId: Int = 0, data: WidgetBridgeData? = null) {
        Thread({
            fetchAndUpdate(context, widgetId, data, pendingResult)
        }, "PataWidgetRefresh").start()
    }

    /**
     * saveAllWidgetIdsFromOptions runs first so that widget ids stored only in widget options are copied into
     * the saved bindings before getBoundWidgetIds reads them. An explicit widgetId takes
     * precedence over data.widgetId. When neither is positive, every bound widget id is refreshed.
     */
    private fun fetchAndUpdate(context: Context, widgetId: Int, data: WidgetBridgeData?, pendingResult: BroadcastReceiver.PendingResult?) {
        try {
            saveAllWidgetIdsFromOptions(context)
            // Example: widgetId=0 and data.widgetId=42 give 42; when both are 0 the else branch
            // refreshes every bound id.
            val targetWidgetId = widgetId.takeIf { it > 0 }
                ?: data?.widgetId?.takeIf { it > 0 }
                ?: 0
            if (targetWidgetId > 0) {
                // On a failed request or failed frame preparation, avatar and frames are rebuilt
                // from the previously cached JSON, so the widget can still show the last good
                // data.
                if (!fetchAndCache(context, targetWidgetId)) {
                    prepareWidgetCache(context, targetWidgetId)
                }
                updateWidgetsFor(context, targetWidgetId)
            } else {
                getBoundWidgetIds().forEach { boundWidgetId ->
                    if (!fetchAndCache(context, boundWidgetId)) {
                        prepareWidgetCache(context, boundWidgetId)
                    }
                    updateWidgetsFor(context, boundWidgetId)
                }
            }
        } catch (e: Exception) {
            Log.w("PataWidget", "fetch and update widget failed", e)
        } finally {
            // Runs in finally so the broadcast is released even when refreshing throws.
            pendingResult?.finish()
        }
    }

    /**
     * Avatar and frames are prepared before saveCache writes the new JSON, so the cached detail
     * only moves forward once its frames exist; a frame failure returns false and leaves the old
     * cache untouched. JSON that PetWidgetData.parse rejects is still saved and returns true.
     */
    fun fetchAndCache(context: Context, widgetId: Int): Boolean {
        Log.i("PataWidget", "refresh start: widgetId=$widgetId")
        val raw = PataWidgetDetailFetcher.fetchDetail(context, widgetId)
            ?: run {
                Log.w("PataWidget", "refresh failed: widgetId=$widgetId reason=request")
                return false
            }
        val latestData = PetWidgetData.parse(raw)
        if (latestData != null) {
            // The result is ignored; a missing avatar only makes bindAvatar hide the avatar view.
            cacheAvatar(context, latestData.avatar)
            if (isRenderable(latestData)) {
                val sheetInfo = latestData.sprite.extra
                val frameSize = getFrameSize(sheetInfo.tileWidth, sheetInfo.tileHeight)
                if (!WidgetFrameCache.prepareFrames(context, latestData, frameSize)) {
                    Log.w("PataWidget", "prepare new widget frame cache failed: widgetId=${latestData.id}")
                    return false
                }
            }
        }
        PataWidgetDetailFetcher.saveCache(widgetId, raw)
        Log.i("PataWidget", "refresh finish: widgetId=$widgetId cache=saved")
        return true
    }

    /**
     * Turns the image at avatarUrl into a circular PNG stored at a path derived from the URL. An
     * existing file short-circuits to true, so each URL is processed once and a new image behind
     * an unchanged URL is not fetched again.
     */
    fun cacheAvatar(context: Context, avatarUrl: String): Boolean {
        val target = avatarCacheFile(context, avatarUrl) ?: return false
        if (target.isFile) return true
        val avatar = loadAvatarBitmap(context, avatarUrl) ?: return false
        try {
            val card = makeCircleAvatar(context, avatar)
            try {
                target.parentFile?.mkdirs()
                // PNG is lossless, so the quality argument of 100 has no effect here.
                target.outputStream().use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } finally {
                // The card is recycled once written; the outer finally recycles the decoded source
                // on every path.
                card.recycle()
            }
            return true
        } catch (e: Exception) {
            Log.w("PataWidget", "prepare avatar cache failed", e)
            // Removes a partly written file so the isFile shortcut cannot accept a truncated PNG
            // later.
            target.delete()
            return false
        } finally {
            avatar.recycle()
        }
    }

    /**
     * Repeats fetchAndCache's preparation using the JSON already cached; it returns quietly when
     * nothing parses and never writes the detail cache.
     */
    fun prepareWidgetCache(context: Context, widgetId: Int) {
        val data = loadWidgetData(widgetId) ?: return
        cacheAvatar(context, data.avatar)
        if (!isRenderable(data)) return
        val sheetInfo = data.sprite.extra
        val frameSize = getFrameSize(sheetInfo.tileWidth, sheetInfo.tileHeight)
        if (!WidgetFrameCache.prepareFrames(context, data, frameSize)) {
            Log.w("PataWidget", "prepare widget frame cache failed: widgetId=${data.id}")
        }
    }

    fun loadWidgetData(widgetId: Int): PetWidgetData? {
        return PetWidgetData.parse(PataWidgetDetailFetcher.getCachedDetail(widgetId))
    }

    /**
     * Null data yields the default layout. Otherwise status, avatar and background are bound even
     * when the sprite is unusable, and only the flipper is emptied.
     */
    fun buildViews(context: Context, petData: PetWidgetData?): RemoteViews {
        if (petData == null) {
            Log.i("PataWidget", "render default: reason=cache_missing")
            return createDefaultViews(context)
        }
        return RemoteViews(context.packageName, R.layout.pata_pet_small_widget).apply {
            bindBackground(context, this, petData.currentStatus.gradientBackground)
            bindStatusText(context, this, petData.currentStatus.text, petData.currentStatus.textColor)
            bindAvatar(context, this, petData.avatar)
            bindStatusDesc(context, this, petData.currentStatus.statusDesc)
            if (!isRenderable(petData)) {
                Log.i("PataWidget", "render empty: widgetId=${petData.id} reason=sprite_unavailable")
                clearFrames(this)
                // return@apply leaves just the apply block, so the partly bound views are still
                // returned.
                return@apply
            }
            bindFrames(context, this, petData)
        }
    }

    fun showFallbackWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = buildViews(context, null)
            bindClickIntent(context, views, null)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.w("PataWidget", "update empty widget failed", e)
        }
    }

    /**
     * The app path is percent-encoded as a whole and nested as the url parameter. Example:
     * subjectId " 12 " trims to "12", and the result ends in
     * url=%2Fpata_widget%2Fpata_widget_click%3Fsubject_id%3D12%26pata_start_source%3Dwidget.
     */
    fun buildClickUrl(petData: PetWidgetData): String {
        val subjectId = petData.subjectId.trim()
        val nextPath = if (subjectId.isNotEmpty()) {
            "/pata_widget/pata_widget_click?subject_id=${Uri.encode(subjectId)}&pata_start_source=widget"
        } else {
            "/pata_widget/pata_widget_click?pata_start_source=widget"
        }
        return "pata://appwidget?from=pet_widget&url=${Uri.encode(nextPath)}"
    }

    /**
     * Every sprite-sheet number must be positive and both strings non-blank. This keeps zero sizes
     * out of getFrameSize and the frame cache, and keeps a blank spriteKey out of the frame URI
     * path.
     */
    fun isRenderable(petData: PetWidgetData): Boolean {
        val sheetInfo = petData.sprite.extra
        return petData.sprite.image.isNotBlank() &&
            petData.spriteKey.isNotBlank() &&
            sheetInfo.spriteWidth > 0 &&
            sheetInfo.spriteHeight > 0 &&
            sheetInfo.tileWidth > 0 &&
            sheetInfo.tileHeight > 0 &&
            sheetInfo.columns > 0 &&
            sheetInfo.frameCount > 0 &&
            sheetInfo.fps > 0
    }

    /**
     * Data counts as empty only when status id, sprite image and avatar are all missing. Example:
     * status id 0 with only an avatar set is not empty.
     */
    fun isEmptyData(petData: PetWidgetData?): Boolean {
        return petData == null ||
            (
                petData.currentStatus.id <= 0 &&
                    petData.sprite.image.isBlank() &&
                    petData.avatar.isBlank()
                )
    }

    /**
     * Null or empty data opens the fixed generic deep link; anything else opens the
     * subject-specific URL from buildClickUrl.
     */
    fun bindClickIntent(context: Context, views: RemoteViews, petData: PetWidgetData?) {
        val targetUrl = petData
            ?.takeIf { !isEmptyData(it) }
            ?.let { buildClickUrl(it) }
            ?: "pata://appwidget?from=pet_widget&url=%2Fpata_widget%2Fpata_widget%3Fpata_start_source%3Dwidget"
        val intent = Intent(Intent.ACTION_MAIN).apply {
            setPackage(context.packageName)
            component = ComponentName(context, MainActivity::class.java)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            data = Uri.parse(targetUrl)
        }
        // PendingIntent matching compares the data URI, so widgets with different URLs get
        // separate PendingIntents even though they share this request code. Identical URLs share
        // one, and FLAG_UPDATE_CURRENT keeps it current.
        val pendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_OPEN_WIDGET_URL,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.pata_pet_widget_root, pendingIntent)
    }

    fun bindFrames(context: Context, views: RemoteViews, petData: PetWidgetData) {
        // Children are removed first so that repeated updates do not stack frames in the flipper.
        // The child count comes from sheetInfo.frameCount. The path segment and the cache check
        // use the tile-derived value from getFrameSize, which is a separate number.
        views.removeAllViews(R.id.pata_pet_frame_flipper)
        val sheetInfo = petData.sprite.extra
        views.setInt(
            R.id.pata_pet_frame_flipper,
            "setFlipInterval",
            frameIntervalMs(sheetInfo.fps)
        )
        val frameSize = getFrameSize(sheetInfo.tileWidth, sheetInfo.tileHeight)
        // If any frame file is missing, the flipper is left empty instead of holding children that
        // point at absent images.
        if (!WidgetFrameCache.isCacheComplete(context, petData, frameSize)) {
            Log.w("PataWidget", "widget frame cache missing: widgetId=${petData.id}")
            clearFrames(views)
            return
        }
        for (frame in 0 until sheetInfo.frameCount.coerceAtLeast(0)) {
            val frameViews = RemoteViews(context.packageName, R.layout.pata_pet_small_widget_frame)
            frameViews.setImageViewUri(
                R.id.pata_pet_frame_image,
                buildFrameUri(context, petData, frame, frameSize)
            )
            views.addView(R.id.pata_pet_frame_flipper, frameViews)
        }
        // Each update restarts the animation at frame 0.
        views.setDisplayedChild(R.id.pata_pet_frame_flipper, 0)
    }

    fun clearFrames(views: RemoteViews) {
        views.removeAllViews(R.id.pata_pet_frame_flipper)
    }

    /**
     * RemoteViews are drawn in the host process, so frames are served through this package's
     * content authority instead of file paths. Example: frame 7 becomes "007.png". appendPath
     * encodes spriteKey, so any slashes in it stay inside one segment.
     */
    fun buildFrameUri(context: Context, petData: PetWidgetData, frame: Int, frameSize: Int): Uri {
        val shardDir = WidgetFrameCache.getShardDirName(petData.spriteKey)
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.packageName + ".$AUTHORITY_SUFFIX")
            .appendPath("pata_pet_widget_frames")
            .appendPath(shardDir)
            .appendPath(petData.spriteKey)
            .appendPath(frameSize.toString())
            .appendPath("${frame.toString().padStart(3, '0')}.png")
            .build()
    }

    fun createDefaultViews(context: Context): RemoteViews {
        return RemoteViews(context.packageName, R.layout.pata_pet_small_widget_default)
    }

    /**
     * Unparsable entries are dropped, and LinearGradient needs at least two colors. With fewer
     * than two, the layout's own background stays. Example: ["#FFFFFF", "bad", "#000000"] gives a
     * white-to-black vertical gradient.
     */
    fun bindBackground(context: Context, views: RemoteViews, colors: List<String>) {
        val parsed = colors.mapNotNull { parseColorOrNull(it) }
        if (parsed.size < 2) return
        views.setImageViewBitmap(
            R.id.pata_pet_background,
            makeGradientBackground(context, parsed.toIntArray())
        )
    }

    /**
     * Reads only the PNG that cacheAvatar wrote and never downloads, so an avatar appears only
     * after a refresh has prepared it. It is placed on a widget-sized bitmap, so its position
     * comes from the dp constants.
     */
    fun bindAvatar(context: Context, views: RemoteViews, avatarUrl: String) {
        val file = avatarCacheFile(context, avatarUrl)
        if (avatarUrl.isBlank() || file == null || !file.isFile) {
            views.setViewVisibility(R.id.pata_pet_avatar, View.GONE)
            return
        }
        val avatar = BitmapFactory.decodeFile(file.absolutePath) ?: run {
            views.setViewVisibility(R.id.pata_pet_avatar, View.GONE)
            return
        }
        views.setViewVisibility(R.id.pata_pet_avatar, View.VISIBLE)
        views.setImageViewBitmap(R.id.pata_pet_avatar, composeAvatarCard(context, avatar))
    }

    fun bindStatusText(context: Context, views: RemoteViews, text: String, colorHex: String) {
        val statusText = text.trim()
        if (statusText.isBlank()) {
            views.setViewVisibility(R.id.pata_pet_status_text, View.GONE)
            return
        }
        views.setViewVisibility(R.id.pata_pet_status_text, View.VISIBLE)
        views.setImageViewBitmap(
            R.id.pata_pet_status_text,
            renderStatusTextBitmap(
                context = context,
                text = statusText,
                fillColor = parseColorOrNull(colorHex) ?: Color.parseColor("#FF6D5E4D"),
                strokeColor = Color.WHITE,
                textSizeSp = 18f,
                strokeWidthDp = 2.5f,
                style = Typeface.BOLD
            )
        )
    }

    fun bindStatusDesc(context: Context, views: RemoteViews, text: String) {
        val desc = text.trim()
        if (desc.isBlank()) {
            views.setViewVisibility(R.id.pata_pet_status_desc, View.GONE)
            return
        }
        views.setViewVisibility(R.id.pata_pet_status_desc, View.VISIBLE)
        views.setImageViewBitmap(
            R.id.pata_pet_status_desc,
            renderStatusDescBitmap(
                context = context,
                text = desc,
                fillColor = Color.parseColor("#FF666666"),
                strokeColor = Color.parseColor("#FFFFE9E3"),
                textSizeSp = 12f,
                strokeWidthDp = 2f,
                style = Typeface.NORMAL
            )
        )
    }

    /**
     * Draws a white disk of the outer size, then the cropped image clipped to a smaller concentric
     * circle. Example at density 3: outer 81px, inner 69px, inset 6px; (81 − 69) / 2 = 6, so the
     * image is centered and a white ring shows around it.
     */
    fun makeCircleAvatar(context: Context, source: Bitmap): Bitmap {
        val outerSize = dpToPx(context, AVATAR_OUTER_SIZE_DP)
        val innerSize = dpToPx(context, AVATAR_SIZE_DP)
        val inset = dpToPx(context, AVATAR_INSET_DP).toFloat()
        val output = Bitmap.createBitmap(outerSize, outerSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val outerCenter = outerSize / 2f
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawCircle(outerCenter, outerCenter, outerCenter, background)

        val square = centerCropSquare(source)
        val scaled = Bitmap.createScaledBitmap(square, innerSize, innerSize, true)
        try {
            val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            val avatarPath = Path().apply {
                addCircle(outerCenter, outerCenter, innerSize / 2f, Path.Direction.CW)
            }
            val saveCount = canvas.save()
            canvas.clipPath(avatarPath)
            try {
                canvas.drawBitmap(scaled, inset, inset, avatarPaint)
            } finally {
                canvas.restoreToCount(saveCount)
            }
        } finally {
            // centerCropSquare can return the source bitmap itself when no crop is needed. The
            // identity check avoids recycling the caller's bitmap, which cacheAvatar recycles on
            // its own.
            if (square != source) square.recycle()
            scaled.recycle()
        }
        return output
    }

    /**
     * Anchors the avatar 13dp from the left and 29dp above the bottom. Example at density 2: a
     * 310px canvas and a 54px avatar give left 26 and top 310 − 58 − 54 = 198.
     */
    fun composeAvatarCard(context: Context, avatar: Bitmap): Bitmap {
        val output = createBlankBitmap(context)
        val left = dpToFloatPx(context, AVATAR_LEFT_DP)
        val top = output.height - dpToFloatPx(context, AVATAR_BOTTOM_DP) - avatar.height
        Canvas(output).drawBitmap(avatar, left, top, null)
        return output
    }

    /**
     * Spreads the colors evenly from top to bottom, because positions are null, and draws them in
     * a rounded square matching the other overlay bitmaps.
     */
    fun makeGradientBackground(context: Context, colors: IntArray): Bitmap {
        val size = dpToPx(context, WIDGET_SIZE_DP)
        val radius = dpToPx(context, BACKGROUND_RADIUS_DP).toFloat()
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                0f,
                size.toFloat(),
                colors,
                null,
                Shader.TileMode.CLAMP
            )
        }
        Canvas(output).drawRoundRect(
            RectF(0f, 0f, size.toFloat(), size.toFloat()),
            radius,
            radius,
            paint
        )
        return output
    }

    /**
     * Background, avatar card and text overlays all share this square, so their dp offsets refer
     * to the same frame.
     */
    fun createBlankBitmap(context: Context): Bitmap {
        val size = dpToPx(context, WIDGET_SIZE_DP)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    }

    fun renderStatusDescBitmap(
        context: Context,
        text: String,
        fillColor: Int,
        strokeColor: Int,
        textSizeSp: Float,
        strokeWidthDp: Float,
        style: Int
    ): Bitmap {
        val output = createBlankBitmap(context)
        val textBitmap = renderTextBitmap(context, text, fillColor, strokeColor, textSizeSp, strokeWidthDp, style)
        val left = dpToFloatPx(context, STATUS_LEFT_DP)
        // The description is anchored to the bottom: its top equals the canvas height minus 6dp
        // minus the text bitmap height.
        val top = output.height - dpToFloatPx(context, STATUS_DESC_BOTTOM_DP) - textBitmap.height
        try {
            Canvas(output).drawBitmap(textBitmap, left, top, null)
        } finally {
            textBitmap.recycle()
        }
        return output
    }

    fun renderStatusTextBitmap(
        context: Context,
        text: String,
        fillColor: Int,
        strokeColor: Int,
        textSizeSp: Float,
        strokeWidthDp: Float,
        style: Int
    ): Bitmap {
        val output = createBlankBitmap(context)
        val textBitmap = renderTextBitmap(context, text, fillColor, strokeColor, textSizeSp, strokeWidthDp, style)
        try {
            // The status text is anchored at the top-left, 13dp in and 11dp down.
            Canvas(output).drawBitmap(textBitmap, dpToFloatPx(context, STATUS_LEFT_DP), dpToFloatPx(context, STATUS_TEXT_TOP_DP), null)
        } finally {
            textBitmap.recycle()
        }
        return output
    }

    /**
     * Builds a bitmap just large enough for the text and its outline. Padding is half the stroke,
     * rounded and at least 1. Example: 2.5dp at density 2 is 5px, so padding = (2.5 + 0.5).toInt()
     * = 3. Height is descent − ascent plus padding on both sides.
     */
    fun renderTextBitmap(
        context: Context,
        text: String,
        fillColor: Int,
        strokeColor: Int,
        textSizeSp: Float,
        strokeWidthDp: Float,
        style: Int
    ): Bitmap {
        val metrics = context.resources.displayMetrics
        val textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            textSizeSp,
            metrics
        )
        val strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            strokeWidthDp,
            metrics
        )
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fillColor
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, style)
        }
        val fontMetrics = fillPaint.fontMetrics
        val padding = (strokeWidth / 2f + 0.5f).toInt().coerceAtLeast(1)
        val width = (fillPaint.measureText(text) + padding * 2).toInt().coerceAtLeast(1)
        val height = (fontMetrics.descent - fontMetrics.ascent + padding * 2).toInt().coerceAtLeast(1)
        // Ascent is negative, so padding − ascent puts the tallest glyph just below the top
        // padding.
        val baseline = padding - fontMetrics.ascent
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Copying fillPaint carries over size, typeface and anti-aliasing, so the stroke pass
        // lines up with the fill pass.
        val strokePaint = Paint(fillPaint).apply {
            color = strokeColor
            this.style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        // The stroke is drawn first and the fill over it, so the fill covers the inner half of the
        // stroke and only an outer outline shows.
        canvas.drawText(text, padding.toFloat(), baseline, strokePaint)
        fillPaint.style = Paint.Style.FILL
        canvas.drawText(text, padding.toFloat(), baseline, fillPaint)
        return output
    }

    /**
     * A failed download or an undecodable file both yield null, and cacheAvatar then returns
     * false.
     */
    fun loadAvatarBitmap(context: Context, avatarUrl: String): Bitmap? {
        if (avatarUrl.isBlank()) return null
        val cacheFile = FileCache.fetchFile(context, avatarUrl, "widget_raw") ?: return null
        return try {
            BitmapFactory.decodeFile(cacheFile.absolutePath)
        } catch (e: Exception) {
            Log.w("PataWidget", "decode avatar cache failed", e)
            null
        }
    }

    fun avatarCacheFile(context: Context, avatarUrl: String): File? {
        if (avatarUrl.isBlank()) return null
        // The SHA-256 hex of the UTF-8 URL gives a 64-character file name, the same for the same
        // URL and free of path characters.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(avatarUrl.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, AVATAR_CACHE_DIR), "$key.png")
    }

    /**
     * Color.parseColor throws on unknown formats, and that exception is turned into null so
     * callers can fall back.
     */
    fun parseColorOrNull(value: String): Int? {
        if (value.isBlank()) return null
        return try {
            Color.parseColor(value)
        } catch (_: Exception) {
            null
        }
    }

    fun frameIntervalMs(fps: Int): Int {
        // Example: fps 12 gives 1000 / 12 = 83ms by integer division; fps 0 or below is treated as
        // 1, giving 1000ms.
        return (1000 / fps.coerceAtLeast(1))
    }

    fun getFrameSize(tileWidth: Int, tileHeight: Int): Int {
        // Example: tiles of 120×96 give 96. The frame URI, the cache check and prepareFrames must
        // all receive this same value.
        return minOf(tileWidth, tileHeight).coerceAtLeast(1)
    }

    /**
     * Example: a 200×120 source gives a 120px square starting at x=40, y=0.
     */
    fun centerCropSquare(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        return Bitmap.createBitmap(source, x, y, size, size)
    }

    fun dpToPx(context: Context, dp: Int): Int {
        // Truncates and keeps at least 1px so createBitmap never gets a zero size. Example: 155dp
        // at density 2.75 is 426.25, giving 426.
        return (dp * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }

    /**
     * Keeps fractional pixels, so drawing offsets are not rounded.
     */
    fun dpToFloatPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    // Copies the widget ids stored in the widget options into the saved bindings.
    fun saveAllWidgetIdsFromOptions(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val widgetIds = manager.getAppWidgetIds(ComponentName(context, PataPetSmallWidgetProvider::class.java))
        widgetIds.forEach { saveWidgetIdFromOptions(manager, it) }
    }

    /**
     * Several app widget instances can show the same widget id, and each is re-rendered. Ids found
     * only in options are saved along the way.
     */
    fun updateWidgetsFor(context: Context, widgetId: Int) {
        if (widgetId <= 0) return
        val manager = AppWidgetManager.getInstance(context)
        val widgetIds = manager.getAppWidgetIds(ComponentName(context, PataPetSmallWidgetProvider::class.java))
        widgetIds.forEach { appWidgetId ->
            if (saveWidgetIdFromOptions(manager, appWidgetId) == widgetId) {
                update(context, manager, appWidgetId)
            }
        }
    }

    /**
     * Uses getWidgetId, which does not write, so no binding is stored just before being removed.
     * Matching instances are then re-rendered without their binding.
     */
    fun unbindWidgetsFor(context: Context, widgetId: Int) {
        if (widgetId <= 0) return
        val manager = AppWidgetManager.getInstance(context)
        val widgetIds = manager.getAppWidgetIds(ComponentName(context, PataPetSmallWidgetProvider::class.java))
        val matchedWidgetIds = widgetIds.filter { getWidgetId(manager, it) == widgetId }
        if (matchedWidgetIds.isEmpty()) return
        clearWidgetOptions(manager, matchedWidgetIds)
        matchedWidgetIds.forEach { update(context, manager, it) }
    }

    /**
     * Both the store entry and the option must go. If the option stayed, saveWidgetIdFromOptions
     * would copy it back into the store on the next update.
     */
    fun clearWidgetOptions(manager: AppWidgetManager, appWidgetIds: List<Int>) {
        removeBindings(appWidgetIds.toIntArray())
        for (appWidgetId in appWidgetIds) {
            val options = manager.getAppWidgetOptions(appWidgetId)
            options.remove(OPTION_WIDGET_ID)
            manager.updateAppWidgetOptions(appWidgetId, options)
        }
    }

    /**
     * Claims the first instance, in getAppWidgetIds order, that has neither a stored binding nor
     * an option id. Returns false when none is free or the store write fails.
     */
    fun bindUnboundWidget(context: Context, widgetId: Int): Boolean {
        if (widgetId <= 0) return false
        val manager = AppWidgetManager.getInstance(context)
        val widgetIds = manager.getAppWidgetIds(ComponentName(context, PataPetSmallWidgetProvider::class.java))
        val unboundWidgetId = widgetIds.firstOrNull { candidateId ->
            getBinding(candidateId) <= 0 && readWidgetIdFromOptions(manager, candidateId) <= 0
        } ?: return false
        if (!saveBinding(unboundWidgetId, widgetId)) {
            Log.w("PataWidget", "bind unbound widget failed: appWidgetId=$unboundWidgetId, widgetId=$widgetId")
            return false
        }
        Log.i("PataWidget", "bind unbound widget success: appWidgetId=$unboundWidgetId, widgetId=$widgetId")
        WidgetRefresher.scheduleRefresh(context, widgetId)
        return true
    }

    fun getOrSaveWidgetId(manager: AppWidgetManager, appWidgetId: Int): Int {
        val saved = getBinding(appWidgetId)
        if (saved > 0) return saved
        return saveWidgetIdFromOptions(manager, appWidgetId)
    }

    fun getWidgetId(manager: AppWidgetManager, appWidgetId: Int): Int {
        // Read-only lookup: the stored binding wins, and options are only a fallback.
        return getBinding(appWidgetId).takeIf { it > 0 }
            ?: readWidgetIdFromOptions(manager, appWidgetId)
    }

    fun saveWidgetIdFromOptions(manager: AppWidgetManager, appWidgetId: Int): Int {
        val saved = getBinding(appWidgetId)
        if (saved > 0) return saved
        val optionWidgetId = readWidgetIdFromOptions(manager, appWidgetId)
        if (optionWidgetId > 0) {
            saveBinding(appWidgetId, optionWidgetId)
        }
        return optionWidgetId
    }

    /**
     * Unreadable options and a missing key both read as 0, meaning unbound.
     */
    fun readWidgetIdFromOptions(manager: AppWidgetManager, appWidgetId: Int): Int {
        return try {
            manager.getAppWidgetOptions(appWidgetId).getInt(OPTION_WIDGET_ID, 0)
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Rewrites the whole JSON object, with app widget ids as string keys and widget ids as values,
     * for example {"17":42}. Non-positive ids are rejected before any write.
     */
    fun saveBinding(appWidgetId: Int, widgetId: Int): Boolean {
        if (appWidgetId <= 0 || widgetId <= 0) return false
        val bindings = loadBindings()
        bindings.put(appWidgetId.toString(), widgetId)
        return store.encode(KEY_WIDGET_BINDINGS, bindings.toString())
    }

    fun removeBindings(appWidgetIds: IntArray) {
        if (appWidgetIds.isEmpty()) return
        val bindings = loadBindings()
        var changed = false
        appWidgetIds.forEach { appWidgetId ->
            if (bindings.has(appWidgetId.toString())) {
                bindings.remove(appWidgetId.toString())
                changed = true
            }
        }
        // The store is written only when at least one key was actually removed.
        if (changed) {
            store.encode(KEY_WIDGET_BINDINGS, bindings.toString())
        }
    }

    fun getBinding(appWidgetId: Int): Int {
        if (appWidgetId <= 0) return 0
        return loadBindings().optInt(appWidgetId.toString(), 0)
    }

    /**
     * A set collapses duplicates. Example: two instances bound to 42 give {42}, so fetchAndUpdate
     * fetches 42 once.
     */
    fun getBoundWidgetIds(): Set<Int> {
        val bindings = loadBindings()
        return bindings.keys()
            .asSequence()
            .mapNotNull { key -> bindings.optInt(key, 0).takeIf { it > 0 } }
            .toSet()
    }

    fun loadBindings(): JSONObject {
        val raw = store.decodeString(KEY_WIDGET_BINDINGS, "").orEmpty()
        return try {
            // Corrupt or blank JSON reads as an empty object, so every binding reads as absent and
            // the next saveBinding replaces the stored string.
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * Opened on first access to bindings rather than when the object loads.
     */
    private val store: MMKV by lazy {
        CfBaseMmkvPlugin.getMmkv("pata.widget.store")
    }

    private const val KEY_WIDGET_BINDINGS = "pata_widget_bindings"
    private const val OPTION_WIDGET_ID = "widget_id"
    private const val REQUEST_OPEN_WIDGET_URL = 10096
    private const val AUTHORITY_SUFFIX = "pata_pet_widget_frames"
    private const val AVATAR_CACHE_DIR = "pata_widget_avatars"
    private const val WIDGET_SIZE_DP = 155
    private const val BACKGROUND_RADIUS_DP = 14
    private const val AVATAR_OUTER_SIZE_DP = 27
    private const val AVATAR_SIZE_DP = 23
    private const val AVATAR_INSET_DP = 2
    private const val AVATAR_LEFT_DP = 13f
    private const val AVATAR_BOTTOM_DP = 29f
    private const val STATUS_LEFT_DP = 13f
    private const val STATUS_TEXT_TOP_DP = 11f
    private const val STATUS_DESC_BOTTOM_DP = 6f
}
