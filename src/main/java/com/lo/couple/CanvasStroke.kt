/*
 * Describes one stroke as a flat float list, with color defaulting to 0 and width to 1.
 */
package com.lo.couple

data class CanvasStroke(
    val mine: Boolean,
    val points: List<Float>,
    val color: Int = 0,
    val width: Int = 1
)
