/*
 * Fetches FicelleWallpaper's current background bitmap and passes its nullable result straight
 * through.
 */
package com.lo.couple.ui

import android.content.Context
import android.graphics.Bitmap

import com.lo.couple.FicelleWallpaper

suspend fun loadBackground(context: Context): Bitmap? {
    return FicelleWallpaper.currentBackground(context)
}
