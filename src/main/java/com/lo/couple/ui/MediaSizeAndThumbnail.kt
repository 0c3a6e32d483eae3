package com.lo.couple.ui

import android.content.Context
import android.net.Uri
import com.lo.couple.MediaCache

/** Taille et miniature d'un média. */
private suspend fun mediaSizeAndThumbnail(context: Context, uri: Uri): Pair<Long?, ByteArray?> =
    MediaCache.sizeOf(context, uri) to MediaCache.imageThumbnail(context, uri)
