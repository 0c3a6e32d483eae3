package com.lo.couple.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lo.couple.R

/** Page plein écran : les dessins reçus, le plus récent en haut. */
@Composable
fun DrawingViewerContent() {
    val context = LocalContext.current
    // Read once when this enters composition, so drawings received while the page is open appear
    // only after reopening. Reversed to put the newest first.
    val drawings = remember { DrawingLibrary(context).all().reversed() }
    val color = MaterialTheme.colorScheme.primary
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onClick = { FullScreenPage.close() }) { Text(stringResource(R.string.back)) } }
        // Stored strokes hold only coordinates, so every stroke is drawn in the theme's primary
        // colour.
        items(drawings) { drawing ->
            StrokeCanvas(drawing.map { ColoredStroke(toPoints(it), color) }, penColor = color)
        }
    }
}
