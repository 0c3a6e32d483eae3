package com.lo.couple.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Thème courant, lu par FicelleTheme : mode clair/sombre/système et couleurs du couple. */
object ThemeState {
    private var current by mutableStateOf("system")

    /** "system", "light" ou "dark". */
    val mode: String get() = current

    fun setMode(mode: String) { current = mode }

    /** Indices des couleurs primaire et secondaire dans USER_PALETTE, ou null. */
    var couple by mutableStateOf<Pair<Int, Int>?>(null)
}
