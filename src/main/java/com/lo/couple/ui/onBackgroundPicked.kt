/*
 * Imports a picked image, then reloads the stored background into Compose state, both calls
 * running on Dispatchers.IO.
 */
package com.lo.couple.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun onBackgroundPicked(
    context: Context,
    uri: Uri,
    background: MutableState<Bitmap?>
) {
    val ok = withContext(Dispatchers.IO) { importPickedBackground(context, uri) }
    // On a failed import, the displayed background stays as it was.
    if (!ok) return
    val newBg = withContext(Dispatchers.IO) { loadPickedBackground(context) }
    // Readers of this state then see the reloaded bitmap, which may be null.
    background.value = newBg
}
