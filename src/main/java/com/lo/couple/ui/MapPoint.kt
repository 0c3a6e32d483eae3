package com.lo.couple.ui

/** Point sur la carte, marqué d'une initiale. */
data class MapPoint(val lat: Double, val lon: Double, val initial: String)
