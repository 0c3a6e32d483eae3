package com.lo.couple.ui

/** Bod na mapě označený iniciálou. */
data class MapPoint(val lat: Double, val lon: Double, val initial: String)
