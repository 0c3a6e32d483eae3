/*
 * Makes the same call as loadBackground, returning FicelleWallpaper's current background bitmap,
 * possibly null.
 */
package com.lo.couple.ui

import android.content.Context
import android.graphics.Bitmap

import com.lo.couple.FicelleWallpaper

suspend fun loadPickedBackground(context: Context): Bitmap? {
    return FicelleWallpaper.currentBackground(context)
}
