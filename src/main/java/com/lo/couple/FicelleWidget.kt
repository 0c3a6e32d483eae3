/*
 * Caches the partner's part of a Snapshot as JSON in WidgetPrefs and redraws every home-screen
 * widget from that cache. save() is the entry point: it writes the cache, records drawings,
 * redraws the widgets and prefetches a new voice message. It then passes the snapshot on to the
 * wallpaper, the updater and the notifier. render() rebuilds the RemoteViews for each WidgetKind
 * that has widgets placed. buildViews reads only the cache and the prefs, so widgets can be
 * redrawn at any time without a network call. Adjustments for each kind come after the shared
 * binding and override the visibility set earlier.
 */
package com.lo.couple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Home screen widgets showing the partner's cached state. */
object FicelleWidget {
    /**
     * Drawings are rendered at this fixed square size whatever the widget's size.
     */
    private const val DRAWING_SIZE_PX = 300

    /** Caches the partner's state for the widgets, refreshes them and passes the snapshot on. */
    fun save(context: Context, snapshot: Snapshot) {
        val partner = snapshot.partner
        // putOpt skips null values, so absent fields become missing keys, which buildViews tests
        // with has(). Each stroke list becomes a nested JSONArray.
        val data = partner?.let { partner -> JSONObject()
            .put("name", partner.name)
            .put("partnerId", partner.id)
            .putOpt("voiceAt", partner.widgetVoiceAt)
            .putOpt("mood", partner.mood)
            .putOpt("battery", partner.battery)
            .putOpt("charging", partner.charging)
            .putOpt("lat", partner.lat)
            .putOpt("lon", partner.lon)
            .putOpt("note", partner.widgetNote)
            .putOpt("drawing", partner.widgetDrawing?.map(::JSONArray)?.let(::JSONArray))
            .putOpt("since", snapshot.couple?.since)
            .putOpt("wallpaperMediaId", snapshot.couple?.wallpaperMediaId)
            .putOpt("streak", snapshot.couple?.streak)
            .putOpt("appVersionName", snapshot.app?.versionName) }

        val prefs = WidgetPrefs(context)
        // A snapshot without a partner stores null, and the widgets then show their empty state.
        prefs.cachedData = data?.toString()
        // Keeps each new drawing from the partner for the "received drawings" page.
        partner?.widgetDrawing?.let { com.lo.couple.ui.DrawingLibrary(context).add(it) }
        // The widgets are redrawn before the slower voice prefetch and the hand-offs, so they show
        // the new cache at once.
        render(context)

        // Prefetch the latest voice message into the cache; playback happens on click.
        val voiceAt = partner?.widgetVoiceAt
        // fetchedVoiceAt is set only after a successful download. Repeated snapshots with the same
        // message skip the download, and a failed one is retried on the next save.
        if (partner != null && voiceAt != null
            && voiceAt != prefs.fetchedVoiceAt) {
            // A new scope is created for each download and is not tied to any lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    MediaCache.file(
                        context,
                        MediaCache.voiceUrl(partner.id, voiceAt),
                        VoicePlayService.cacheKey(partner.id, voiceAt),
                    )
                }.onSuccess { prefs.fetchedVoiceAt = voiceAt }
            }
        }

        // The design is adopted before apply, so the partner's design goes into the next wallpaper
        // signature.
        FicelleWallpaper.adoptDesign(context, snapshot.couple?.wallpaperDesign)
        FicelleWallpaper.apply(context)
        Updater.autoDownload(context, snapshot.app)
        Notifier.onSnapshot(context, snapshot)
    }

    fun render(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (kind in WidgetKind.entries) {
            val ids = manager.getAppWidgetIds(ComponentName(context, kind.provider))
            // Only kinds that have widgets placed are rebuilt.
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, buildViews(context, kind))
        }
    }

    private fun buildViews(context: Context, kind: WidgetKind): RemoteViews {
        val s = WidgetPrefs(context)
        val st = s.style

        val views = RemoteViews(context.packageName, R.layout.widget_ficelle)
        views.setInt(R.id.widget_root, "setBackgroundResource", st.background)
        // Tapping anywhere on the widget opens MainActivity. The voice line below sets its own
        // click target.
        views.setOnClickPendingIntent(R.id.widget_root,
            PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))

        val data = s.cachedData?.let(::JSONObject)
        // With no cache, the title shows the empty message and every other view is hidden.
        if (data == null) {
            bindText(views, R.id.widget_title, context.getString(R.string.widget_empty), st.textColor)
            for (v in listOf(R.id.widget_distance, R.id.widget_battery, R.id.widget_days,
                R.id.widget_note, R.id.widget_voice, R.id.widget_drawing)) views.setViewVisibility(v, View.GONE)
            return views
        }

        // 1) the voice message — tapping it plays it
        val voiceAt = data.optLong("voiceAt", 0L).takeIf {
            it > 0 && s.showVoice && kind == WidgetKind.FULL
        }
        views.setViewVisibility(R.id.widget_voice, if (voiceAt == null) View.GONE else View.VISIBLE)
        if (voiceAt != null) {
            views.setTextColor(R.id.widget_voice, st.accentColor)
            views.setOnClickPendingIntent(
                R.id.widget_voice,
                VoicePlayService.pendingIntent(context, data.getLong("partnerId"), voiceAt),
            )
        }

        // 2) the rest of the partner's state
        val mood = Mood.fromKey(data.optString("mood")).takeIf { s.showMood }
        val name = data.getString("name")
        bindText(views, R.id.widget_title,
            if (mood == null) name else "$name ${mood.emoji} ${context.getString(mood.label)}", st.textColor)

        // Distance needs this device's last position as a lat/lon pair and both partner
        // coordinates in the cache.
        val mine = Graph.session.lastPosition
        val distance = if (s.showDistance && mine != null && data.has("lat") && data.has("lon")) {
            FloatArray(1).also {
                // distanceBetween writes the distance in metres into the first slot of the
                // one-element array.
                Location.distanceBetween(
                    mine.first, mine.second, data.getDouble("lat"), data.getDouble("lon"), it,
                )
            }[0].let { formatDistance(context, it) }
        } else null
        bindText(views, R.id.widget_distance, distance, st.textColor)

        val battery = if (s.showBattery && data.has("battery")) context.getString(
            if (data.optBoolean("charging")) R.string.partner_battery_charging else R.string.partner_battery,
            data.getInt("battery"),
        ) else null
        bindText(views, R.id.widget_battery, battery, st.mutedColor)

        val days = if (s.showDays && data.has("since")) {
            // Whole days since the couple's date. A positive streak is appended, for example " · 🔥
            // 5".
            val d = ChronoUnit.DAYS.between(LocalDate.parse(data.getString("since")), LocalDate.now()).toInt()
            val streak = data.optInt("streak", 0)
            context.resources.getQuantityString(R.plurals.widget_days, d, d) +
                if (streak > 0) " · 🔥 $streak" else ""
        } else null
        bindText(views, R.id.widget_days, days, st.mutedColor)

        bindText(views, R.id.widget_note,
            if (s.showNote && data.has("note")) "« ${data.getString("note")} »" else null, st.textColor)

        // The DRAWING kind shows the drawing even when showDrawing is off.
        val strokes = data.optJSONArray("drawing").takeIf { s.showDrawing || kind == WidgetKind.DRAWING }
        views.setViewVisibility(R.id.widget_drawing, if (strokes == null) View.GONE else View.VISIBLE)
        strokes?.let { views.setImageViewBitmap(R.id.widget_drawing, drawingBitmap(it, st.accentColor)) }

        when (kind) {
            WidgetKind.FULL -> { /* everything above, in its place */ }
            WidgetKind.DRAWING -> {
                for (v in listOf(R.id.widget_distance, R.id.widget_battery, R.id.widget_days,
                    R.id.widget_note, R.id.widget_voice)) views.setViewVisibility(v, View.GONE)
                // Without a drawing, the DRAWING widget reuses the title view to say so in the
                // muted colour.
                if (strokes == null) {
                    views.setViewVisibility(R.id.widget_title, View.VISIBLE)
                    bindText(views, R.id.widget_title,
                        context.getString(R.string.widget_no_drawing), st.mutedColor)
                } else views.setViewVisibility(R.id.widget_title, View.GONE)
            }
            WidgetKind.MINI -> {
                for (v in listOf(R.id.widget_battery, R.id.widget_days, R.id.widget_note,
                    R.id.widget_voice, R.id.widget_drawing)) views.setViewVisibility(v, View.GONE)
                // MINI packs distance and short battery into the distance view, joined by " · ".
                // The battery part appears whenever the cache holds one, and the view is hidden
                // when both parts are missing.
                val micro = listOfNotNull(distance,
                    if (data.has("battery")) context.getString(R.string.widget_battery_short,
                        data.getInt("battery")) else null).joinToString(" · ")
                bindText(views, R.id.widget_distance, micro.takeIf { it.isNotEmpty() }, st.textColor)
                views.setTextViewTextSize(R.id.widget_distance, TypedValue.COMPLEX_UNIT_SP, 18f)
            }
        }

        return views
    }

    /**
     * A null value hides the view. Text and colour are set only when there is something to show.
     */
    private fun bindText(views: RemoteViews, id: Int, value: String?, color: Int) {
        views.setViewVisibility(id, if (value == null) View.GONE else View.VISIBLE)
        if (value != null) { views.setTextViewText(id, value); views.setTextColor(id, color) }
    }

    /** Renders the normalized strokes onto a square bitmap. */
    private fun drawingBitmap(strokes: JSONArray, color: Int): Bitmap {
        val size = DRAWING_SIZE_PX
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
        }
        val canvas = Canvas(bitmap)
        drawStrokes(canvas, strokes, 0f, 0f, size.toFloat(), paint)
        return bitmap
    }
}

/** Short localized distance: metres below 1 km, one decimal below 10 km, whole kilometres above. */
fun formatDistance(context: Context, meters: Float): String = when {
    // For example, 850.4 m gives "850", 2345 m gives "2.3" with the locale's decimal separator,
    // and 12 600 m gives "13".
    meters < 1_000 -> context.getString(R.string.distance_m, meters.roundToInt())
    meters < 10_000 -> context.getString(R.string.distance_km, String.format(Locale.getDefault(), "%.1f", meters / 1_000))
    else -> context.getString(R.string.distance_km, (meters / 1_000).roundToInt().toString())
}
