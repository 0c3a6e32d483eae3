package com.lo.couple

import androidx.annotation.StringRes

/** What a wallpaper shows; each has a default place (0..1 of the screen) and a label for the editor. */
enum class WallpaperElement(val key: String, val defaultX: Float, val defaultY: Float, @StringRes val label: Int) {
    /**
     * Every element is centred on x. Only y differs, increasing through title, note, days,
     * drawing.
     */
    TITLE("title", 0.5f, 0.3f, R.string.wallpaper_el_title),
    NOTE("note", 0.5f, 0.42f, R.string.wallpaper_el_note),
    DAYS("days", 0.5f, 0.52f, R.string.wallpaper_el_days),
    DRAWING("drawing", 0.5f, 0.72f, R.string.wallpaper_el_drawing),
}
