package com.lo.couple

import androidx.annotation.DrawableRes

/** A widget colour palette: card background plus the text colours that read over it. */
enum class WidgetStyle(
    val key: String,
    @DrawableRes val background: Int,
    val textColor: Int,
    val mutedColor: Int,
    val accentColor: Int,
) {
    /**
     * Colours are packed ARGB ints; toInt() keeps the full alpha byte.
     */
    DARK("dark", R.drawable.widget_bg_dark, 0xFFF5EDF6.toInt(), 0xFFA998B0.toInt(), 0xFFFF5A73.toInt()),
    LIGHT("light", R.drawable.widget_bg_light, 0xFF24152B.toInt(), 0xFF6F6077.toInt(), 0xFFDE2F4C.toInt()),
    BERRY("berry", R.drawable.widget_bg_berry, 0xFFFFFFFF.toInt(), 0xFFFFD9DF.toInt(), 0xFFFFFFFF.toInt());

    companion object {
        /**
         * Unknown or null keys map to DARK, never throwing; keys must stay unique.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DARK
    }
}
