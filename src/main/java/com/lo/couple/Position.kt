/*
 * Carries one location fix: coordinates, accuracy in metres and time in milliseconds.
 */
package com.lo.couple

data class Position(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val timeMillis: Long
)
