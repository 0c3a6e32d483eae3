package com.lo.couple

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Which fields a widget shows. Defaults all-on, so a fresh widget shows everything. */
class WidgetPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("widget", Context.MODE_PRIVATE)

    /**
     * Every flag reads and writes its own key on each access, defaulting to true when unset, so
     * nothing is cached in memory.
     */
    private fun flag(key: String) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getBoolean(key, true)
        // apply() writes in the background, so a read right after a set still sees the new value.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(key, value).apply()
    }

    var showMood by flag("showMood")
    var showDistance by flag("showDistance")
    var showBattery by flag("showBattery")
    var showDays by flag("showDays")
    var showNote by flag("showNote")
    var showDrawing by flag("showDrawing")
    var showVoice by flag("showVoice")

    /**
     * An unknown or missing stored key falls back to DARK, so a stale value never fails.
     */
    var style: WidgetStyle
        get() = WidgetStyle.fromKey(prefs.getString("style", null))
        set(value) = prefs.edit().putString("style", value.key).apply()

    /** When the voice message was last fetched; 0 if never. */
    var fetchedVoiceAt: Long
        get() = prefs.getLong("fetchedVoiceAt", 0)
        set(value) = prefs.edit().putLong("fetchedVoiceAt", value).apply()

    /** Last cached widget data; null = none yet. */
    var cachedData: String?
        get() = prefs.getString("data", null)
        set(value) = prefs.edit().putString("data", value).apply()
}
