/*
 * Builds a phone wallpaper from the partner data that the widget code caches, and keeps the
 * wallpaper design in step between the two partners. content() turns the cached JSON and the
 * WallpaperPrefs switches into a WallpaperContent. render() paints that content onto a bitmap,
 * using a position, size, rotation and typeface for each element. apply() moves the work onto a
 * background coroutine, where applyNow() sets the system wallpaper. After each successful set it
 * stores a signature of the design, content, image version and target, so a later call with the
 * same inputs does nothing. Importing or removing a background increments imageVersion, which
 * changes that signature and forces a redraw.
 */
package com.lo.couple

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The wallpaper drawn from the partner's cached data, and the design both partners share. */
object FicelleWallpaper {
    /**
     * This IO scope is shared by apply and shareDesign and is never cancelled here, so launched
     * jobs outlive the screen or receiver that started them.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * There is one fixed file in app-private storage: importing overwrites it and removing deletes
     * it.
     */
    private fun backgroundFile(context: Context) = File(context.filesDir, "wallpaper_background")

    /** The stored background image, or null when there is none. */
    fun currentBackground(context: Context): Bitmap? =
        backgroundFile(context).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    /** Copies the picked image into the app's files; false when it can't be read as an image. */
    fun importBackground(context: Context, uri: Uri): Boolean {
        // Reads the whole image into memory. If no stream opens or any exception is thrown, the
        // method returns false and the stored file is left as it was.
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            .getOrNull() ?: return false
        // The bytes must decode as a bitmap before anything is written, so a non-image never
        // replaces the current background.
        if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) return false
        backgroundFile(context).writeBytes(bytes)
        // The design and content may be unchanged, so without this increment applyNow's signature
        // would match and the new image would be skipped.
        WallpaperPrefs(context).imageVersion++
        apply(context)
        return true
    }

    fun removeBackground(context: Context) {
        backgroundFile(context).delete()
        // Deleting and then incrementing forces a redraw without a background, even when no file
        // existed.
        WallpaperPrefs(context).imageVersion++
        apply(context)
    }

    /**
     * What the cached partner data gives to show, per the show* switches; null when nothing.
     * Seeded, a missing text or drawing gets a placeholder so the editor can place every element.
     */
    fun content(context: Context, seeded: Boolean): WallpaperContent? {
        val prefs = WallpaperPrefs(context)
        val data = WidgetPrefs(context).cachedData?.let { JSONObject(it) }
        // Unseeded and with no cache, there is nothing to show. When seeded, every field below
        // falls back to a placeholder.
        if (data == null && !seeded) return null
        val mood = data?.optString("mood")?.let { Mood.fromKey(it) }?.takeIf { prefs.showMood }
        // With data present, a missing "name" comes back from optString as an empty string, so the
        // app-name fallback is used only when there is no cache at all.
        val name = data?.optString("name") ?: if (seeded) context.getString(R.string.app_name) else null
        val title = name?.let { if (mood == null) it else "$it ${mood.emoji}" }
        // An empty note counts as absent. The placeholder text is used only when seeded.
        val note = data?.optString("note")?.takeIf { it.isNotEmpty() }
            ?: context.getString(R.string.wallpaper_placeholder_note).takeIf { seeded }
        // "since" is parsed as an ISO date and counted in whole days up to today. Seeded without
        // it, 0 is used, so the plural string still shows zero days.
        val days = (data?.optString("since")?.takeIf { it.isNotEmpty() }
            ?.let { ChronoUnit.DAYS.between(LocalDate.parse(it), LocalDate.now()).toInt() }
            ?: 0.takeIf { seeded })
            ?.let { context.resources.getQuantityString(R.plurals.widget_days, it, it) }
        // The seeded placeholder is a single stroke of five x,y points that returns to its first
        // point, forming a closed diamond.
        val drawing = data?.optJSONArray("drawing")
            ?: JSONArray().put(JSONArray(listOf(0.2, 0.5, 0.5, 0.2, 0.8, 0.5, 0.5, 0.8, 0.2, 0.5))).takeIf { seeded }
        // The show switches are applied after the placeholders, so a hidden element stays null
        // even when seeded. The title has no switch. optLong gives 0 for a missing key, so the
        // has() check is what keeps the photo id null.
        val content = WallpaperContent(
            title,
            note?.takeIf { prefs.showNote },
            days?.takeIf { prefs.showDays },
            drawing?.takeIf { prefs.showDrawing },
            data?.optLong("wallpaperMediaId")?.takeIf { prefs.useSharedPhoto && data.has("wallpaperMediaId") },
        )
        // Returns null when has() is false for every element, so callers can skip rendering
        // altogether.
        return content.takeIf { c -> WallpaperElement.entries.any { c.has(it) } }
    }

    /**
     * Elements without an entry in fonts get no typeface here, and render then falls back to the
     * default bold face.
     */
    fun typefaces(context: Context, fonts: Map<WallpaperElement, WallpaperFont>): Map<WallpaperElement, Typeface> =
        fonts.mapValues { it.value.typeface(context) }

    /** Draws the wallpaper: the style's colours, the background scaled to cover, then each element. */
    fun render(
        width: Int, height: Int, style: WallpaperStyle, content: WallpaperContent,
        layout: Map<WallpaperElement, Pair<Float, Float>>, sizes: Map<WallpaperElement, Float>,
        rotations: Map<WallpaperElement, Float>, typefaces: Map<WallpaperElement, Typeface>,
        background: Bitmap?, selected: WallpaperElement?,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(style.background)
        if (background != null) {
            // Scales the image to cover the canvas. For example, a 1080×2400 canvas and a
            // 2000×2000 image give max(0.54, 1.2) = 1.2, so the image is drawn at 2400×2400,
            // centred from x = -660, with the sides cropped.
            val scale = max(width / background.width.toFloat(), height / background.height.toFloat())
            val w = background.width * scale
            val h = background.height * scale
            canvas.drawBitmap(background, null, RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null)
        }
        // One paint is reused for every element, so each branch must set the style, colour and
        // sizes it depends on.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (element in WallpaperElement.entries.filter { content.has(it) }) {
            // Positions are fractions of the canvas size. An element with no saved position uses
            // its own default.
            val (x, y) = layout[element] ?: (element.defaultX to element.defaultY)
            val scale = sizes[element] ?: 1f
            // save and restore keep each element's translate and rotate from piling onto the next
            // element's.
            canvas.save()
            canvas.translate(x * width, y * height)
            // Rotation is in degrees around the element's anchor, since it comes after the
            // translate.
            canvas.rotate(rotations[element] ?: 0f)
            val bounds = if (element == WallpaperElement.DRAWING) {
                // The drawing is a square whose side is 35% of the width times the size. At 1080
                // px and size 1 that is 378 px, centred on the anchor.
                val side = width * 0.35f * scale
                paint.color = style.accentColor
                drawStrokes(canvas, content.drawing!!, -side / 2, -side / 2, side, paint)
                RectF(-side / 2, -side / 2, side / 2, side / 2)
            } else {
                // Reset to FILL because drawStrokes or a selection outline may have left the paint
                // in STROKE.
                paint.style = Paint.Style.FILL
                paint.color = if (element == WallpaperElement.NOTE) style.accentColor else style.textColor
                paint.textAlign = Paint.Align.CENTER
                // Title text is 8% of the width and other text 5%, both times the size. At 1080 px
                // the title is 86.4 px.
                paint.textSize = width * (if (element == WallpaperElement.TITLE) 0.08f else 0.05f) * scale
                paint.typeface = typefaces[element] ?: Typeface.DEFAULT_BOLD
                val text = when (element) {
                    WallpaperElement.TITLE -> content.title
                    WallpaperElement.NOTE -> content.note
                    else -> content.days
                }!!
                // y = 0 is the baseline, so the text sits mostly above the anchor. The bounds run
                // from ascent, which is negative, down to descent.
                canvas.drawText(text, 0f, 0f, paint)
                val half = paint.measureText(text) / 2
                RectF(-half, paint.ascent(), half, paint.descent())
            }
            // The outline is drawn only for the element passed as selected. applyNow passes null,
            // so a real wallpaper never has one.
            if (element == selected) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = width / 150f
                paint.color = style.accentColor
                // A negative inset grows the box on every side, by 27 px at a width of 1080.
                bounds.inset(-width / 40f, -width / 40f)
                canvas.drawRoundRect(bounds, width / 40f, width / 40f, paint)
            }
            canvas.restore()
        }
        return bitmap
    }

    /**
     * Sets the wallpaper on prefs.target when it is enabled, in the background; skipped when
     * nothing it depends on changed since the last time.
     */
    fun apply(context: Context) {
        val app = context.applicationContext
        // Checking here avoids launching a job. applyNow checks again because the setting may
        // change before the job runs.
        if (!WallpaperPrefs(app).enabled) return
        // Failures are logged and swallowed. lastSignature is not updated in that case, so the
        // next apply tries again.
        scope.launch { runCatching { applyNow(app) }.onFailure { Log.w("Ficelle", "Fond d'écran : $it") } }
    }

    /**
     * Synchronized so that jobs launched close together run one at a time. The second job sees the
     * signature the first stored and returns early.
     */
    @Synchronized
    private fun applyNow(context: Context) {
        val prefs = WallpaperPrefs(context)
        if (!prefs.enabled) return
        // Unseeded, so a real wallpaper never shows placeholders. When there is no content, the
        // current wallpaper is left untouched.
        val content = content(context, seeded = false) ?: return
        val signature = listOf(prefs.exportDesign(), content.toString(), prefs.imageVersion, prefs.target.key)
            .joinToString("|")
        if (signature == prefs.lastSignature) return
        // The couple's shared photo takes precedence over the local background. The local
        // background is used when there is no photo id or the cache lookup gives null.
        val background = content.sharedPhotoId
            ?.let { MediaCache.image(context, MediaCache.fileUrl(it), "media-$it", 2048) }
            ?: currentBackground(context)
        val metrics = context.resources.displayMetrics
        val bitmap = render(
            metrics.widthPixels, metrics.heightPixels, prefs.style, content, prefs.getLayout(),
            prefs.getSizes(), prefs.getRotations(), typefaces(context, prefs.getFonts()), background, null,
        )
        // Rendered at the display's pixel size. There is no crop hint, backup is allowed, and the
        // target's flags choose which wallpapers are set.
        WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, prefs.target.flags)
        // Stored only after setBitmap returns, so a failed set is not recorded as applied.
        prefs.lastSignature = signature
    }

    /** Sends my design to the partner. */
    fun shareDesign(context: Context) {
        val prefs = WallpaperPrefs(context)
        val design = prefs.exportDesign()
        // Remembered as applied, so the couple's copy coming back is not imported again.
        prefs.appliedDesign = design
        // An upload failure is ignored. appliedDesign is already set, so the echo of this design
        // is still skipped.
        scope.launch { runCatching { Graph.api.putWallpaperDesign(design) } }
    }

    /** Takes the partner's design when it differs from the last one applied. */
    fun adoptDesign(context: Context, design: String?) {
        val prefs = WallpaperPrefs(context)
        // Ignores a null design and any design equal to the last one applied, including this
        // device's own design returned through the couple data.
        if (design == null || design == prefs.appliedDesign) return
        // Only stores the design. FicelleWidget.save calls apply right after this, and that
        // redraws the wallpaper.
        prefs.importDesign(design)
        prefs.appliedDesign = design
    }
}

/** Draws normalized strokes (x, y pairs in 0..1) scaled into the square at [left], [top] of side [size]. */
fun drawStrokes(canvas: Canvas, strokes: JSONArray, left: Float, top: Float, size: Float, paint: Paint) {
    // Leaves the paint in STROKE mode with these settings, which callers that reuse the paint must
    // reset.
    paint.style = Paint.Style.STROKE
    // Stroke width is 1/40 of the square's side, so 7.5 px for a 300 px widget drawing.
    paint.strokeWidth = size / 40f
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    for (s in 0 until strokes.length()) {
        val pts = strokes.getJSONArray(s)
        val path = Path()
        // Each stroke is a flat list of x,y pairs. The first pair starts the path and each later
        // pair adds a line to it.
        for (i in 0 until pts.length() step 2) {
            val x = left + pts.getDouble(i).toFloat() * size
            val y = top + pts.getDouble(i + 1).toFloat() * size
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // A single point still gets a visible dot
        if (pts.length() == 2) path.rLineTo(0.1f, 0f)
        canvas.drawPath(path, paint)
    }
}
