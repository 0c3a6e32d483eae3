package com.lo.couple.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the page shown full screen above the rest of the UI. */
object FullScreenPage {
    /** The page currently filling the screen, or null for none. */
    var content by mutableStateOf<(@Composable () -> Unit)?>(null)

    /**
     * Setting content to null makes FullScreenPageHost render nothing and release its Back
     * handler.
     */
    fun close() { content = null }
}
