/*
 * Pairs a grid, stored as one string, with a Long nextAt value.
 */
package com.lo.couple

data class PixelArt(
    val grid: String,
    val nextAt: Long
)
