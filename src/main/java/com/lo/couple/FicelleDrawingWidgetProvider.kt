/*
 * Reuses all FicelleWidgetProvider behaviour under a separate class name, adding nothing.
 */
package com.lo.couple

class FicelleDrawingWidgetProvider : FicelleWidgetProvider()
