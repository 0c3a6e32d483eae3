/*
 * Pairs each wallpaper destination key with WallpaperManager flags; BOTH ORs the home and lock
 * flags, and unknown keys resolve to BOTH.
 */
package com.lo.couple

import android.app.WallpaperManager

enum class WallpaperTarget(val key: String, val flags: Int) {
    BOTH("both", WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK),
    HOME("home", WallpaperManager.FLAG_SYSTEM),
    LOCK("lock", WallpaperManager.FLAG_LOCK),
    ;

    companion object {
        fun fromKey(key: String?): WallpaperTarget = entries.firstOrNull { it.key == key } ?: BOTH
    }
}
