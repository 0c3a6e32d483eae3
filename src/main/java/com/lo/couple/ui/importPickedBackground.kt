/*
 * Passes a picked image Uri to FicelleWallpaper.importBackground and returns its success flag
 * unchanged.
 */
package com.lo.couple.ui

import android.content.Context
import android.net.Uri

import com.lo.couple.FicelleWallpaper

suspend fun importPickedBackground(context: Context, uri: Uri): Boolean {
    return FicelleWallpaper.importBackground(context, uri)
}
