package com.lo.couple.ui

/** Photo localisée, pour la carte. */
data class MapPhoto(val id: Long, val lat: Double, val lon: Double, val thumbUrl: String)
