/*
 * Pairs a version number with the finished stroke list and one optional live stroke.
 */
package com.lo.couple

data class CanvasData(
    val version: Long,
    val strokes: List<CanvasStroke>,
    val live: CanvasStroke?
)
