/*
 * Chip rows for the wallpaper settings: one row for the colour style shared by both phones, one
 * for which screens of this phone show it. Each click stores the choice in WallpaperPrefs, updates
 * the chip's local copy and reapplies the wallpaper; a style change also shares the design before
 * applying it.
 */
package com.lo.couple.ui

import android.content.Context
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.lo.couple.FicelleWallpaper
import com.lo.couple.R
import com.lo.couple.WallpaperPrefs
import com.lo.couple.WallpaperStyle
import com.lo.couple.WallpaperTarget

/** The wallpaper editor on a full-screen page; leaving it closes the page. */
@Composable
fun WallpaperFullScreenContent(context: Context, revision: Int) {
    WallpaperEditor(onClose = { FullScreenPage.close() })
}

/** Colours of the shared design: both phones take the choice. */
@Composable
fun WallpaperSharedRow(prefs: WallpaperPrefs, context: Context, revision: Int) {
    // Keyed by revision: a new revision reloads the choice from prefs, otherwise this local copy
    // drives the selected chip.
    var style by remember(revision) { mutableStateOf(prefs.style) }
    WallpaperStyle.entries.forEach { s ->
        FilterChip(selected = style == s, onClick = {
            prefs.style = s
            style = s
            FicelleWallpaper.shareDesign(context)
            FicelleWallpaper.apply(context)
        }, label = { Text(stringResource(STYLE_LABELS.getValue(s))) })
    }
}

/** Which screens of this phone get the wallpaper. */
@Composable
fun WallpaperTargetRow(prefs: WallpaperPrefs, context: Context, revision: Int) {
    var target by remember(revision) { mutableStateOf(prefs.target) }
    WallpaperTarget.entries.forEach { t ->
        FilterChip(selected = target == t, onClick = {
            prefs.target = t
            target = t
            FicelleWallpaper.apply(context)
        }, label = { Text(stringResource(TARGET_LABELS.getValue(t))) })
    }
}

/**
 * getValue throws on a missing key, so each WallpaperStyle entry the row iterates needs a label
 * here; the same holds for the targets below.
 */
private val STYLE_LABELS = mapOf(
    WallpaperStyle.DARK to R.string.my_widget_style_dark,
    WallpaperStyle.LIGHT to R.string.my_widget_style_light,
    WallpaperStyle.BERRY to R.string.my_widget_style_berry,
)

private val TARGET_LABELS = mapOf(
    WallpaperTarget.BOTH to R.string.wallpaper_target_both,
    WallpaperTarget.HOME to R.string.wallpaper_target_home,
    WallpaperTarget.LOCK to R.string.wallpaper_target_lock,
)
