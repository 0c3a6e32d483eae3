/*
 * Ties each of the three widget shapes to its AppWidgetProvider class, exposed as provider.
 */
package com.lo.couple

import android.appwidget.AppWidgetProvider

/** The three widget shapes. */
enum class WidgetKind(val provider: Class<out AppWidgetProvider>) {
    FULL(FicelleWidgetProvider::class.java),
    DRAWING(FicelleDrawingWidgetProvider::class.java),
    MINI(FicelleMiniWidgetProvider::class.java),
}
