package com.lo.couple.ui

/** Fotka s polohou pro mapu. */
data class MapPhoto(val id: Long, val lat: Double, val lon: Double, val thumbUrl: String)
