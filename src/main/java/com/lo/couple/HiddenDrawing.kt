package com.lo.couple

/** A round of the hidden drawing — each of you draws half a secret picture. */
data class HiddenDrawing(
    val myHalf: String,          // which half YOU draw
    val mySubmitted: Boolean,
    val partnerSubmitted: Boolean,
    val top: List<List<Float>>?,     // strokes of the top half
    val bottom: List<List<Float>>?   // strokes of the bottom half
)
