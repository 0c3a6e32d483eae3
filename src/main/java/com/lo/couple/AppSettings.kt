/*
 * Typed properties over the private SharedPreferences file named settings. Each getter reads its
 * key with a default. Each setter writes with apply, which updates memory at once and saves to
 * disk in the background.
 */
package com.lo.couple

import android.content.Context

/** Préférences locales. */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * getString is nullable, so the elvis keeps "system" if null is returned.
     */
    var theme: String
        get() = prefs.getString("theme", "system") ?: "system"
        set(value) { prefs.edit().putString("theme", value).apply() }

    var notifications: Boolean
        get() = prefs.getBoolean("notifications", true)
        set(value) { prefs.edit().putBoolean("notifications", value).apply() }

    var backgroundLink: Boolean
        get() = prefs.getBoolean("backgroundLink", false)
        set(value) { prefs.edit().putBoolean("backgroundLink", value).apply() }

    var appLock: Boolean
        get() = prefs.getBoolean("appLock", false)
        set(value) { prefs.edit().putBoolean("appLock", value).apply() }

    var setupDone: Boolean
        get() = prefs.getBoolean("setupDone", false)
        set(value) { prefs.edit().putBoolean("setupDone", value).apply() }

    /** Rappel du rituel (21:00 par défaut). */
    var ritualReminder: Boolean
        get() = prefs.getBoolean("ritualReminder", true)
        set(value) { prefs.edit().putBoolean("ritualReminder", value).apply() }

    /**
     * Defaults are 21 here and 0 for the minute; neither setter checks its range.
     */
    var ritualHour: Int
        get() = prefs.getInt("ritualHour", 21)
        set(value) { prefs.edit().putInt("ritualHour", value).apply() }

    var ritualMinute: Int
        get() = prefs.getInt("ritualMinute", 0)
        set(value) { prefs.edit().putInt("ritualMinute", value).apply() }
}
