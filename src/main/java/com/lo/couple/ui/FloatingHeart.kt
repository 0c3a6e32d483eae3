package com.lo.couple.ui

/** A floating emoji with its position, size and horizontal drift. */
internal class FloatingHeart(
    val id: Long,
    val x: Float,
    val y: Float,
    val size: Int,
    val emoji: String,
    val drift: Float,
)
