/*
 * Draws the page held by FullScreenPage over the rest of the UI while one is set.
 */
package com.lo.couple.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Renders [FullScreenPage.content] full screen for as long as it's set, and
 *  consumes Back while open. */
@Composable
fun FullScreenPageHost() {
    // The early return emits nothing, so Back is intercepted only while a page is showing.
    val page = FullScreenPage.content ?: return
    // Clearing content recomposes this host into the early return.
    BackHandler(onBack = FullScreenPage::close)
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets pad the page content, while the surface still fills behind the system bars.
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
            page()
        }
    }
}
