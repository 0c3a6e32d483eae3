/*
 * Defines the app's tabs, each with a label string resource and a vector icon or a drawable
 * resource.
 */
package com.lo.couple

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(@StringRes val label: Int, val icon: ImageVector?, @DrawableRes val drawable: Int? = null) {
    HOME(R.string.tab_home, Icons.Filled.Home),
    MAP(R.string.tab_map, Icons.Filled.Place),
    GAMES(R.string.tab_games, Icons.Filled.Star),
    /**
     * This is the only entry with a null vector icon, so its drawable supplies the image, and its
     * label reuses the gallery title string.
     */
    MEMORIES(R.string.gallery_title, null, R.drawable.ic_photo),
    US(R.string.tab_us, Icons.Filled.Favorite),
}
