/*
 * Offers three fixed palettes, each holding a preferences key and ARGB background, text and accent
 * colors; toInt() keeps the bits of the hex literals, which exceed Int range.
 */
package com.lo.couple

/** Color palettes available for the wallpaper. */
enum class WallpaperStyle(
    val key: String,
    val background: Int,
    val textColor: Int,
    val accentColor: Int,
) {
    DARK("dark", 0xFF17101D.toInt(), 0xFFF5EDF6.toInt(), 0xFFFF5A73.toInt()),
    LIGHT("light", 0xFFF7F2F6.toInt(), 0xFF24152B.toInt(), 0xFFDE2F4C.toInt()),
    BERRY("berry", 0xFFDE2F4C.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt()),
    ;

    companion object {
        /**
         * A null or unknown key resolves to DARK.
         */
        fun fromKey(key: String?): WallpaperStyle = entries.firstOrNull { it.key == key } ?: DARK
    }
}
