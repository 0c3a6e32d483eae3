package com.lo.couple.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** A freehand stroke and the color it was drawn in */
data class ColoredStroke(val points: List<Offset>, val color: Color, val width: Float = 1f)
