package com.lo.couple

import org.json.JSONArray

/** What there is to show on the wallpaper: a null field is not drawn. */
data class WallpaperContent(
    val title: String?,
    val note: String?,
    val days: String?,
    val drawing: JSONArray?,
    val sharedPhotoId: Long?,
) {
    /**
     * sharedPhotoId belongs to no element, so it never affects this answer.
     */
    fun has(element: WallpaperElement): Boolean = when (element) {
        WallpaperElement.TITLE -> title != null
        WallpaperElement.NOTE -> note != null
        WallpaperElement.DAYS -> days != null
        WallpaperElement.DRAWING -> drawing != null
    }
}
