package com.lo.couple.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lo.couple.AppSettings
import com.lo.couple.R

/** Puces système / clair / sombre : enregistrées et appliquées tout de suite. */
@Composable
fun ThemeOptions(settings: AppSettings) {
    listOf(
        "system" to R.string.settings_theme_system,
        "light" to R.string.settings_theme_light,
        "dark" to R.string.settings_theme_dark,
    ).forEach { (mode, label) ->
        FilterChip(
            selected = ThemeState.mode == mode,
            onClick = { settings.theme = mode; ThemeState.setMode(mode) },
            label = { Text(stringResource(label)) },
        )
    }
}
