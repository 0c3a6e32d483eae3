/*
 * Keeps the wallpaper configuration in the private "wallpaper" SharedPreferences file, and every
 * property or setter commits its change with its own asynchronous apply(). Per-element settings
 * use one key per element, formed from a prefix (x_, y_, s_, r_ or f_) and the element key. The
 * getters rebuild full maps over every WallpaperElement and fill in defaults for absent keys.
 * exportDesign reads through those getters into one JSON object, and importDesign writes that same
 * key scheme back in a single edit.
 */
package com.lo.couple

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONException
import org.json.JSONObject

class WallpaperPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)

    /**
     * Unlike the flag delegates, this defaults to false when never set.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /**
     * Each flag is stored under the same name that exportDesign and importDesign use for it.
     */
    var useSharedPhoto by flag("useSharedPhoto")
    var showMood by flag("showMood")
    var showDays by flag("showDays")
    var showNote by flag("showNote")
    var showDrawing by flag("showDrawing")

    var style: WallpaperStyle
        get() = WallpaperStyle.fromKey(prefs.getString("style", null))
        set(value) = prefs.edit().putString("style", value.key).apply()

    var target: WallpaperTarget
        get() = WallpaperTarget.fromKey(prefs.getString("target", null))
        set(value) = prefs.edit().putString("target", value.key).apply()

    /**
     * Absent keys fall back to the element's defaultX and defaultY, so the map has an entry for
     * every element.
     */
    fun getLayout(): Map<WallpaperElement, Pair<Float, Float>> =
        WallpaperElement.entries.associateWith { element ->
            prefs.getFloat("x_${element.key}", element.defaultX) to
                prefs.getFloat("y_${element.key}", element.defaultY)
        }

    /**
     * Only elements present in the map are written, and the others keep their stored values; all
     * the puts share one editor and one apply.
     */
    fun setLayout(value: Map<WallpaperElement, Pair<Float, Float>>) {
        prefs.edit().apply {
            value.forEach { (element, position) ->
                putFloat("x_${element.key}", position.first)
                putFloat("y_${element.key}", position.second)
            }
        }.apply()
    }

    /**
     * An unset size reads as 1f.
     */
    fun getSizes(): Map<WallpaperElement, Float> = WallpaperElement.entries.associateWith { element ->
        prefs.getFloat("s_${element.key}", 1f)
    }

    fun setSizes(value: Map<WallpaperElement, Float>) {
        prefs.edit().apply {
            value.forEach { (element, size) -> putFloat("s_${element.key}", size) }
        }.apply()
    }

    fun getFonts(): Map<WallpaperElement, WallpaperFont> =
        WallpaperElement.entries.associateWith { element ->
            WallpaperFont.fromKey(prefs.getString("f_${element.key}", null))
        }

    fun setFonts(value: Map<WallpaperElement, WallpaperFont>) {
        prefs.edit().apply {
            value.forEach { (element, font) -> putString("f_${element.key}", font.key) }
        }.apply()
    }

    /**
     * An unset rotation reads as 0f.
     */
    fun getRotations(): Map<WallpaperElement, Float> =
        WallpaperElement.entries.associateWith { element ->
            prefs.getFloat("r_${element.key}", 0f)
        }

    fun setRotations(value: Map<WallpaperElement, Float>) {
        prefs.edit().apply {
            value.forEach { (element, degrees) -> putFloat("r_${element.key}", degrees) }
        }.apply()
    }

    var appliedDesign: String?
        get() = prefs.getString("appliedDesign", null)
        set(value) = prefs.edit().putString("appliedDesign", value).apply()

    /**
     * Everything that defines the wallpaper design, as one JSON string.
     */
    fun exportDesign(): String {
        // enabled, target, appliedDesign, imageVersion and lastSignature are left out of the
        // exported design.
        val json = JSONObject()
            .put("style", style.key)
            .put("useSharedPhoto", useSharedPhoto)
            .put("showMood", showMood)
            .put("showDays", showDays)
            .put("showNote", showNote)
            .put("showDrawing", showDrawing)

        WallpaperElement.entries.forEach { element ->
            val (x, y) = getLayout().getValue(element)
            json.put("x_${element.key}", x)
                .put("y_${element.key}", y)
                .put("s_${element.key}", getSizes().getValue(element))
                .put("r_${element.key}", getRotations().getValue(element))
                .put("f_${element.key}", getFonts().getValue(element).key)
        }
        return json.toString()
    }

    /**
     * Applies a design produced by [exportDesign]. Unparseable input is ignored, and
     * keys missing from the design keep their current values.
     */
    fun importDesign(design: String) {
        val json = try {
            JSONObject(design)
        } catch (_: JSONException) {
            return
        }
        prefs.edit().apply {
            // An absent style leaves the stored one unchanged; an unrecognised string is still
            // stored, and it later reads back as DARK through WallpaperStyle.fromKey.
            json.optString("style", null)?.let { putString("style", it) }
            listOf("useSharedPhoto", "showMood", "showDays", "showNote", "showDrawing").forEach { key ->
                if (json.has(key)) putBoolean(key, json.getBoolean(key))
            }
            WallpaperElement.entries.forEach { element ->
                listOf("x_", "y_", "s_", "r_").forEach { prefix ->
                    val k = "$prefix${element.key}"
                    // JSON numbers are read as double and narrowed to Float, so 0.5 becomes 0.5f.
                    if (json.has(k)) putFloat(k, json.getDouble(k).toFloat())
                }
                // Font keys are stored exactly as given; an unknown key reads back as DISPLAY
                // through WallpaperFont.fromKey.
                json.optString("f_${element.key}", null)?.let { putString("f_${element.key}", it) }
            }
        }.apply()
    }

    var imageVersion: Long
        get() = prefs.getLong("imageVersion", 0L)
        set(value) = prefs.edit().putLong("imageVersion", value).apply()

    var lastSignature: String?
        get() = prefs.getString("lastSignature", null)
        set(value) = prefs.edit().putString("lastSignature", value).apply()

    /**
     * Builds a delegate bound to a single key, and it reads an unset key as true, so every flag
     * counts as on until it is turned off.
     */
    private fun flag(key: String) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
            prefs.getBoolean(key, true)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            prefs.edit().putBoolean(key, value).apply()
        }
    }
}
