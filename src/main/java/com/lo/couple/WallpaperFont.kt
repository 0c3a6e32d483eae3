/*
 * Maps each wallpaper font choice to a stored key, a string resource label and a Typeface, and
 * turns a stored key back into a choice.
 */
package com.lo.couple

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/**
 * The font assigned to each wallpaper element. The bundled faces fall back to the
 * default bold typeface when they cannot be loaded.
 */
enum class WallpaperFont(val key: String, val label: Int) {
    DISPLAY("display", R.string.font_display),
    BODY("body", R.string.font_body),
    SERIF("serif", R.string.font_serif),
    CURSIVE("cursive", R.string.font_cursive),
    MONO("mono", R.string.font_mono),
    ;

    fun typeface(context: Context): Typeface = when (this) {
        DISPLAY -> ResourcesCompat.getFont(context, R.font.bricolage_grotesque)
            ?.let { Typeface.create(it, Typeface.BOLD) } ?: Typeface.DEFAULT_BOLD
        BODY -> ResourcesCompat.getFont(context, R.font.figtree)
            ?.let { Typeface.create(it, Typeface.BOLD) } ?: Typeface.DEFAULT_BOLD
        SERIF -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        // Only CURSIVE loads a family by name and keeps normal weight; SERIF and MONO bold the
        // built-in system families.
        CURSIVE -> Typeface.create("cursive", Typeface.NORMAL)
        MONO -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }

    companion object {
        /**
         * A null or unknown key, such as an unset preference, resolves to DISPLAY.
         */
        fun fromKey(key: String?): WallpaperFont = entries.firstOrNull { it.key == key } ?: DISPLAY
    }
}
